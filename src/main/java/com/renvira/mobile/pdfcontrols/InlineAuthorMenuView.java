/*
 * Shows a popup of actions for one author in a PDF reference and sends the user's choice on to the
 * rest of the app. show() inflates the layout, places the inner container with margins from
 * adjustXPosition and adjustYPosition, and opens a window the size of the display. It then calls
 * loadComponents, which matches the reference text against the authors array to find an email and
 * affiliation and binds the action views. Those results are kept in fields, so the click handlers
 * work only after show() has run. The search and browse actions send "appevent" local broadcasts;
 * an email address opens the mail composer instead.
 */
package com.renvira.mobile.pdfcontrols;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.SecMode;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.pdfviewer.PdfReaderView;
import com.renvira.mobile.popups.BasePopupView;

public class InlineAuthorMenuView extends BasePopupView implements View.OnClickListener
{
    private PdfReaderView _pdffrag;

    private RCJSONArray _authors;
    private RCJSONObject _reference;

    private String _authorName = null;
    private String _emailTo = null;
    private String _affiliations = null;

    private int _totalHeight = 0;
    private int _screenHeight = 0;
    private int _screenWidth = 0;

    public InlineAuthorMenuView() { }

    public void show(View anchorView, PdfReaderView pdffrag, int x, int y, RCJSONObject reference)
    {
        _pdffrag = pdffrag;

        LayoutInflater inflater = MainActivity.main().getLayoutInflater();
        View popupView = inflater.inflate(R.layout.inline_authors_popup, null,false);

        Display display = MainActivity.main().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The reader view's size is stored in converted units; both adjust methods convert it back
        // before comparing it with x and y.
        _screenHeight = (int) Helpers.convertDpToPixel(_pdffrag.getHeight());
        _screenWidth = (int) Helpers.convertDpToPixel(_pdffrag.getWidth());

        // Fixed popup height used only by adjustYPosition; it must be set before the margins are
        // computed on the next lines.
        _totalHeight = 100;

        RelativeLayout rl = (RelativeLayout) popupView.findViewById(R.id.inlineauthors_container);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl.getLayoutParams();
        layoutParams.setMargins(adjustXPosition(x), adjustYPosition(y), 0, 0);
        rl.setLayoutParams(layoutParams);

        // Creating the PopupWindow
        _popup = new PopupWindow(popupView, size.x, size.y, true);
        _popup.setOutsideTouchable(true);
        _popup.setFocusable(true);

        _popup.showAtLocation(anchorView, Gravity.TOP,0,0);

        // bind event to close on tap
        View closeView = popupView.findViewById(R.id.inlineauthors_parent);
        closeView.setClickable(true);
        closeView.setOnClickListener(this);

        // get what we need and load the references
        loadComponents(popupView, reference);
    }

    /**
     * Every click is routed here by view id; any exception from a handler is reported through
     * sentryError rather than thrown back to the UI.
     */
    public void onClick(View view)
    {
        try
        {
            int vid = view.getId();

            if (vid == R.id.inlineauthors_parent)
            {
                _pdffrag.hideMenus();
            }
            else if (vid == R.id.inlineauthors_gscholar)
            {
                this.onTouchedGScholar();
            }
            else if (vid == R.id.inlineauthors_pubmed)
            {
                this.onTouchedPubMed();
            }
            else if (vid == R.id.inlineauthors_renvira)
            {
                this.onTouchedRenvira();
            }
            else if (vid == R.id.inlineauthors_email)
            {
                this.onTouchedEmail();
            }
        }
        catch (Exception ex)
        {
            MainActivity.sentryError(ex);
        }
    }

    /**
     * If the document or the reference is missing, the method returns after styling, so no action
     * views get listeners and only the close tap works.
     */
    private void loadComponents(View popupView, RCJSONObject reference)
    {
        // get style info
        RCStyle.stylePdfPopup(popupView);

        if (_pdffrag.getDoc().doc == null)
        {
            return;
        }

        if (reference == null)
        {
            return;
        }

        _authors = reference.arrayForKey("authors");
        _reference = reference.jsonObjectFor("reference");

        String fallBackName = _reference.stringForKeySafe("text");
        String refName = _reference.stringForKeySafe("text");

        if (refName != null)
        {
            // Dots and all whitespace are removed from both names before comparing, so "J. Smith",
            // "J.Smith" and "J Smith" all reduce to "JSmith" and match.
            refName = refName.replace(".", "").replaceAll("\\s+","");

            for (int i = 0; i < _authors.length(); i++)
            {
                RCJSONObject authorObject = _authors.jsonObjectFor(i);

                String authorName = authorObject.stringForKey("name");

                String testName = authorObject.stringForKey("name");
                if (testName == null || testName.length() == 0)
                {
                    continue;
                }

                testName = testName.replace(".", "").replaceAll("\\s+","");

                if (testName.equals(refName) == false)
                {
                    continue;
                }

                _emailTo = authorObject.stringForKey("email");
                // Only the first affiliation of the matched author is kept for display.
                RCJSONArray affArray = authorObject.arrayForKey("affiliations");
                if (affArray.valid() && affArray.length() > 0)
                {
                    _affiliations = affArray.stringAt(0);
                }

                _authorName = authorName;
                // The first matching author wins; any later author with the same reduced name is
                // ignored.
                break;
            }

            if (_authorName == null)
            {
                // When no author matches, the raw reference text is shown as the name, with no
                // email or affiliation.
                _authorName = fallBackName;
            }
        }

        // set stuff
        TextView searchInText = (TextView) popupView.findViewById(R.id.inlineauthors_searchin);
        TextView emailText = (TextView) popupView.findViewById(R.id.inlineauthors_email);

        if (_emailTo != null)
        {
            searchInText.setText(MainActivity.main().getString(R.string.author_reference_text2));

            emailText.setVisibility(View.VISIBLE);
            emailText.setClickable(true);
            emailText.setOnClickListener(this);
        }
        else
        {
            // INVISIBLE rather than GONE, so the email row still takes its space in the layout.
            emailText.setVisibility(View.INVISIBLE);
        }

        TextView gscholarText = (TextView) popupView.findViewById(R.id.inlineauthors_gscholar);
        gscholarText.setOnClickListener(this);
        gscholarText.setClickable(true);

        TextView pubmedText = (TextView) popupView.findViewById(R.id.inlineauthors_pubmed);
        pubmedText.setOnClickListener(this);
        pubmedText.setClickable(true);

        TextView renviraText = (TextView) popupView.findViewById(R.id.inlineauthors_renvira);
        renviraText.setOnClickListener(this);
        renviraText.setClickable(true);

        // The name and affiliation views become visible only when there is a non-empty value to
        // show.
        if (_authorName != null && _authorName.length() > 0)
        {
            TextView authorNameText = (TextView) popupView.findViewById(R.id.inlineauthors_authorname);
            authorNameText.setVisibility(View.VISIBLE);
            authorNameText.setText(_authorName);
        }

        if (_affiliations != null && _affiliations.length() > 0)
        {
            TextView affText = (TextView) popupView.findViewById(R.id.inlineauthors_authoraff);
            affText.setVisibility(View.VISIBLE);
            affText.setText(_affiliations);
        }
    }

    // handle the different actions
    private void onTouchedGScholar()
    {
        // Searches use the full reference text, not the matched author name; a missing text makes
        // the tap do nothing.
        String searchTerm = _reference.stringForKey("text");
        if (searchTerm == null)
        {
            return;
        }

        // Only the provider id differs from the other search handlers; the receiver of "appevent"
        // reads it together with the query.
        int providerId = 3;

        Intent intent = new Intent("appevent");
        intent.putExtra("operation", "StartSearch");
        intent.putExtra("provider", providerId);
        intent.putExtra("query", searchTerm);

        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);
    }

    private void onTouchedPubMed()
    {
        String searchTerm = _reference.stringForKey("text");
        if (searchTerm == null)
        {
            return;
        }

        int providerId = 1;

        Intent intent = new Intent("appevent");
        intent.putExtra("operation", "StartSearch");
        intent.putExtra("provider", providerId);
        intent.putExtra("query", searchTerm);

        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);
    }

    private void onTouchedRenvira()
    {
        String searchTerm = _reference.getString("text");
        if (searchTerm == null)
        {
            return;
        }

        int providerId = 2;
        // The reference text is wrapped as author:"..."; for example "Smith J" becomes
        // author:"Smith J".
        String searchQuery = "author:\"" + searchTerm + "\"";

        Intent intent = new Intent("appevent");
        intent.putExtra("operation", "StartSearch");
        intent.putExtra("provider", providerId);
        intent.putExtra("query", searchQuery);

        LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);
    }

    private void onTouchedEmail()
    {
        if (_emailTo == null)
        {
            return;
        }

        if ((_emailTo.startsWith("http://") && !SecMode.httpBlocked()) || _emailTo.startsWith("https://"))
        {
            Intent intent = new Intent("appevent");
            intent.putExtra("operation", "StartBrowse");
            intent.putExtra("title", _emailTo);
            intent.putExtra("url", _emailTo);

            LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(intent);

            return;
        }

        MainActivity.main().displayMailComposerTo(_emailTo, null, null, null, null);
    }

    // adjust the position of the popups based on the requested position
    int adjustXPosition(int x)
    {
        Context context = MainActivity.context();
        int menuWidth = (int) context.getResources().getDimension(R.dimen.pdfview_menu_inlineauthor_width);
        int nx = x - (menuWidth / 2);

        if (nx < 10) {
            nx = 10;
        }

        int screenWidthDp = (int) Helpers.convertPixelsToDp(_screenWidth);

        if ((nx + menuWidth) > (screenWidthDp - 20)) {
            nx = screenWidthDp - menuWidth - 20;
        }

        return nx;
    }

    /**
     * Places the popup above y when y is in the lower half of the screen and below it otherwise.
     * With a screen of 800 and a height of 100: y=500 gives 400, and y=100 gives 200; the result
     * is then clamped to the screen.
     */
    int adjustYPosition(int y)
    {
        int th = _totalHeight;

        // Caps the stored height at the screen height; this also changes _totalHeight for later
        // calls.
        if (_totalHeight > _screenHeight) {
            _totalHeight = _screenHeight;
        }

        th = _totalHeight;
        int ny;

        int screenHeightDp = (int) Helpers.convertPixelsToDp(_screenHeight);

        // if > the middle, move up
        if (y > (screenHeightDp / 2)) {
            ny = y - th;

            if (ny < 10) {
                ny = 10;
            }
        }
        // move down otherwise
        else {
            ny = y + th;

            if ((ny + th) > screenHeightDp) {
                ny = screenHeightDp - th;
            }
        }

        return ny;
    }
}
