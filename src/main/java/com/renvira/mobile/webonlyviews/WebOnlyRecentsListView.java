/*
 * Lists recently read documents fetched from the server in pages, sorted by recent reading and
 * narrowed by the search field. fetchListValues runs on the thread started by requestFromServices,
 * blocks on a CollectionItemsRequest carrying the current scrollId, and hands the returned items
 * to processItems, with failures going to handleErrorForReq. The other members set up the search
 * field, the single sync action and the empty-list messages, while reloadViewWhere limits a local
 * query to documents read in the last month.
 */
package com.renvira.mobile.webonlyviews;

import android.net.Uri;
import android.view.View;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.protocol.CollectionItemsRequest;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.sqldb2.SQLBuilder;
import com.renvira.mobile.sqldb2.SQLDB;

import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

public class WebOnlyRecentsListView extends WebOnlyPdfListView {

    protected void loadComponents(View view) {
        // Prefetch, sort mode and title are set before super.loadComponents runs.
        _listedItemsPrefetch = null;
        _sortMode = PdfDocObject.SortModeByRecRead;
        _title = MainActivity.main().getString(R.string.menu_recread);

        super.loadComponents(view);

        // Assigned after super.loadComponents, so any value set there is replaced.
        useFTS = false;

        final CustomEditText customedit = (CustomEditText)view.findViewById(R.id.pdflist_edittext_edit);
        // The watcher added here is removed again in releaseView by passing null.
        customedit.addCustomTextWatcher(_editWatcher);
        customedit.setHint((MainActivity.isTablet ? R.string.search_articles_rec : R.string.search_articles));

        view.findViewById(R.id.pdflist_filterdate).setVisibility(View.GONE);

        view.findViewById(R.id.pdflist_status);

        final CustomSyncIndicatorView indic = (CustomSyncIndicatorView)view.findViewById(R.id.pdflist_tools);
        if(null != indic) {
            indic.styleWith("sync_regular", "sync_regular", true);
        }

    }

    protected void releaseView() {
        // Without a view the method returns before super.releaseView runs.
        if(getView() == null) {
            return;
        }

        final CustomEditText customedit = (CustomEditText)getView().findViewById(R.id.pdflist_edittext_edit);
        customedit.addCustomTextWatcher(null);

        super.releaseView();
    }


    protected void reloadViewWhere(SQLBuilder sb) {
        // The cutoff is one calendar month back from now; Calendar clamps the day, so from March
        // 31 it becomes the last day of February.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        final String datesStr = Helpers.stringFromDate(cal.getTime());
        final String column = SQLDB.items().map("last_read");
        sb.andWhere(new Vector<Object>() {{
            add(column);
            add(">=");
            add(datesStr);
        }});

    }

    protected void styleToolsButton(View view) {
        final CustomSyncIndicatorView indic = (CustomSyncIndicatorView)view.findViewById(R.id.pdflist_tools);
        if(null != indic) {
            indic.styleWith("sync_regular", "sync_regular", true);
            indic.setOnClickListener(this);
        }
    }

    protected void updateActions(View view) {
        final Vector<String[]> actions = new Vector<String[]>();

        // The only action links the sync button to the startSync: action name.
        actions.add(new String[] {"", "startSync:", "sync_regular", "sync_regular", "YES"});

        configureToolsWithActions(actions, view);
    }

    protected String statusText() {
        final View view = getView();
        if(view == null) {
            return "";
        }

        final CustomEditText myEdit = (CustomEditText)view.findViewById(R.id.pdflist_edittext_edit);
        if(myEdit == null) {
            return "";
        }

        final String emptyText = myEdit.getText().toString();

        final MainActivity activity = MainActivity.main();
        // While a fetch runs this returns null rather than an empty string.
        if(_listUpdateDone) {
            // With search text the listed-articles strings are used, otherwise the
            // articles-in-library ones; in both cases only a count of exactly 1 takes the singular
            // form.
            if(emptyText.length() > 0) {
                if(listedCountVisual() <= 1 && listedCountVisual() != 0) {
                    return String.format(Locale.ENGLISH, activity.getString(R.string.sync_listedart_sing), Integer.valueOf(listedCountVisual()));
                }
                return String.format(Locale.ENGLISH, activity.getString(R.string.sync_listedart_plur), Integer.valueOf(listedCountVisual()));
            }

            if(listedCountVisual() == 1) {
                return String.format(Locale.ENGLISH, activity.getString(R.string.sync_articlesinlib_sin), Integer.valueOf(listedCountVisual()));
            }

            return String.format(Locale.ENGLISH, activity.getString(R.string.sync_articlesinlib), Integer.valueOf(listedCountVisual()));
        }
        return null;
    }

    protected void updateViewStatusLabel(boolean animate) {
        if(getView() == null) {
            return;
        }
        super.updateViewStatusLabel(animate);
        // For _viewStatus 0 or 2 the superclass label stays and no empty-list message is set.
        if(_viewStatus == 0 || _viewStatus == 2) {
            return;
        }

        if(updateViewStatusLabelForColl(animate) == false) {
            if (listedCountVisual() == 0) {
                // The recents-specific empty message appears only with filter mode 0 and no search
                // text; any filter or search shows the general one.
                if(_filterMode == 0 && _currentSearchString.length() <= 0) {
                    setMessageVisible(true, R.string.list_messsage_noarts_recents, true, 0);
                } else {
                    setMessageVisible(true, R.string.list_messsage_noarts, true, 0);
                }
            } else {
                setMessageVisible(false, "", true, 0);
            }
        }
    }

    protected void fetchListValues() {
        // With no search string nothing is requested, and finishUpdate still publishes whatever
        // _loadedItems holds.
        if(_currentSearchString == null) {
            return;
        }

        // The search text is URL-encoded before it goes into the request.
        String searchStr = Uri.encode(_currentSearchString);

        final CollectionItemsRequest itemsList = CollectionItemsRequest.requestForItems(null, _collectionId, searchStr, _sortMode, _sortAscending, false, true, fetchSize, scrollId);

        // startBlocked waits for the response, which is why this runs on the fetch thread and not
        // on the UI thread.
        if(itemsList.startBlocked() == DataRequest.RequestStatusOk) {
            // The returned scrollId is kept so the next request continues after this page.
            scrollId = itemsList.scrollId;
            RCJSONObject result = itemsList.responseJSONObject(true);

            // A response without a total counts as 0, which turns paging off in finishUpdate.
            itemsTotal = result.has("total") ? result.numberForKey("total").intValue() : 0;
            RCJSONArray items = result.arrayForKey("items");

            processItems(items);
        } else {
            handleErrorForReq(itemsList);
        }
    }

}
