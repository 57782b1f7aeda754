/*
 * Renders one document row of a list: title, first-author line, journal and year, rating stars,
 * color dot, an action button that tracks download state, swipe-revealed action buttons and a
 * multi-select checkbox. A row is bound by queueReparentView, which submits _reparentBlock to the
 * caller's executor; that block resolves the document pointer, moves the cache lock to it, reloads
 * permissions and caches display strings in fields, then posts _reparentUIBlock to the main
 * looper, which restores swipe state and calls refresh to push the cached fields into the child
 * views. queueRefreshView takes the same path without changing the document, and reset cancels
 * pending work before either is queued. The static helpers format author names, journal strings
 * and abstract text, both for precacheData and for other callers.
 */
package com.renvira.mobile.document;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomMovementMethod;
import com.renvira.mobile.customcontrols.CustomSwipeView;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.misc.ViewTypeImpl;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Acts as the click listener for the action button, the more-buttons and the select button, and
 * onClick tells them apart by view id. create must run before a row is queued, because the
 * background blocks read _viewId and _viewType.
 */
public class PdfDocView extends FrameLayout implements View.OnClickListener
{
    /**
     * Output holder for adjustAuthorTextWithLink, which fills both the plain joined author text
     * and a copy with one clickable span per author.
     */
    public static class TextValue
    {
        public SpannableString strSpan;
        public String strValue;
    }
    /**
     * Static, so every row posts to the same main-thread handler. removeCallbacks in reset matches
     * by runnable identity, and the UI blocks are per-instance fields, so one row's reset only
     * removes that row's own posted blocks.
     */
    private static final Handler _runHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Set from outside; when true, showControls dims the more container instead of the swipe
     * overlay.
     */
    public boolean isMoreCell = false;

    /**
     * Both fields get the same value from MainActivity.viewType in create, and forViewType()
     * returns the second.
     */
    private int _viewType;
    private int _forViewType;
    private int _rating;
    /**
     * Row id of the bound document, set by reparent. _pendingItemRowId holds the row requested by
     * queueReparentView until the background block reads it.
     */
    private Integer _itemRowId;
    private Integer _pendingItemRowId;
    private String _itemObjectId;
    private String _collectionId;
    private String _viewId;
    private String _textTitle;
    /**
     * Start as empty strings so refresh can call length() on them before precacheData has run; the
     * author and year lines are then hidden.
     */
    private String _textAuthors = "";
    private String _textYearPub = "";
    private String _color;

    /**
     * Holder for the bound document, whose doc may be null. While a document is bound its objectId
     * stays locked in the PdfDocManager cache, and the lock is released in reparent on rebinding
     * and in finalize.
     */
    private PdfDocManager.PdfDocPtr _docptr = null;    
    /**
     * Set by createMoreButtons; create passes its current value (0 on a fresh row) to the overlay
     * listener.
     */
    private int _numMoreButtons = 0;
    private boolean _isGray = false;
    /**
     * Written by refresh and read by onClick. Cancel set means the action button stops a download,
     * start set means it begins one, and neither set means it opens the details.
     */
    private boolean _buttonOperationDownStart = false;
    private boolean _buttonOperationDownCancel = false;

    /**
     * Defaults until create reads the inset dimension: the plain value, 1.75 times it and 1.25
     * times it. With an 8 px dimension these become 8, 14 and 10.
     */
    private int _itemInset = 1;
    private int _itemInset2 = 2;
    private int _itemInset3 = 3;

    /**
     * Futures of work submitted to the executor; reset cancels them before new work is queued.
     */
    private Future<?> _refreshTask = null;
    private Future<?> _createTask = null;
    private Future<?> _reparentTask = null;    

    /**
     * Left means the more-buttons are revealed; right means the selection checkbox is shown.
     * canSwipeLeft and canSwipeRight read these flags.
     */
    private boolean _swipedLeft = false;
    private boolean _swipedRight = false;

    /**
     * True from the moment a background block posts its UI block until that block runs, so reset
     * knows a callback may still be pending on the handler.
     */
    private boolean _refreshBlockStarted = false;
    private boolean _reparentBlockStarted = false;

    /**
     * Highlighting switches icons and text to white on a dark background. The permission flags
     * start true and are overwritten by reloadPermissions.
     */
    protected boolean _highlighted = false;
    protected boolean _canCreateItem = true;
    protected boolean _canDeleteItem = true;
    protected boolean _canChange = true;    

    public PdfDocView(Context context) {
        super(context);
    }

    public PdfDocView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cancels pending work and releases the cache lock held for the bound document, so a row that
     * is garbage collected does not keep its document locked.
     */
    @Override
    protected void finalize() throws Throwable {

        reset();

        // Same unlock step that reparent performs before binding a new document.
        if(_docptr != null && _docptr.doc != null)
            PdfDocManager.defaultManager().unlockCachedItem(_docptr.doc.objectId);

        super.finalize();
    }

    /**
     * Reads the inset sizes, records the view type and id, and, only when a row id is given, sets
     * up the swipe overlay. The overlay gets the listener constants 125 and 200 along with its
     * colors and a transparent background.
     */
    public void create(Activity activity, Integer itemRowId, String viewId) {

        // getDimension returns a float in pixels; each product is truncated by the int cast, so
        // 9.0 times 1.75 = 15.75 becomes 15.
        _itemInset = (int) activity.getResources().getDimension(R.dimen.pdflist_icon_inset);
        _itemInset2 = (int) (activity.getResources().getDimension(R.dimen.pdflist_icon_inset) * 1.75f);
        _itemInset3 = (int) (activity.getResources().getDimension(R.dimen.pdflist_icon_inset) * 1.25f);

        int viewType = MainActivity.viewType(viewId);
        _viewType = viewType;
        _viewId = viewId;
        _forViewType = viewType;

        // A null row id leaves the row with its view type and id only; the overlay stays
        // unconfigured and _itemRowId keeps its old value.
        if (itemRowId == null) {
            return;
        }

        _itemRowId = itemRowId;

        CustomSwipeView overlayView = findViewById(R.id.view_item_overlay);
        // On a fresh row the object id is still null here; refresh and setBackgroundColors later
        // call setIds with the bound ids.
        overlayView.createListener(_itemObjectId, _viewId, _numMoreButtons, 125, 200);
        overlayView.animcolor = RCColor.colorFor(RCColor.RENVIRA_COLOR_LIGHTESTGRAY);
        overlayView.progcolor = RCColor.colorFor(RCColor.RENVIRA_COLOR_PROGRESS);
        overlayView.setBackColor(MainActivity.context().getResources().getColor(R.color.RENVIRA_COLOR_WHITE));

        overlayView.setBackgroundColor(Color.TRANSPARENT);
        setHovered(false);
    }

    /**
     * Every branch needs a bound document. Exceptions are caught and sent to
     * MainActivity.sentryError rather than passed to the framework.
     */
    public void onClick(View v) {

        try {

            PdfDocObject doc = _docptr.doc;

            if (doc == null) {
                return;
            }

            // The action button has three meanings, chosen by the flags that refresh set for the
            // current display status.
            if (v.getId() == R.id.pdflist_item_action) {

                // Cancel is checked before start; when both are false, as for a ready file, the
                // tap opens the details just as a tap on the overlay does.
                if(_buttonOperationDownCancel)
                    doc.stopDownload();
                else
                if(_buttonOperationDownStart)
                    startDownload();
                else
                    showMoreData();

            } else
            if (v.getId() == R.id.view_item_overlay) {
                showMoreData();
            } else
            if (v.getId() == R.id.pdflist_item_more_button_deletedoc) {
                // Each more-button action closes the swiper afterwards, so the row returns to its
                // resting state once the document operation has been issued.
                doc.clearDocument(true);
                closeSwiper();
            } else
            if (v.getId() == R.id.pdflist_item_more_button_import) {
                doc.importIntoRenvira();
                closeSwiper();

            } else
            if (v.getId() == R.id.pdflist_item_more_button_cleardoc) {
                doc.clearDocumentContent();
                closeSwiper();

            } else
            if (v.getId() == R.id.pdflist_item_more_button_download) {
                startDownload();

            } else
            if (v.getId() == R.id.pdflist_item_mselect) {

                // Toggles multi-selection for this row through a local broadcast.
                selectDocument();
            }

        }
        catch (Exception ex) {
            MainActivity.sentryError(ex);
        }
    }

    /**
     * With animate false, the progress is reset to 0 before the animation stops, so no partial bar
     * is left drawn.
     */
    public void showDownloadProgress(boolean animate) {

        CustomSwipeView overlayView = findViewById(R.id.view_item_overlay);
        if (overlayView == null) {
            return;
        }

        if(animate)
            overlayView.startAnimate();
        else {
            overlayView.setProgressValue(0);
            overlayView.stopAnimate();
        }
    }

    /**
     * Deleted documents are disabled and drawn at 70% opacity. The highlight flag is cleared
     * without redrawing, so the next refresh shows them unhighlighted.
     */
    public void updateDeleted(PdfDocObject doc) {

        if (doc.docDeleted()) {
            setEnabled(false);
            setAlpha(0.7f);
            _highlighted = false;
        } else {
            setEnabled(true);
            setAlpha(1.0f);
        }
    }

    /**
     * Returns the display text for the first author only. With ets true it gives a surname with
     * "et al" when more authors follow, cut to limit characters plus "..."; otherwise it gives the
     * full short or normal form of that name. An empty array gives "".
     */
    private static String adjustFirstAuthorText(RCJSONArray authorsRaw, boolean short_name, int limit, boolean ets) {

        if (authorsRaw.length() == 0) {
            return "";
        }

        // precacheData always passes ets true, so in that call short_name has no effect.
        if(ets) {

            String auth1 = new String();
            // Strips braces, parentheses, whitespace, backslashes and quote characters from both
            // ends before the surname is taken.
            auth1 = Helpers.trim(authorsRaw.stringAt(0), "{}()\t\r\n \\\"'");
            // The second argument is true only for two or more authors, which adds the localized
            // "et al" suffix.
            auth1 = PdfDocView.surnameOfName(auth1, authorsRaw.length() > 1);
            // Example: with limit 256, a 300-character result becomes its first 256 characters
            // plus "...", 259 in all. A limit of 0 or less disables truncation.
            if (limit > 0 && auth1.length() > limit)
                auth1 = auth1.substring(0, limit) + "...";

            return StringEscapeUtils.unescapeHtml4(auth1);
        }

        String itemText = Helpers.trim(authorsRaw.stringAt(0), "{}()\\t\\r\\n \\\"'");

        // shortenName gives compact forms with initials; normalName reorders between "First Last"
        // and "Last, First".
        if (short_name)
            itemText = shortenName(itemText);
        else
            itemText = normalName(itemText);

        if (limit > 0 && itemText.length() > limit) {
            itemText = itemText.substring(0, limit) + "...";
        }

        return StringEscapeUtils.unescapeHtml4(itemText);
    }

    /**
     * Sets the row and overlay colors from two flags. Highlighted rows get the dark background;
     * otherwise gray rows get lightest gray with a white animation color, and plain rows get white
     * with a lightest-gray animation color, so the progress animation always differs from the
     * background it runs over.
     */
    public void setBackgroundColors() {

        CustomSwipeView overlayView = findViewById(R.id.view_item_overlay);
        overlayView.setIds(_viewId, _itemObjectId);

        // The overlay receives the current ids first, so colors and ids change together when a
        // recycled row is rebound.
        if(_highlighted == false) {
            if (_isGray) {
                setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_LIGHTESTGRAY));
                overlayView.setBackColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_LIGHTESTGRAY));
                overlayView.animcolor = RCColor.colorFor(RCColor.RENVIRA_COLOR_WHITE);
                overlayView.invalidate();
            } else {
                setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_WHITE));
                overlayView.setBackColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_WHITE));
                overlayView.animcolor = RCColor.colorFor(RCColor.RENVIRA_COLOR_LIGHTESTGRAY);
                overlayView.invalidate();
            }
        } else {
            overlayView.animcolor = RCColor.colorFor(RCColor.RENVIRA_COLOR_GRAY);
            overlayView.setBackColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCPDARK));
            setBackgroundColor(RCColor.colorFor(RCColor.RENVIRA_COLOR_RCPDARK));
        }
    }

    /**
     * Shows or hides the checkbox without animation, depending on whether multi-selection is
     * running for this view id.
     */
    public void updateSelButtons() {

        if(MainActivity.multipleSel().selStarted(_viewId))
            showSelButtons(false);
        else
            hideSelButtons(false);
    }

    /**
     * Updates the overlay bar from the document's download counters. During the two downloading
     * states the fraction is downloaded over total kilobytes, for example 512 of 2048 gives 0.25;
     * any other state stops the animation and resets the bar.
     */
    public void refreshProgress() {

        PdfDocObject doc = _docptr.doc;
        if(doc == null) {
            return;
        }

        CustomSwipeView overlayView = findViewById(R.id.view_item_overlay);
        int status = doc.docStatus();

        // 2 and 6 are the downloading states
        if(status == PdfDocObject.PdfStatusDownloading || status == PdfDocObject.PdfStatusPreparing)
        {
            if(overlayView != null) {

                // A total of 0 means the size is not yet known; the bar is set to 0 instead of
                // dividing by zero.
                if(doc.totalFileSizeKb() > 0)
                    overlayView.setProgressValue(((double)doc.downloadedSizeKb()) / doc.totalFileSizeKb());
                else
                    overlayView.setProgressValue(0);
            }
        } else {

            overlayView.stopAnimate();
            overlayView.setProgressValue(0);
        }

    }

    /**
     * Rebuilds permissions and cached strings synchronously on the calling thread, optionally
     * stops a running progress animation and closes the swiper. The labels only show the new
     * strings once refresh runs.
     */
    public void recreate(boolean stopAnimation) {

        if(_docptr.doc == null)
            return; 

        // Permissions come first because precacheData does not read them, and both must be current
        // before the next refresh.
        reloadPermissions();
        precacheData();

        CustomSwipeView overlayView = findViewById(R.id.view_item_overlay);
        // The animation is stopped only when it is running, so a row with no progress is left as
        // it is.
        if(stopAnimation) {
            if (overlayView.isAnimating()) {
                overlayView.setProgressValue(0);
                overlayView.stopAnimate();
            }
        }

        closeSwiper();
    }
    
    /**
     * With updateColors false, only the flag is stored; it takes effect at the next
     * setBackgroundColors, which refresh calls.
     */
    public void makeGray(boolean gray, boolean updateColors) {

        _isGray = gray;
        if(!updateColors)
            return;

        setBackgroundColors();
    }

    /**
     * Returns early when not highlighted, so a delayed reset that fires after the highlight was
     * already cleared causes no extra refresh.
     */
    public void resetHighlight() {

        if(_highlighted == false)
            return;

        _highlighted = false;
        refresh();
    }

    /**
     * Redraws at once in highlighted colors. A positive duration in milliseconds schedules
     * resetHighlight on the shared main handler; 0 or a negative value keeps the highlight until
     * resetHighlight is called.
     */
    public void highlight(int duration) {

        if (_highlighted == true)
            return;

        _highlighted = true;
        refresh();

        // For example, highlight(1500) redraws now and clears the highlight 1.5 s later.
        if (duration > 0) {
            _runHandler.postDelayed(() -> {
                resetHighlight();

            }, duration);
        }
    }

    public int viewType() {

        return _viewType;
    }

    public String viewId() {

        return _viewId;
    }

    /**
     * Binds a new document pointer. In fast mode the highlight state is read for the row id held
     * before the swap and registered again under the new row; otherwise it is cleared and then
     * read from the registry for the new row.
     */
    private void reparent(PdfDocManager.PdfDocPtr docptr, boolean fast) {

        // _itemRowId still holds the previously bound row here, because it is only reassigned
        // below.
        if(fast) {
            _highlighted = PdfDocViews.views().viewHighlighted(_itemRowId, _viewId);
        }
        else
            _highlighted = false;

        // The old document is unlocked before the new one is locked, which keeps one lock per row.
        // With a null pointer or document the row ends up holding no lock.
        if(_docptr != null && _docptr.doc != null)
            PdfDocManager.defaultManager().unlockCachedItem(_docptr.doc.objectId); 

        _docptr = docptr;

        if(_docptr == null || _docptr.doc == null)
            return;

        // Locked for as long as the row shows this document; the matching unlock is in the next
        // reparent or in finalize.
        PdfDocManager.defaultManager().lockCachedItem(_docptr.doc.objectId); 

        _itemObjectId = _docptr.doc.objectId;
        _itemRowId = _docptr.doc.rowId;
        // reloadPermissions reads this cached collection id for the create and delete checks.
        _collectionId = SyncedObject.collId(_itemObjectId);
        
        // In fast mode, re-registering the highlight under the new row id keeps a highlighted row
        // highlighted when it moves to another document.
        if(fast) {
            
            if(_highlighted == true) {
                PdfDocViews.views().highlightView(_itemRowId, _viewId);
            }
        }
        else
            _highlighted = PdfDocViews.views().viewHighlighted(_itemRowId, _viewId);
    }

    /**
     * Picks one source name, HTML-unescaped, trying the three fields in an order set by abbrFirst;
     * null and empty values are skipped. If all three are missing the result is "".
     */
    public static String articleString(PdfDocObject doc, boolean abbrFirst) {

        String journal = doc.getObjectValue("journal");
        if(journal != null) {
            journal = StringEscapeUtils.unescapeHtml4(journal);
        }

        String abbrev = doc.getObjectValue("abbrev");
        if(abbrev != null) {
            abbrev = StringEscapeUtils.unescapeHtml4(abbrev);
        }

        String publisher = doc.getObjectValue("publisher");
        if(publisher != null) {
            publisher = StringEscapeUtils.unescapeHtml4(publisher);
        }

        String article;
        String ret = "";

        // Order abbrev, journal, publisher. Example: abbrev empty and journal "Nature" gives
        // "Nature".
        if(abbrFirst) {

            article = abbrev;
            if (article != null && article.length() > 0)
                ret += article;
            else {
                article = journal;
                if (article != null && article.length() > 0)
                    ret += article;
                else {
                    article = publisher;
                    if (article != null && article.length() > 0)
                        ret += article;
                }
            }
        }
        else {

            // Order journal, abbrev, publisher, so the full journal name wins when both are
            // present.
            article = journal;
            if(article != null && article.length() > 0)
                ret += article;
            else {
                article = abbrev;
                if (article != null && article.length() > 0)
                    ret += article;
                else {
                    article = publisher;
                    if (article != null && article.length() > 0)
                        ret += article;
                }
            }
        }

        // Only the chosen value is returned, so trimming removes only its own surrounding
        // whitespace.
        return ret.trim();
    }
        
    /**
     * Decides whether a name part looks like initials. "J" and "JR" are true, "Jo" and "ABCD" are
     * false; the empty string counts as initials because it is unchanged by uppercasing and
     * shorter than 4. name must not be null.
     */
    public static boolean isInitial(String name) {
        
        if(name.length() == 1)
            return true;

        // Case is compared with the default locale's toUpperCase.
        if(name.toUpperCase().equals(name) && name.length() < 4)
            return true;
        
        return false;
    }
    
    /**
     * With a comma, only the text before the first comma is kept. The last space-separated word of
     * what remains is returned, with the localized "et al" suffix when more is true. Null or empty
     * input gives "".
     */
    public static String surnameOfName(String name, boolean more) {
        
        String author;
        String ret;
        Vector<String> list;
        
        if(name == null || name.length() == 0)
            return "";

        // A comma that yields only one part leaves the name whole, so the space split below works
        // on the full text.
        if (name.contains(",")) {

            list = Helpers.components(name, ",");
            if(list.size() > 1) {
                name = list.get(0).trim();
            }
        }

        list = Helpers.components(name, " ");
        if(list.size() == 0)
            return "";

        // The last space-separated part is taken as the surname, so a name in "First Middle Last"
        // order gives Last.
        author = list.lastElement(); 
        
        // The suffix is a string resource joined with one space.
        if(more)
            ret = author + " " + MainActivity.main().getString(R.string.detail_etal);
        else
            ret = author;
        
        return ret;
    }

    /**
     * Produces a compact name such as "Smith J". JSON-style input in braces is parsed first, and
     * its short_name is returned as is when present. Name parts are then split into leading words,
     * later single-letter initials and the rest, and reassembled with the surname first. Null
     * input gives "".
     */
    public static String shortenName(String name) {

        String ret = name;

        if (ret == null) {
            return "";
        }

        // A braced value that cannot be parsed gives "", and a parsed object with neither key
        // keeps the raw braced text as the name.
        if (name.startsWith("{") && name.endsWith("}")) {

            // A parsed object without short_name falls back to its name field, which then goes
            // through the same reordering as plain text.
            RCJSONObject jobj = RCJSONObject.create(name);
            if (jobj == null) {
                return "";
            }

            String text = jobj.stringForKey("short_name");
            if (text != null) {
                return text;
            }

            text = jobj.stringForKey("name");
            if (text != null) {
                ret = text;
            }
        }

        Vector<String> list;
        // Without a comma the text is taken as first name followed by surname.
        boolean first_surname = !ret.contains(",");

        // When a comma yields at least two parts, "Last, First" is rewritten as "First Last" so
        // one code path handles both orders.
        if (!first_surname) {

            list = Helpers.components(ret, ",");
            if (list.size() > 1) {

                // Double spaces from the join are collapsed and the ends trimmed, so parts [Smith,
                // " John"] become "John Smith".
                ret = String.format(Locale.ENGLISH, "%s %s", list.get(1), list.get(0)).replace("  ", " ").trim();
                first_surname = true;
            }
        }

        list = Helpers.components(ret, " ");

        String a1 = null;

        String initials = "";
        String a2 = null;
        String other = "";

        // Single-letter parts after the first are gathered as initials in order, so parts [John,
        // A, B, Smith] give initials "AB".
        for (int i = 0; i < list.size(); i++) {

            String text = list.get(i);

            // The i > 0 test keeps a leading single letter as a name part: parts [J, Smith] give
            // a1 "J" and a2 "Smith".
            if (text.length() == 1 && i > 0) {
                initials += text;
                continue;
            }

            // a1 takes the first remaining part and a2 all later non-initial parts joined with
            // spaces, so a2 holds the surname, including compound surnames.
            if (first_surname) {

                if (a1 == null)
                    a1 = text;
                else
                    if (a2 == null)
                    a2 = text;
                else
                    a2 = String.format(Locale.ENGLISH, "%s %s", a2, text);
            } else {

                // Reached only when a comma was present but the split gave one part; the first
                // word, with commas removed, is then taken as the surname.
                if (a2 == null) {
                    a2 = text.replaceAll(",","");

                } else
                    if (a1 == null)
                    a1 = text.replaceAll(",","");
                else
                    other += String.format(Locale.ENGLISH, "%s ", text);
            }
        }

        // initials is never null here, so every name with both a1 and a2 is built in this branch.
        if (a1 != null && a2 != null && initials != null) {

            // When a2 is itself initials, as in parts [Smith, JR], the text is already surname
            // first and becomes "Smith JR".
            if(isInitial(a2)) {
                ret = "" + a1;
                ret += " ";
                ret += a2;
            }
            else {
                // Otherwise surname, space and the first letter of a1: parts [John, A, Smith] give
                // "Smith J" then "A", so "Smith JA".
                ret = "" + a2;
                ret += " ";
                if (a1.length() > 0) {
                    ret += a1.substring(0, 1);
                }
            }

            ret += initials;
            return ret;
        } else
        if (a1 != null && a2 != null) {

            ret = "" + a2;
            ret += " ";
            if (a1.length() > 0)
                ret += a1.substring(0, 1);

            return ret;
        } else
        if (a2 != null) {

            // Only one name part was found; it is returned with a space and the collected initials
            // after it.
            ret = "" + a2;
            if (initials != null) {
                ret += " ";
                ret += initials;
            }
        } else
        if (a1 != null) {

            ret = "" + a1;
            if (initials != null) {
                ret += " ";
                ret += initials;
            }
        }

        return ret;
    }

    /**
     * Switches between name orders. Without a comma, the parts of "John A Smith" give "Smith, John
     * A"; with a comma, the last part goes in front of the first, so parts [Smith, John] give
     * "John Smith". name must not be null.
     */
    public static String normalName(String name) {

        // Names of zero or one character are returned unchanged.
        if(name.length() <= 1)
            return name;

        // A single part without a comma is returned as it stands, with no comma added.
        if(name.contains(",") == false) {

            Vector<String> list = Helpers.components(name, " ");

            if(list.size() == 1)
                return list.get(0);

            // The last part is taken as the surname and written first, followed by a comma.
            String ret = list.lastElement();
            ret += ",";

            boolean initial=true;

            // Each earlier non-empty part is added after one space; ret already holds at least the
            // comma, so the space is always written.
            for(int i = 0; i < list.size()-1; i++) {

                String n = list.get(i);

                if(n.length() == 0)
                    continue;

                if(!initial||ret.length()>0)
                    ret += " ";

                ret += n;

                if(n.length() == 1)
                    initial=true;
                
                else {
                    
                    initial=false;
                }
            }

            return ret;
        }
        
        // Only the last and first comma parts are kept; middle parts are dropped, so parts [A, B,
        // C] give "C A".
        Vector<String> list = Helpers.components(name, ",");
        
        if(list.size() > 1) {
            
            name = "" + list.get(list.size()-1);
            name += " ";
            name += list.get(0);
        }
        
        return name;
    }

    public Integer itemRowId() {

        return _itemRowId;
    }

    public String itemObjectId() {

        return _itemObjectId;
    }
        
    public int forViewType() {

        return _forViewType;
    }

    /**
     * Joins authors into value.strValue and puts one clickable span per author in value.strSpan,
     * each carrying that author's unescaped raw value as its query. It returns true when the text
     * went past limit and was cut; an empty or null array returns false and leaves value
     * untouched.
     */
    public static boolean adjustAuthorTextWithLink(RCJSONArray authorsRaw, boolean short_name, int limit, boolean add_more, TextValue value) {

        boolean ret = false;

        // value keeps its earlier contents in this case, so callers should reset it or check the
        // return value.
        if(authorsRaw == null || authorsRaw.length() == 0) {
            return ret;
        }

        StringBuilder auths = new StringBuilder();
        Vector<Integer> indexes = new Vector<>();
        Vector<String> queries = new Vector<>();

        // Each value is trimmed and Java-unescaped; if unescaping throws, the raw untrimmed value
        // is used.
        for(int i = 0; i < authorsRaw.length(); i++) {

            String val = authorsRaw.stringAt(i);
            try {
                val = StringEscapeUtils.unescapeJava(val.trim());
            }
            catch (Exception ignored) {
            }

            String itemText;
            if(short_name)
                itemText = shortenName(val);
            else
                itemText = normalName(val);

            // Short names are separated by ", " and normal names, which contain commas themselves,
            // by "; ".
            if (i < authorsRaw.length() - 1) {

                if (short_name)
                {
                    auths.append(String.format(Locale.ENGLISH, "%s, ", itemText));
                    // The recorded end stops before the trailing space, so each span covers the
                    // name and its separator. Example: after "Smith J, " (9 characters) the end is
                    // 8, so the first span is [0,8).
                    indexes.add(auths.length() - 1);
                }
                else {
                    auths.append(String.format(Locale.ENGLISH, "%s; ", itemText));
                    indexes.add(auths.length() - 1);
                }
            }
            else {

                auths.append(itemText);
                // The last author's span runs to the end of the text; with "Smith J, Doe A" the
                // second span is [8,14), including the leading space.
                indexes.add(auths.length());
            }

            // Queries keep the raw unescaped value, not the shortened text, so a click can search
            // on the full name.
            queries.add(val);

            // The check runs after the author is appended, so the author that crosses the limit is
            // still shown in full.
            if(limit > 0 && auths.length() > limit) {
                ret = true;

                if(add_more) {
                    // The count of remaining authors goes into the localized "more" format. With 5
                    // authors and the limit crossed at i = 1, it receives 3. This suffix gets no
                    // span because its index was never recorded.
                    if(authorsRaw.length() - i > 1) {
                        String sMore = MainActivity.main().getString(R.string.detail_more);
                        auths.append(String.format(sMore, authorsRaw.length() - i - 1));
                    }
                }

                break;
            }
        }

        // Spans are laid end to end from offset 0, each starting where the previous one ended.
        value.strValue = auths.toString();

        SpannableString ss = new SpannableString(value.strValue);

        int from = 0, to;

        for(int i = 0; i < indexes.size(); i++) {

            to = indexes.get(i);

            CustomMovementMethod.CustomClickableSpan span = new CustomMovementMethod.CustomClickableSpan();
            span.query = queries.get(i);

            ss.setSpan(span, from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            from = to;
        }

        value.strSpan = ss;

        return ret;
    }

    /**
     * Same joining as the span version but plain, appended to textTmp rather than replacing it.
     * Unescaping runs once on the whole joined text. The result is true once the text has gone
     * past limit, even when all authors are still listed.
     */
    public static boolean adjustAuthorText (RCJSONArray authorsRaw, boolean short_name, int limit, boolean add_more, StringBuilder textTmp)
    {
        if(authorsRaw == null || authorsRaw.length() == 0) {
            return false;
        }

        boolean ret = false;
        String auths = "";

        // With add_more false, or on the last author, the loop continues past the limit and every
        // author is added.
        for(int i = 0; i < authorsRaw.length(); i++) {

            String val = authorsRaw.stringAt(i);
            String itemText = val.trim();

            if(short_name)
                itemText = shortenName(itemText);
            else
                itemText = normalName(itemText);

            if (i < authorsRaw.length() - 1) {

                if (short_name)
                    auths += String.format(Locale.ENGLISH,"%s, ", itemText);
                else
                    auths += String.format(Locale.ENGLISH,"%s; ", itemText);
            }
            else {

                auths += itemText;
            }

            if(limit > 0 && auths.length() > limit) {
                ret = true;

                // stops only once the "more" suffix has been added
                if(add_more) {
                    if(authorsRaw.length() - i > 1) {
                        String sMore = MainActivity.main().getString(R.string.detail_more);
                        auths += String.format(sMore, authorsRaw.length() - i - 1);
                        break;
                    }
                }
            }
        }

        // Unescaping the whole string after trimming; if it throws, the trimmed text is appended
        // unchanged.
        auths = auths.trim();
        try {
            auths = StringEscapeUtils.unescapeJava(auths);
        }
        catch (Exception ignored) {
        }

        textTmp.append(auths);
        return ret;
    }

    /**
     * Plain joining that always stops at the first author crossing limit and always appends the
     * "more" count when authors remain; a null or empty array gives "".
     */
    public static String adjustAuthorText (RCJSONArray authorsRaw, boolean short_name, int limit)
    {
        if(authorsRaw == null || authorsRaw.length() == 0) {
            return "";
        }

        String auths = "";

        for(int i = 0; i < authorsRaw.length(); i++) {

            String val = authorsRaw.stringAt(i);
            String itemText = val.trim();

            if(short_name)
                itemText = shortenName(itemText);
            else
                itemText = normalName(itemText);

            if (i < authorsRaw.length() - 1) {

                if (short_name)
                    auths += String.format(Locale.ENGLISH,"%s, ", itemText);
                else
                    auths += String.format(Locale.ENGLISH,"%s; ", itemText);
            }
            else {

                auths += itemText;
            }

            // Example: 4 authors with the limit crossed at i = 0 gives the first name plus the
            // "more" text formatted with 3.
            if(limit > 0 && auths.length() > limit) {

                if(authorsRaw.length() - i > 1) {
                    String sMore = MainActivity.main().getString(R.string.detail_more);
                    auths += String.format(sMore, authorsRaw.length() - i - 1);
                }
                break;
            }
        }

        auths = auths.trim();
        try {
            auths = StringEscapeUtils.unescapeJava(auths);
        }
        catch (Exception ignored) {
        }

        return auths;
    }

    public String docId() {

        return _itemObjectId;
    }
    
    /**
     * Shows or hides the more-button strip, sets all four buttons clickable or not, and records
     * the swipe state in the PdfDocViews registry, which _reparentUIBlock reads when a recycled
     * row is rebound. Rows of web-only organization collections are left unchanged.
     */
    public void enableMoreButtons(boolean enable) {

        // The strip is looked up without a null check, so it must already have been inflated by
        // createMoreButtons.
        if(_viewType == ViewTypeImpl.ViewType_WebOnlyOrgColl)
            return;

        _swipedRight = false;
        _swipedLeft = enable;

        // Hidden buttons are GONE rather than INVISIBLE, so they take no space in the row.
        LinearLayout buttonsLay = findViewById(R.id.pdflist_item_buttons);
        buttonsLay.setVisibility(enable == false ? View.GONE : View.VISIBLE);

        LinearLayout deleteButton = buttonsLay.findViewById(R.id.pdflist_item_more_button_deletedoc);
        LinearLayout importButton = buttonsLay.findViewById(R.id.pdflist_item_more_button_import);
        LinearLayout removeButton = buttonsLay.findViewById(R.id.pdflist_item_more_button_cleardoc);
        LinearLayout downloadButton = buttonsLay.findViewById(R.id.pdflist_item_more_button_download);

        deleteButton.setClickable(enable);
        importButton.setClickable(enable);
        removeButton.setClickable(enable);
        downloadButton.setClickable(enable);

        // Rebinding a recycled row reads this flag to decide between reopening and closing the
        // swiper.
        PdfDocViews.views().setItemSwiped(_itemRowId, _viewId, enable);
    }

    /**
     * Sets up which of the four swipe actions apply to the bound document and returns how many are
     * visible. Delete needs a collection item and both permissions. Import needs create
     * permission, a recommendation or search item and status none. Remove needs a ready main file.
     * Download needs status none or paused, a downloadable collection item that is not ready and
     * the has-files tag. Remove and download therefore never appear together.
     */
    public int createMoreButtons() {

        PdfDocObject doc = _docptr.doc;
        if(doc == null) {
            return 0;
        }

        // When the strip is not found, the stub is inflated and its root used.
        LinearLayout buttonsLay = findViewById(R.id.pdflist_item_buttons);
        
        if(buttonsLay == null) {
            ViewStub stub =  findViewById(R.id.pdflist_item_stub);
            buttonsLay = (LinearLayout) stub.inflate(); 
        }

        _numMoreButtons = 0;

        LinearLayout deleteButton = buttonsLay.findViewById(R.id.pdflist_item_more_button_deletedoc);
        LinearLayout importButton = buttonsLay.findViewById(R.id.pdflist_item_more_button_import);
        LinearLayout removeButton = buttonsLay.findViewById(R.id.pdflist_item_more_button_cleardoc);
        LinearLayout downloadButton = buttonsLay.findViewById(R.id.pdflist_item_more_button_download);

        // All four are hidden first, so buttons left visible from a recycled row's previous
        // document do not remain.
        deleteButton.setVisibility(View.GONE);
        importButton.setVisibility(View.GONE);
        removeButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);

        boolean canCreateItem = _canCreateItem;
        boolean canDeleteItem = _canDeleteItem;

        buttonsLay.setVisibility(View.VISIBLE);

        MainActivity activity = MainActivity.main();
        Resources resources = activity.getResources();

        // Example: a collection item with a ready file and both permissions shows delete and
        // remove, so 2 is returned.
        if (doc.isCollectionItem() && canCreateItem && canDeleteItem) {

            deleteButton.setBackgroundColor(resources.getColor(R.color.RENVIRA_COLOR_DARKRED));
            deleteButton.setOnClickListener(this);
            deleteButton.setTag("deleteDocument");

            TextView label = deleteButton.findViewById(R.id.pdflist_item_more_button_label1);
            label.setText(R.string.pdfview_delete);

            TextView label2 = deleteButton.findViewById(R.id.pdflist_item_more_button_label2);
            label2.setText(R.string.pdfview_localpdf);

            deleteButton.setVisibility(View.VISIBLE);
            _numMoreButtons++;

            if(MainActivity.isTablet == false) {
                label.setTextSize(17);
            }
        }

        // Permissions come from the last reloadPermissions, so they reflect the collection of the
        // document bound when that ran.
        if (canCreateItem && (doc.isRecommItem() || doc.isSearchItem()) && doc.docStatus() == PdfDocObject.PdfStatusNone) {

            importButton.setBackgroundColor(resources.getColor(R.color.RENVIRA_COLOR_GRAY));
            importButton.setOnClickListener(this);
            importButton.setTag("importIntoRenvira");
            
            TextView label = importButton.findViewById(R.id.pdflist_item_more_button_label1);
            label.setText(R.string.pdfview_add);
            
            label = importButton.findViewById(R.id.pdflist_item_more_button_label2);
            label.setText(R.string.pdfview_tolibrary);
            
            importButton.setVisibility(View.VISIBLE);
            _numMoreButtons++;

            if(MainActivity.isTablet == false) {
                // label now refers to the second label line, so on phones the font change applies
                // to the "to library" text.
                label.setTypeface(Helpers.getFont(Typeface.NORMAL));
            }
        }

        // Offered whenever the main file is ready, without a permission check.
        if (doc.isMainFileReady()) {

            removeButton.setBackgroundColor(resources.getColor(R.color.RENVIRA_COLOR_GRAY));
            removeButton.setOnClickListener(this);
            removeButton.setTag("clearDocument");
            
            TextView label = removeButton.findViewById(R.id.pdflist_item_more_button_label1);
            label.setText(R.string.pdfview_remove);
            
            TextView label2 = removeButton.findViewById(R.id.pdflist_item_more_button_label2);
            label2.setText(R.string.pdfview_localpdf_local);
            removeButton.setVisibility(View.VISIBLE);

            _numMoreButtons++;

            if(MainActivity.isTablet == false) {
                label.setTextSize(15);
            }
        }

        // PdfDocTagHasFiles: a PDF is available for download
        if ((doc.docStatus() == PdfDocObject.PdfStatusNone || doc.docStatus() == PdfDocObject.PdfStatusPaused) && doc.isCollectionItem() && doc.canBeDownloaded() && !doc.isMainFileReady() && (doc.docTag() & PdfDocObject.PdfDocTagHasFiles) > 0) {
            downloadButton.setBackgroundColor(resources.getColor(R.color.RENVIRA_COLOR_GRAY));
            downloadButton.setOnClickListener(this);
            downloadButton.setTag("startDownload");
            
            TextView label = downloadButton.findViewById(R.id.pdflist_item_more_button_label1);
            label.setText(R.string.pdfview_download);
            
            TextView label2 = downloadButton.findViewById(R.id.pdflist_item_more_button_label2);
            label2.setText(R.string.pdfview_pdf);
            
            downloadButton.setVisibility(View.VISIBLE);
            _numMoreButtons++;

            if(MainActivity.isTablet == false) {
                label.setTextSize(15);
            }
        }

        // A row with no available actions is recorded as not swiped, so rebinding closes its
        // swiper.
        PdfDocViews.views().setItemSwiped(_itemRowId, _viewId, _numMoreButtons > 0);

        return _numMoreButtons;
    }

    /**
     * Opens the more-buttons at once when neither swipe state is active; the flag is set before
     * the overlay moves, so a second call does nothing.
     */
    private void showMoreButtons() {

        // While the checkbox is shown the right state is set, so the more-buttons cannot open over
        // it.
        if(_swipedLeft || _swipedRight)
            return;

        _swipedLeft = true;

        CustomSwipeView overlayView = findViewById(R.id.view_item_overlay);
        if(overlayView != null && overlayView.opened() == false)
            overlayView.doSwipeLeftNow(this);
    }

    /**
     * Hides the strip, if it was ever inflated, while a row waits for its new document.
     */
    private void hideButtons() {

        LinearLayout buttonsLay = findViewById(R.id.pdflist_item_buttons);
        if(buttonsLay != null)
            buttonsLay.setVisibility(View.GONE);
    }

    /**
     * Resets the registry and both flags before looking at the overlay, so the state is cleared
     * even when the overlay is missing. Only an open overlay is closed and its strip hidden.
     */
    private void closeSwiper() {

        // Clearing the registry entry first keeps a later rebind from reopening this row.
        PdfDocViews.views().setItemSwiped(_itemRowId, _viewId, false);

        _swipedRight = false;
        _swipedLeft = false;

        CustomSwipeView overlayView = findViewById(R.id.view_item_overlay);
        if(overlayView == null) {
            return;
        }

        if(overlayView.opened()) {
            overlayView.close();
            enableMoreButtons(false);

            LinearLayout buttonsLay = findViewById(R.id.pdflist_item_buttons);
            if(buttonsLay != null)
                buttonsLay.setVisibility(View.GONE);
        }
    }

    /**
     * Cleans an abstract for display: whitespace runs and parentheses are replaced by single
     * spaces, then Java escapes, HTML entities and HTML markup are resolved in turn. Text shorter
     * than 10 characters is only trimmed. Each decoding stage that throws keeps the text from the
     * stage before.
     */
    public static String adjustAbstractText(String ret) {

        // ret must not be null.
        if(ret.length() < 10)
            return ret.trim();

        // Parentheses are delimiters, so "Results (n=5)\n\tshow" becomes the tokens Results, n=5
        // and show, joined as "Results n=5 show".
        StringTokenizer st = new StringTokenizer(ret, "()\t\r\n ");

        StringBuilder abstr = new StringBuilder();

        while (st.hasMoreTokens()) {

            String s = st.nextToken();
            s = s.replace("\n","");
            s = s.replace("\r","");
            s = s.replace("\t","");

            if(s.length() > 0) {

                abstr.append(s);
                abstr.append(' ');
            }
        }

        ret = abstr.toString();
        ret = ret.trim();

        // Java escape sequences are resolved after tokenizing, so a literal backslash-n in the
        // source becomes a real newline in the output.
        try {
            ret = StringEscapeUtils.unescapeJava(ret);
        }
        catch (Exception ignored) {
        }

        // If fromHtml throws, the HTML-unescaped text from the line before is kept.
        try {
            ret = StringEscapeUtils.unescapeHtml4(ret);
            ret = Helpers.fromHtml(ret).toString();
        } catch (Exception ignored) {

        }

        return ret;
    }

    /**
     * Closes the swiper, highlights this document's row in the registry and starts its download
     * for this view id.
     */
    private void startDownload() {

        PdfDocObject doc = _docptr.doc;
        if(doc == null) {
            return;
        }

        closeSwiper();

        // The registry is called with an empty view id; which rows that affects is decided by
        // PdfDocViews.
        PdfDocViews.views().highlightView(doc.rowId, "");
        doc.startDownload(_viewId, true);
    }

    /**
     * A tap on a row with open more-buttons closes them instead of opening the details; otherwise
     * the row is highlighted and the document shows its details for this view id.
     */
    public void showMoreData() {

        PdfDocObject doc = _docptr.doc;
        if (doc == null)
            return;

        // Only the left-swipe state is tested, so a tap while the checkbox is shown still opens
        // the details.
        if (_swipedLeft) {
            swipedRight();
            return;
        }

        PdfDocViews.views().highlightView(doc.rowId, "");
        doc.showMoreData(_viewId);
    }

    /**
     * Runs on the executor thread inside both background blocks. The change check derives its
     * collection from the object id, while the create and delete checks use the _collectionId that
     * reparent cached; an unbound row keeps its old flags.
     */
    private void reloadPermissions() {

        if(_itemObjectId == null)
            return;

        String collId = _collectionId;

        // Each check passes two operation names and the collection id to
        // PdfDocManager.isOperationAllowed2.
        _canChange = CollectionObject.canChange(SyncedObject.collId(_itemObjectId));        
        _canCreateItem = PdfDocManager.defaultManager().isOperationAllowed2("create_item","manage_item",collId, false);
        _canDeleteItem = PdfDocManager.defaultManager().isOperationAllowed2("delete_item","manage_item", collId, false);
    }

    /**
     * Shows the checkbox for multi-selection, styled as checked or empty from the current
     * selection. The swiper is closed and the right-swipe state set even when the row then returns
     * early because it is unbound or its collection cannot be changed.
     */
    public void showSelButtons(boolean fade) {

        // closeSwiper clears both flags, so the right flag must be set after it.
        closeSwiper();

        _swipedRight = true;
        _swipedLeft = false;

        if(_itemObjectId == null)
            return;

        if (!_canChange) {
             return;
        }

        RCButton selButton = findViewById(R.id.pdflist_item_mselect);

        selButton.setBackgroundColor(MainActivity.context().getResources().getColor(R.color.RENVIRA_COLOR_WHITE));

        selButton.setOnClickListener(this);

        // The icon follows the stored selection state, so a rebound row shows the right checkbox
        // for its new document.
        if(!MainActivity.multipleSel().isSelected(_viewId, _itemObjectId)) {
            RCStyle.styleButtonWithRCColor(selButton,"square_regular", RCColor.RENVIRA_COLOR_DARKGRAY, (int) MainActivity.context().getResources().getDimension(R.dimen.toolbar_item_inset));
        }
        else {
            RCStyle.styleButtonWithRCColor(selButton,"check_square_regular", RCColor.RENVIRA_COLOR_DARKGRAY, (int) MainActivity.context().getResources().getDimension(R.dimen.toolbar_item_inset));
        }

        // With fade, the button slides in from one width to the left over 200 ms; before the first
        // layout the width is 0 and no slide is visible.
        int w = selButton.getWidth();
        if(fade) {
            ObjectAnimator animation1 = ObjectAnimator.ofFloat(selButton, "translationX", -w, 0);
            animation1.setDuration(200);
            animation1.start();
        }

        selButton.setVisibility(View.VISIBLE);
    }

    /**
     * Clears both swipe flags and hides the checkbox, with a 200 ms slide when fade is true; a
     * button that is not visible is left as it is.
     */
    public void hideSelButtons(boolean fade) {
        
        _swipedRight = false;
        _swipedLeft = false;

        RCButton selButton = findViewById(R.id.pdflist_item_mselect);
        if(selButton == null) {
            return;
        }

        // INVISIBLE and GONE both count as hidden here, so neither animates.
        int visibility = selButton.getVisibility();
        if(visibility != View.VISIBLE) {
            return;
        }

        // After the 200 ms slide, the button is set to GONE unless it was shown again meanwhile,
        // and its translation is reset to 0.
        // That way the next showSelButtons starts from its resting position.
        if(fade) {
            int w = selButton.getWidth();
            ObjectAnimator animation1 = ObjectAnimator.ofFloat(selButton, "translationX", 0, -w);
            animation1.setDuration(200);
            animation1.start();
            _runHandler.postDelayed(() -> {
                if(!_swipedRight)
                    selButton.setVisibility(View.GONE);
                selButton.setTranslationX(0);

            }, 200);
        }
        else
            selButton.setVisibility(View.GONE);
    }

    /**
     * Toggles selection for this document. It does not change the selection store itself; it
     * updates the icon and broadcasts SelectionAdd or SelectionRem with the view id and document
     * id, and a receiver elsewhere applies the change.
     */
    private void selectDocument() {

        RCButton selButton = findViewById(R.id.pdflist_item_mselect);
        if(selButton == null) {
            return;
        }

        if(_itemObjectId == null) {
            return;
        }

        if (!_canChange) {
            return;
        }

        // Reads the current state, so each tap inverts whatever the store holds at that moment.
        if(!MainActivity.multipleSel().isSelected(_viewId, _itemObjectId)) {

            selButton.tintedWithRCColor(RCColor.RENVIRA_COLOR_DARKGRAY,"check_square_regular");

            // Sent through LocalBroadcastManager, so only receivers registered in this app process
            // get it.
            Intent addIntent = new Intent("SelectionAdd");
            addIntent.putExtra("viewid", _viewId);
            addIntent.putExtra("docid", _itemObjectId);
            LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(addIntent);
        }
        else {

            selButton.tintedWithRCColor(RCColor.RENVIRA_COLOR_DARKGRAY,"square_regular");
            
            Intent remIntent = new Intent("SelectionRem");
            remIntent.putExtra("viewid", _viewId);
            remIntent.putExtra("docid", _itemObjectId);
            LocalBroadcastManager.getInstance(MainActivity.main()).sendBroadcast(remIntent);
        }
    }

    /**
     * Forwards a left swipe to the overlay as code 1; web-only organization collection rows ignore
     * swipes.
     */
    public void swipedLeft() {

        if(_viewType == ViewTypeImpl.ViewType_WebOnlyOrgColl)
            return;

        CustomSwipeView overlayView = findViewById(R.id.view_item_overlay);
        overlayView.onSwipe(1);
    }

    /**
     * Forwards a right swipe as code 2. showMoreData uses this to close open more-buttons, and
     * unbound rows ignore it.
     */
    public void swipedRight() {

        if(_viewType == ViewTypeImpl.ViewType_WebOnlyOrgColl || _itemObjectId == null)
            return;

        CustomSwipeView overlayView = findViewById(R.id.view_item_overlay);
        overlayView.onSwipe(2);
    }

    /**
     * Callbacks that hand this row to the overlay's swipe handlers, skipped for web-only
     * organization collections and unbound rows.
     */
    public void onSwipedRight() {

        if(_viewType == ViewTypeImpl.ViewType_WebOnlyOrgColl || _itemObjectId == null)
            return;

        CustomSwipeView overlayView = findViewById(R.id.view_item_overlay);
        if(overlayView != null) {
            overlayView.doSwipeRight(this);
        }
    }

    public void onSwipedLeft() {

        if(_viewType == ViewTypeImpl.ViewType_WebOnlyOrgColl || _itemObjectId == null)
            return;

        CustomSwipeView overlayView = findViewById(R.id.view_item_overlay);
        if(overlayView != null)
            overlayView.doSwipeLeft(this);
    }

    /**
     * Returning true marks every hover event as handled by this row, so no hover event is passed
     * on to a parent.
     */
    @Override
    public boolean onHoverEvent(MotionEvent event) {

        return true;
    }

    @Override
    public void onHoverChanged(boolean hovered) {
    }

    /**
     * Resolves entities and drops markup through Html.fromHtml. null and one-character input are
     * returned unchanged, and any exception gives "".
     */
    public static String decodingXMLEntities(String text) {

        if(text == null || text.length() < 2)
            return text;

        // Uses the single-argument Html.fromHtml, which is deprecated from API 24 but still
        // available.
        try {
            return Html.fromHtml(text).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sets the more-cell button text from a string resource when this row has that button.
     */
    public void setTitleForMore(int titleRes) {

        Button button = findViewById(R.id.pdflist_item_more);
        if(button != null) {
            button.setText(titleRes);
        }
    }

    /**
     * Cancels the futures of earlier work with interruption, then removes any UI block still
     * waiting on the handler, so work for a previous document cannot draw over the new one.
     * Exceptions are swallowed so that finalize and the queue methods always finish.
     */
    private void reset() {

        try {

            // cancel(true) interrupts a running task, but a block already past its last step may
            // still have posted; the removal below covers that case.
            if (_reparentTask != null) {

                _reparentTask.cancel(true);
                _reparentTask = null;
            }

            if (_refreshTask != null) {

                _refreshTask.cancel(true);
                _refreshTask = null;
            }

            if (_createTask != null) {

                _createTask.cancel(true);
                _createTask = null;
            }

            // The flags are cleared by the UI blocks when they run, so a block that has already
            // run is not removed again.
            if (_refreshBlockStarted) {
                _runHandler.removeCallbacks(_refreshUIBlock);
            }

            if (_reparentBlockStarted) {
                _runHandler.removeCallbacks(_reparentUIBlock);
            }
        }
        catch(Exception ignored) {
        }
    }

    /**
     * Starts rebinding this row to the document at rowId on the caller's executor. Controls are
     * dimmed to 30% and the more-buttons hidden while the row is loading, and _reparentUIBlock
     * restores them.
     */
    public void queueReparentView(int viewType, Integer rowId, ExecutorService reparentThread) {

        reset();

        // Stored in a field because _reparentBlock runs later, on the executor thread, and reads
        // it there.
        _pendingItemRowId = rowId;

        // Dimming happens on the calling thread before the task is submitted, so the stale content
        // is visibly out of date at once.
        showControls(false);
        hideButtons();

        // Kept so that a later reset or queue call can cancel this task.
        _reparentTask = reparentThread.submit(_reparentBlock);
    }

    /**
     * Reloads permissions and cached strings for the document already bound, then redraws on the
     * main thread, without changing the document or dimming the controls.
     */
    public void queueRefreshView(ExecutorService reparentThread) {

        reset();
        _refreshTask = reparentThread.submit(_refreshBlock);
    }

    /**
     * Left swipes are blocked only while the more-buttons are open and the checkbox is not shown:
     * left true and right false gives false.
     */
    public boolean canSwipeLeft() {

        return _swipedRight || !_swipedLeft;
    }

    /**
     * Right swipes are blocked only while the checkbox is shown and the more-buttons are closed:
     * right true and left false gives false.
     */
    public boolean canSwipeRight() {

        return _swipedLeft || !_swipedRight;
    }

    /**
     * Alpha 0.3 while loading and 1.0 when a UI block redraws; more cells dim their container,
     * document rows dim the swipe overlay.
     */
    private void showControls(boolean show) {

        if(isMoreCell)
            findViewById(R.id.pdflist_item_more_cont).setAlpha(show ? 1.0f : 0.3f);
        else {
            ((CustomSwipeView) findViewById(R.id.view_item_overlay)).setAlpha(show ? 1.0f : 0.3f);
        }
    }

    /**
     * Draws the texts precacheData cached last; before the first one (highlight() of a row whose
     * reparent is still on the executor) the author and year lines are blank. It picks one of four
     * modes for the action button, and onClick reads those modes back through the two
     * _buttonOperation flags.
     */
    private void refresh() {

        // An unbound row, or one whose pointer has no document, is left as it was drawn before.
        PdfDocObject doc = _docptr == null ? null : _docptr.doc;
        if(doc == null) {
            return;
        }

        CustomSwipeView overlayView = findViewById(R.id.view_item_overlay);
        overlayView.setIds(_viewId, _itemObjectId);

        RCButton actionButton = overlayView.findViewById(R.id.pdflist_item_action);
        RCButton actionButton2 = overlayView.findViewById(R.id.pdflist_item_favorite);
        RCButton colorButton = overlayView.findViewById(R.id.pdflist_item_color);

        TextView titleLabel = overlayView.findViewById(R.id.pdflist_item_title);
        TextView authorLabel = overlayView.findViewById(R.id.pdflist_item_authors);
        TextView yearpubLabel = overlayView.findViewById(R.id.pdflist_item_yearpub);
        ImageView starsImageView = overlayView.findViewById(R.id.pdflist_item_stars);

        // The overlay is cleared and its progress reset before a state is chosen, so nothing from
        // the previous document stays drawn.
        overlayView.clear();
        overlayView.setProgressValue(0);

        // The action button's four modes follow the display status, in this order: in progress,
        // file ready, file available on a collection item, and none.
        int statusAdj = doc.displayStatus();

        actionButton.setOnClickListener(this);

        // 2 and 1 are the downloading display states
        if(statusAdj == PdfDocObject.PdfDisplayStatusInProgress || statusAdj == PdfDocObject.PdfDisplayStatusActive) {

            // The animation is started only when it is not already running, so repeated refreshes
            // during a download do not restart it.
            if(overlayView.isAnimating() == false) {
                overlayView.setProgressValue(0);
                overlayView.startAnimate();
            }

            actionButton.setVisibility(View.VISIBLE);
            RCStyle.styleButtonWithRCColor(actionButton,"close_regular",_highlighted ? RCColor.RENVIRA_COLOR_PLAIN_WHITE : RCColor.RENVIRA_COLOR_GRAY, _itemInset);
            _buttonOperationDownCancel = true;
            _buttonOperationDownStart = false;
        } else
            if(doc.isMainFileReady()) {

                // Ready file: a paperclip icon with the 1.25 inset, and a tap opens the details
                // because both flags are false.
                if(overlayView.isAnimating()) 
                    overlayView.stopAnimate();

                actionButton.setVisibility(View.VISIBLE);
                RCStyle.styleButtonWithRCColor(actionButton,"paperclip_regular",_highlighted ? RCColor.RENVIRA_COLOR_PLAIN_WHITE : RCColor.RENVIRA_COLOR_REVERSED_LIGHTGRAY, _itemInset3);
                overlayView.setProgressValue(0);
                _buttonOperationDownCancel = false;
                _buttonOperationDownStart = false;
            } else
                if((doc.docTag() & PdfDocObject.PdfDocTagHasFiles) > 0 && doc.isCollectionItem()) {

                // Files exist but are not local: a download icon at half of the 1.75 inset, for
                // example 14 / 2 = 7, and a tap starts the download.
                if(overlayView.isAnimating()) 
                    overlayView.stopAnimate();
                
                overlayView.setProgressValue(0);
                actionButton.setVisibility(View.VISIBLE);
                _buttonOperationDownCancel = false;
                _buttonOperationDownStart = true;
                RCStyle.styleButtonWithRCColor(actionButton,"download_solid",_highlighted ? RCColor.RENVIRA_COLOR_PLAIN_WHITE : RCColor.RENVIRA_COLOR_REVERSED_LIGHTGRAY, _itemInset2 / 2);
            }
            else {
                // No file and no download: the button is INVISIBLE, so it keeps its space in the
                // layout.
                if(overlayView.isAnimating()) 
                    overlayView.stopAnimate();
                
                overlayView.setProgressValue(0);
                _buttonOperationDownCancel = false;
                _buttonOperationDownStart = false;
                actionButton.setVisibility(View.INVISIBLE);
            }

        // The second button and the color button are reset before the document type decides which
        // of them to show.
        colorButton.setVisibility(View.INVISIBLE);
        actionButton2.setVisibility(View.INVISIBLE);

        colorButton.setOnClickListener(null);
        actionButton2.setOnClickListener(null);

        // Recommendation and search items show a magnifier until they have been accessed; no color
        // dot is shown for them.
        if(doc.isRecommItem() || doc.isSearchItem()) {
          
            if(doc.isAccessed() == false) {
                actionButton2.setVisibility(View.VISIBLE);
                RCStyle.styleButtonWithRCColor(actionButton2,"search_plus_regular", _highlighted ? RCColor.RENVIRA_COLOR_PLAIN_WHITE : RCColor.RENVIRA_COLOR_GRAY, _itemInset);
            }
            else {
                actionButton2.setVisibility(View.INVISIBLE);
            }
        } else {

            // Library items show a flag when marked favorite; in recommendation and search list
            // views, other items show a library icon.
            if(doc.isFavorite() == true) {
            
                actionButton2.setVisibility(View.VISIBLE);
                if(_highlighted)
                    RCStyle.styleButtonWithPlainRCColor(actionButton2,"flagged_solid", RCColor.RENVIRA_COLOR_WHITE, _itemInset);
                else
                    RCStyle.styleButtonWithRCColor(actionButton2,"flagged_solid", RCColor.RENVIRA_COLOR_GRAY, _itemInset);
            }
            else {

                if(_viewType == ViewTypeImpl.ViewType_Recomendations || _viewType == ViewTypeImpl.ViewType_SearchProviderList) {
                    actionButton2.setVisibility(View.VISIBLE);
                    if(_highlighted)
                        RCStyle.styleButtonWithPlainRCColor(actionButton2,"library_solid", RCColor.RENVIRA_COLOR_WHITE, _itemInset);
                    else
                        RCStyle.styleButtonWithRCColor(actionButton2,"library_solid", RCColor.RENVIRA_COLOR_GRAY, _itemInset);
                }
                else
                    actionButton2.setVisibility(View.INVISIBLE);
            }

            // A color dot is shown when the document has a non-empty hex color string.
            if(_color != null && _color.length() > 0) {
                colorButton.setVisibility(View.VISIBLE);
                RCStyle.styleButtonWithColor(colorButton,"circle_solid",RCColor.colorFromHex(_color), _itemInset);
            }
            else
                colorButton.setVisibility(View.INVISIBLE);
        }

        // The sync-error icon takes over the color button, whatever was set above.
        if((doc.docTag() & PdfDocObject.PdfDocTagSyncError) > 0) {
            colorButton.setVisibility(View.VISIBLE);
            RCStyle.styleButtonWithRCColor(colorButton,"iconnew_inerror", _highlighted ? RCColor.RENVIRA_COLOR_PLAIN_WHITE : RCColor.RENVIRA_COLOR_GRAY, _itemInset);
        }

        if(_textTitle == null || _textTitle.length() == 0) {
            titleLabel.setText("");
            titleLabel.setVisibility(View.VISIBLE);
        }
        else {

            titleLabel.setText(_textTitle.trim());

            // Unread titles use black and read ones dark gray; highlighted rows use white either
            // way.
            if(!doc.isReaded())
                titleLabel.setTextColor(RCColor.colorFor(_highlighted ? RCColor.RENVIRA_COLOR_PLAIN_WHITE : RCColor.RENVIRA_COLOR_BLACK));
            else
                titleLabel.setTextColor(RCColor.colorFor(_highlighted ? RCColor.RENVIRA_COLOR_PLAIN_WHITE : RCColor.RENVIRA_COLOR_DARKGRAY));
        }

        // The author and year labels are GONE when empty, so the remaining lines close up.
        if(_textAuthors.length() > 0) {

            authorLabel.setText(_textAuthors);
            authorLabel.setTextColor(RCColor.colorFor(_highlighted ? RCColor.RENVIRA_COLOR_PLAIN_WHITE : RCColor.RENVIRA_COLOR_PLAIN_RCPLIGHT));
            authorLabel.setVisibility(View.VISIBLE);
        }
        else {

            authorLabel.setText("");
            authorLabel.setVisibility(View.GONE);
        }

        if(_textYearPub.length() > 0) {

            yearpubLabel.setText(_textYearPub);
            yearpubLabel.setTextColor(RCColor.colorFor(_highlighted ? RCColor.RENVIRA_COLOR_PLAIN_WHITE : RCColor.RENVIRA_COLOR_GRAY));
            yearpubLabel.setVisibility(View.VISIBLE);
        }
        else {

            yearpubLabel.setText("");
            yearpubLabel.setVisibility(View.GONE);
        }

        if(starsImageView != null) {

            // Ratings 1 to 5 map to their icons; any other positive value keeps rating_0, and 0 or
            // less hides the stars.
            if(_rating > 0) {

                int color = RCColor.RENVIRA_COLOR_DARKGRAY;

                if(_highlighted)
                    color = RCColor.RENVIRA_COLOR_PLAIN_WHITE;

                String icon = "rating_0";

                switch (_rating) {
                case 5:
                    icon = "rating_5";
                    break;
                case 4:
                    icon = "rating_4";
                    break;
                case 3:
                    icon = "rating_3";
                    break;
                case 2:
                    icon = "rating_2";
                    break;
                case 1:
                    icon = "rating_1";
                    break;
                }

                starsImageView.setVisibility(View.VISIBLE);
                RCStyle.styleImageViewWithRCColor(starsImageView, icon, color, _itemInset / 2);

            }
            else {
                starsImageView.setVisibility(View.INVISIBLE);
            }
        }

        // Background, checkbox and deleted state come last and reflect the flags in effect at the
        // end of this pass.
        setBackgroundColors();
        updateSelButtons();
        updateDeleted(doc);

        // This runs after updateDeleted, so it overrides that method's setEnabled(true) for
        // web-only organization collections.
        if(_viewType == ViewTypeImpl.ViewType_WebOnlyOrgColl) {
            setEnabled(false);
            actionButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the executor thread inside both background blocks and, through recreate, on the
     * caller's thread. It reads the document's fields into the text, rating and color fields that
     * refresh later draws. An unbound row keeps its earlier values.
     */
    private void precacheData() {

        if (_docptr == null || _itemObjectId == null)
            return;

        PdfDocObject doc = _docptr.doc;
        if (doc == null) {
            return;
        }

        // The title is URI-decoded; if decoding gives null, the raw display title is used.
        String sTmp = Uri.decode(doc.getDisplayTitle());
        if(sTmp == null)
            sTmp = doc.getDisplayTitle();

        _textTitle = sTmp;

        // PRECACHE AUTHORS
        RCJSONArray authors = doc.getObjectValueArray("authors");
        String sAuthors = "";

        if (authors != null && authors.length() > 0) {

            boolean short_name = false;
            // ets is true, so the line shows only the first author's surname, with "et al" when
            // there are more, cut at 256 characters.
            sAuthors = adjustFirstAuthorText(authors, short_name, 256,true);
        }

        sAuthors = sAuthors.trim();

        _textAuthors = sAuthors;

        // PRECACHE ARTICLE AND YEAR LABEL
        String article_string = "";
        String text = articleString(doc, true);
        if (text != null && text.length() > 0) {

            article_string += text;
        }

        // A year of "0" is treated as missing, so the label shows only the journal name.
        String year = doc.getObjectValueAsStr("year") == null ? "" : doc.getObjectValueAsStr("year");
        if(year.equals("0")) {
            year = "";
        }

        // The year follows the article name after one space; with no article name, the final trim
        // leaves only the year.
        String articleYear = article_string;

        if (year.length() > 0) {

            articleYear += " " + year;
        }

        articleYear = articleYear.trim();
        _textYearPub = articleYear;

        // A missing rating becomes 0, which hides the stars in refresh.
        Integer sTmpNum = doc.getObjectValueInt("rating");
        _rating = sTmpNum != null ? sTmpNum : 0;

        _color = doc.getObjectValue("color");
    }

    /**
     * Main-thread half of a refresh. The started flag is cleared first, so a reset from here on
     * does not try to remove a block that has already run. Errors go to sentryError.
     */
    private final Runnable _refreshUIBlock = new Runnable() {
        
        @Override	
        public void run() {

            try {

                _refreshBlockStarted = false;
                showControls(true);
                refresh();

            } catch (Exception ex) {

                MainActivity.sentryError(ex);
            }
        }};

    /**
     * Executor half of a refresh. The started flag is set before posting, so a reset racing with
     * the post still removes the UI block.
     */
    private final Runnable _refreshBlock = () -> {

        try {

            reloadPermissions();
            precacheData();

            // Set before post, not after, because the main thread could otherwise run the block
            // before the flag is set.
            _refreshBlockStarted = true;
            _runHandler.post(_refreshUIBlock);
        }
        catch(Exception ex) {
            MainActivity.sentryError(ex);
        }
    };

    /**
     * Main-thread half of a rebind. It restores the swipe state recorded for this row and view,
     * then undims and redraws. Errors go to sentryError.
     */
    private final Runnable _reparentUIBlock = new Runnable() {

        @Override
        public void run() {

            try {

                _reparentBlockStarted = false;

                // A row that was left swiped open before being recycled opens again with its
                // more-buttons; any other row is closed.
                if(PdfDocViews.views().itemSwiped(_itemRowId, _viewId))
                    showMoreButtons();
                else
                    closeSwiper();

                showControls(true);
                refresh();

            } catch (Exception ex) {

                MainActivity.sentryError(ex);
            }
        }};

    /**
     * Executor half of a rebind. It resolves the document for the pending row in this view's
     * collection, binds it without fast mode, then loads permissions and display strings before
     * posting the UI block.
     */
    private final Runnable _reparentBlock = () -> {

        try {

            PdfDocManager.PdfDocPtr docptr;

            // Ids are cleared first, so clicks and selection during loading see an unbound row and
            // return early.
            _itemRowId = null;
            _itemObjectId = null;

            String collId = ViewTypeImpl.getCollId(_viewId);
            // The collection id comes from the view id, and the lookup is left to
            // PdfDocViews.getDocumentObject.
            docptr = PdfDocViews.getDocumentObject(_pendingItemRowId, _viewType, collId);
            reparent(docptr, false);

            reloadPermissions();
            precacheData();

            // The finished task's future is dropped, so a later reset does not try to cancel it.
            _reparentTask = null;
            _reparentBlockStarted = true;
            _runHandler.post(_reparentUIBlock);

        } catch (Exception ex) {

            MainActivity.sentryError(ex);
        }
    };    
}
