/*
 * Handles document actions from the PDF library. A URI action with an http or https link becomes a
 * local "appevent" broadcast with operation "StartBrowse", a title and the URL, and returns true.
 * Any other action returns false.
 */
package com.renvira.mobile.pdfviewer;

import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.ActionType;
import com.pspdfkit.annotations.actions.UriAction;
import com.pspdfkit.document.DocumentActionListener;
import com.renvira.mobile.MainActivity;

public class PdfListener implements DocumentActionListener
{
    int _lastChangedPage = -1;
    String _selectedAnnot = null;
    public PdfListener()
    {

    }

    @Override public boolean onExecuteAction(Action action) {
        if (action.getType() == ActionType.URI && action instanceof UriAction)
        {
            UriAction uriAction = (UriAction) action;
            String uri = uriAction.getUri();
            if (uri != null && (uri.startsWith("http://")
                    || uri.startsWith("https://"))) {
                Intent localIntent;
                localIntent = new Intent("appevent");
                localIntent.putExtra("operation", "StartBrowse");
                String title = "";
                try {
                    // The title is the URL's last path segment, or the whole URL when there is
                    // none; a URL ending in guide.pdf gives "guide.pdf". If parsing throws, the
                    // title stays empty.
                    Uri parsedUri = Uri.parse(uri);
                    String last = parsedUri.getLastPathSegment();
                    if (last != null && last.length() > 0)
                        title = parsedUri.getLastPathSegment();
                    else
                        title = uri;
                }
                catch (Exception e){
                }
                // Titles shorter than 3 characters are sent as empty; for example, "a" becomes "".
                if (title.length() < 3)
                    title = "";
                localIntent.putExtra("title", title);
                localIntent.putExtra("url", uri);
                // Sent through the local broadcast manager obtained from MainActivity.main().
                LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(localIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets the stored selected annotation name.
     */
    public void clearSelected() {_selectedAnnot = null; }
}
