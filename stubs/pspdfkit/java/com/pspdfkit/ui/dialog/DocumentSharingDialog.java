// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pspdfkit.document.sharing.SharingOptions;

/** Asks whether to share the document: the positive button accepts, anything else dismisses. */
public class DocumentSharingDialog extends DialogFragment {
    /** Told the choice of the user. */
    public interface SharingDialogListener {
        void onAccept(SharingOptions options);

        void onDismiss();
    }

    private static final String TAG = "DocumentSharingDialog";
    private DocumentSharingDialogConfiguration _configuration;
    private SharingDialogListener _listener;
    private boolean _accepted;

    public DocumentSharingDialog() {
    }

    public static void show(DocumentSharingDialog dialog, FragmentManager fragmentManager,
                            DocumentSharingDialogConfiguration configuration, SharingDialogListener listener) {
        dialog._configuration = configuration;
        dialog._listener = listener;
        dialog.show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(_configuration.dialogTitle)
                .setMessage(_configuration.documentTitle)
                .setPositiveButton(_configuration.positiveButtonText, (d, which) -> {
                    _accepted = true;
                    if (_listener != null) _listener.onAccept(new SharingOptions());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!_accepted && _listener != null) _listener.onDismiss();
    }
}
