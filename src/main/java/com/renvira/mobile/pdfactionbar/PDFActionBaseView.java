/*
 * Base for the action panels of a PDF view, tied to a document pointer and a view id. show and
 * hide keep the _isHidden flag, and hide also removes the panel root from the given frame. setBusy
 * and setErrorMessage do nothing while the panel is hidden or the action view is absent. Otherwise
 * they post their UI changes to the main thread and check those conditions again when the posted
 * code runs. readOnlyMode and onEditorAction decide whether editing is allowed, and loadComponents
 * wires taps on the busy indicator to the touchedRefresh hook.
 */
package com.renvira.mobile.pdfactionbar;

import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.document.PdfDocViews;
import com.renvira.mobile.misc.RCColor;

public class PDFActionBaseView
    implements TextView.OnEditorActionListener
{
    protected PdfDocManager.PdfDocPtr _docPtr;
    protected String _viewId;

    protected boolean _isHidden;
    protected boolean _isBusy;
    
    public PDFActionBaseView(PdfDocManager.PdfDocPtr docPtr, String viewId) {
        _isHidden = true;
        _isBusy = false;
        _docPtr = docPtr;
        _viewId = viewId;
    }

    protected void show() {
        _isHidden = false;
    }


    /**
     * Removing pdf_action_parent takes the panel off screen. A frame without that child only gets
     * the flag set.
     */
    protected void hide(FrameLayout parent) {
        _isHidden = true;
        View root = parent.findViewById(R.id.pdf_action_parent);
        if (root != null) {
            parent.removeView(root);
        }
    }

    /**
     * Read-only is assumed when there is no document pointer or document, when the whole app is
     * read-only, or when no document object is found for the object id. Otherwise the document
     * object's own setting decides.
     */
    protected boolean readOnlyMode() {
        if (_docPtr == null || _docPtr.doc == null)
            return true;
        
        if (MainActivity.readOnly())
            return true;

        
        PdfDocObject doc = PdfDocViews.getDocumentObject(_docPtr.doc.objectId).doc;
        if (doc == null)
            return true;
        return doc.readOnlyMode();
    }
    /**
     * Returning true consumes the editor action. This happens when there is no document or when
     * isChangeAllowed refuses a change to its collection, so editing proceeds only when the change
     * is allowed.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (_docPtr.doc == null)
            return true;
        
        boolean ret = PdfDocManager.defaultManager().isChangeAllowed(_docPtr.doc.collectionId, true);
        return ret == false;
     }
    
    /**
     * Nothing is wired when the main activity is destroyed. A layout without a busy indicator is
     * left alone.
     */
    protected void loadComponents(View parent) {
        if (MainActivity.main().isDestroyed())
            return;
        
        final CustomSyncIndicatorView busy = (CustomSyncIndicatorView) parent.findViewById(R.id.pdf_action_busy);
        if (busy != null) {
            busy.setColorized(false);
            busy.styleWith("sync_logo", "sync_logo", false);
            busy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    touchedRefresh(busy);
                }
            });
        }
    }

    /**
     * Empty hook that runs when the busy indicator is tapped. Subclasses override it to refresh.
     */
    protected void touchedRefresh(View v) {
    
    }
    /**
     * bBusy true starts the indicator and shows it. False stops it, and hides it only when hide is
     * true, so a stopped indicator can stay visible.
     */
    protected void setBusy(final boolean bBusy, final boolean hide) {
        
        if (MainActivity.main().findViewById(R.id.pdf_action_view) == null || _isHidden)
            return;
        Runnable run = new Runnable() {
            public void run() {
                View parent = MainActivity.main().findViewById(R.id.pdf_action_view);
                // Checked again because the panel may have been hidden or removed between posting
                // and running.
                if (parent == null || _isHidden)
                    return;
                final CustomSyncIndicatorView busy = (CustomSyncIndicatorView) parent.findViewById(R.id.pdf_action_busy);
                if (busy != null) {
                    if (bBusy) {
                        busy.startAnimate();
                        busy.setVisibility(View.VISIBLE);
                    }
                    else {
                        busy.stopAnimate();
                        if (hide)
                            busy.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };
        MainActivity.main().runOnUiThread(run);
    }

    
    /**
     * A null or empty string hides the message. Otherwise the text is shown in dark red for an
     * error and dark gray if not. The busy indicator is stopped, then kept visible for an error
     * and hidden for a plain message.
     */
    protected void setErrorMessage(final String str, final boolean error) {
        if (MainActivity.main().findViewById(R.id.pdf_action_view) == null || _isHidden)
            return;
        Runnable run = new Runnable() {
            public void run() {
                // Looked up again on the UI thread, since the view found before posting may be
                // gone by now.
                View parent = MainActivity.main().findViewById(R.id.pdf_action_view);
                if (parent == null || _isHidden)
                    return;

                final TextView message = (TextView) parent.findViewById(R.id.pdf_action_message);
                if (message != null) {
                    
                    if (str == null || str.length() == 0) {
                        message.setVisibility(View.INVISIBLE);
                    }
                    else {
                        message.setVisibility(View.VISIBLE);
                        message.setText(str);
                        message.setTextColor(RCColor.colorFor(error ? RCColor.RENVIRA_COLOR_DARKRED : RCColor.RENVIRA_COLOR_DARKGRAY));
                        CustomSyncIndicatorView busy = (CustomSyncIndicatorView) parent.findViewById(R.id.pdf_action_busy);
                        if (busy != null) {
                            busy.setVisibility(error ? View.VISIBLE : View.INVISIBLE);
                            busy.stopAnimate();
                        }
                    }
                }
            }
        };
        MainActivity.main().runOnUiThread(run);
    }

    
}
