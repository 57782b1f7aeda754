/*
 * Opens local files in other apps through ACTION_VIEW intents. Paths become content URIs from the
 * app's FileProvider, typed by file extension, with read access granted on the URI. canPreviewFile
 * first checks whether any installed app can handle such an intent and can explain a failure in an
 * alert.
 */
package com.renvira.mobile.misc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;

import java.io.File;
import java.util.Locale;

public class FilePreview {
    /**
     * If the file lies outside the FileProvider's configured paths, getUriForFile throws
     * IllegalArgumentException and a plain file URI is used instead.
     */
    private static Intent buildIntent(String filename) {
        File location = new File(filename);
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(MainActivity.main(), "com.renvira.mobile.fileprovider", location);
        } catch (IllegalArgumentException e) {
            uri = Uri.fromFile(location);
        }

        String type = getMimeType(filename);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

    private static Intent buildIntent(Uri fileUri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        String type = getMimeType(fileUri.getPath());

        intent.setDataAndType(fileUri, type);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Returns false when no activity resolves the intent. With showerror, an alert is also shown,
     * with the MIME type that Helpers reports filled into the message twice when there is one.
     */
    public static boolean canPreviewFile(String filename, boolean showerror) {
        PackageManager pm = MainActivity.main().getPackageManager();
        Intent intent = buildIntent(filename);
        if (intent.resolveActivity(pm) == null) {
            if (showerror) {
                String type = Helpers.getMimeType(filename);
                if (type == null || type.length() == 0) {
                    Helpers.showAlert(R.string.filepreview_message, R.string.filepreview_title);
                } else {
                    String message = String.format(Locale.ENGLISH, MainActivity.main().getString(R.string.filepreview_message_format), type, type);
                    Helpers.showAlert(message, R.string.filepreview_title);
                }
            }
            return false;
        }
        return true;
    }

    public static String getMimeType(String filePath) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if (extension != null && !extension.isEmpty())
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        else
            type = "*/*";
        return type;
    }

    /**
     * Unlike buildIntent(String), there is no file-URI fallback here, so the file must be under
     * the FileProvider's paths; the title rides along as EXTRA_TITLE.
     */
    public static void previewFile(String title, String filename) {
        MainActivity main = MainActivity.main();
        Uri uri = FileProvider.getUriForFile(main, "com.renvira.mobile.fileprovider", new File(filename));
        if (uri == null)
            return;
        Intent intent = buildIntent(uri);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        main.startActivity(Intent.createChooser(intent, main.getString(R.string.share_title)));
    }
}
