/*
 * Lists the user's starred items on top of WebOnlyPdfListView. Local queries are narrowed by an
 * extra SQL condition, while remote pages come from a blocking CollectionItemsRequest that carries
 * a scroll id from call to call. The toolbar holds only a sync action. The status area shows a
 * count of favorites, or one of two empty-list messages depending on whether a filter or search is
 * active.
 */
package com.renvira.mobile.webonlyviews;

import android.net.Uri;
import android.view.View;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.protocol.CollectionItemsRequest;
import com.renvira.mobile.protocol.DataRequest;
import com.renvira.mobile.sqldb2.SQLBuilder;
import com.renvira.mobile.sqldb2.SQLDB;

import java.util.Locale;
import java.util.Vector;

public class WebOnlyFavoritesListView extends WebOnlyPdfListView {

    private String _shareCollId;

    @Override
    protected void loadComponents(View view) {
        MainActivity context = MainActivity.main();
        _title = context.getString(R.string.menu_favorit);

        super.loadComponents(view);

        CustomEditText edittext = view.findViewById(R.id.pdflist_edittext_edit);
        edittext.addCustomTextWatcher(_editWatcher);
        if (edittext != null)
            edittext.setHint(MainActivity.isTablet ? R.string.search_articles_fav : R.string.search_articles);

        view.findViewById(R.id.pdflist_status);
    }

    @Override
    public void reloadViewWhere(SQLBuilder sql) {

        // The column name is resolved through the items mapping rather than written literally. The
        // vector is a column, operator, value triple that is added as an AND condition, here star
        // = 1.
        final String column = SQLDB.items().map("star");

        sql.andWhere(new Vector<Object>() {
        {
            add(column);
            add("=");
            add(1);
        }});
    }

    @Override
    protected void styleToolsButton(View view) {
        CustomSyncIndicatorView sync = view.findViewById(R.id.pdflist_tools);
        if (sync != null) {
            sync.styleWith("sync_regular", "sync_regular", true);
            sync.setOnClickListener(this);
        }
    }

    @Override
    protected void updateActions(View view) {

        Vector<String[]> actions = new Vector<>();
        // The entries are an empty first field, the selector "startSync:", two icon names and a
        // "YES" flag. With this single entry the tools area offers only sync.
        actions.add(new String[]{"", "startSync:", "sync_regular", "sync_regular", "YES"});
        configureToolsWithActions(actions, view);
    }

    /* status text label */

    @Override
    protected String statusText() {
        MainActivity context = MainActivity.main();
        // The localized template is filled with the visible listed count. Locale.ENGLISH keeps the
        // number formatting independent of the device locale.
        return String.format(Locale.ENGLISH, context.getString(R.string.sync_favinlib), listedCountVisual());
    }

    @Override
    protected void updateViewStatusLabel(boolean scrolling) {
        if (getView() == null)
            return;

        super.updateViewStatusLabel(scrolling);
        // For status values 0 and 2, the label is left exactly as the base class set it.
        if ((_viewStatus == 0) || (_viewStatus == 2))
            return;
        // A true result means the collection-specific handling has already set the label, so
        // nothing more is done here.
        if (updateViewStatusLabelForColl(scrolling))
            return;

        if (listedCountVisual() == 0) {
            // An empty list with no filter and no search text means there are no favorites at all.
            // An empty result from a filter or search gets the generic message instead.
            boolean noFavs = (_filterMode == 0) && (_currentSearchString.length() <= 0);
            if (noFavs)
                setMessageVisible(true, R.string.list_messsage_noarts_favorites, true, 0);
            else
                setMessageVisible(true, R.string.list_messsage_noarts, true, 0);
        }
        else
            setMessageVisible(false, "", true, 0);
    }

    @Override
    protected void fetchListValues() {

        if (_currentSearchString == null)
            return;

        boolean trashed = true;
        boolean deleted = false;

        // The search text is URI-encoded before it is placed in the request. An empty string still
        // triggers a fetch; only null skips it.
        String searchString = Uri.encode(_currentSearchString);

        CollectionItemsRequest req = CollectionItemsRequest.requestForItems(null, _collectionId, searchString, _sortMode, _sortAscending, trashed, deleted, fetchSize, scrollId);

        int result = req.startBlocked();
        if (result == DataRequest.RequestStatusOk) {
            // Storing the returned scroll id makes the next fetchListValues call continue after
            // this page.
            scrollId = req.scrollId;

            RCJSONObject response = req.responseJSONObject(true);
            // A response without "total" counts as 0 items in total.
            itemsTotal = (response.has("total") ? response.numberForKey("total").intValue() : 0);

            processItems(response.arrayForKey("items"));
        }
        else
            handleErrorForReq(req);
    }
}
