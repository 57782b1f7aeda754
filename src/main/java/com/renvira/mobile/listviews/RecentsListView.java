/*
 * Shows locally stored documents last read within the past month, sorted by read recency, on top
 * of the PdfListView machinery. loadComponents sets the sort, title and search field,
 * reloadViewWhere narrows the query to the date window, and updateViewStatusLabel picks the
 * message for an empty list.
 */
package com.renvira.mobile.listviews;

import android.view.View;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.customcontrols.CustomEditText;
import com.renvira.mobile.customcontrols.CustomSyncIndicatorView;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.sqldb2.SQLBuilder;
import com.renvira.mobile.sqldb2.SQLDB;

import java.util.Calendar;
import java.util.Vector;

public class RecentsListView extends PdfListView {
    @Override
    protected void loadComponents(View view) {
        // Sort mode and title are set before super.loadComponents so they are in place when it
        // runs; full-text search is turned off after it.
        _listedItemsPrefetch  = null;

        _sortMode = PdfDocObject.SortModeByRecRead;
        _title = MainActivity.main().getString(R.string.menu_recread);

        super.loadComponents(view);

        useFTS = false;

        ((CustomEditText)view.findViewById(R.id.pdflist_edittext_edit)).addCustomTextWatcher(_editWatcher);
        ((CustomEditText)view.findViewById(R.id.pdflist_edittext_edit)).setHint(MainActivity.isTablet ? R.string.search_articles_rec : R.string.search_articles);

        view.findViewById(R.id.pdflist_filterdate).setVisibility(View.GONE);

        view.findViewById(R.id.pdflist_status);
    }

    @Override
    protected void releaseView() {
        // Passing null detaches the text watcher before the parent releases the view.
        if (this.getView() == null) {
            return;
        }

        ((CustomEditText)this.getView().findViewById(R.id.pdflist_edittext_edit)).addCustomTextWatcher(null);
        super.releaseView();
    }

    @Override
    protected void reloadViewWhere(SQLBuilder sql) {
        // Keeps rows whose last_read is on or after one month ago. Calendar clamps the day, so on
        // 31 March the cutoff is the last day of February.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        final String datesStr = Helpers.stringFromDate(cal.getTime());
        final String column = SQLDB.items().map("last_read");
        sql.andWhere(new Vector<Object>() {{
            add(column);
            add(">=");
            add(datesStr);
        }});
    }

    @Override
    protected void styleToolsButton(View view) {
        CustomSyncIndicatorView indicator = (CustomSyncIndicatorView)view.findViewById(R.id.pdflist_tools);
        if (indicator != null) {
            indicator.styleWith("sync_regular", "sync_regular", true);
            indicator.setOnClickListener(this);
        }
    }

    @Override
    protected void updateActions(View view) {
        Vector<String[]> actions = new Vector<>();
        // A single sync action, using the sync_regular icon for both states.
        actions.add(new String[] { "", "startSync:", "sync_regular", "sync_regular", "YES"});
        configureToolsWithActions(actions, view);
    }

    @Override
    protected void updateViewStatusLabel(boolean animated) {
        if (this.getView() == null) {
            return;
        }

        super.updateViewStatusLabel(animated);

        // Statuses 0 and 2 keep what super set, and a collection label takes precedence. An empty
        // list shows the recents message only with no filter and no search text, otherwise the
        // generic no-articles message.
        if (_viewStatus == 0 || _viewStatus == 2) {
            return;
        }
        if (updateViewStatusLabelForColl(animated)) {
            return;
        }
        if (this.listedCount() == 0) {
            if (_filterMode == 0 && _currentSearchString.length() <= 0) {
                setMessageVisible(true, R.string.list_messsage_noarts_recents, true, 0);
            } else {
                setMessageVisible(true, R.string.list_messsage_noarts, true, 0);
            }
        } else {
            setMessageVisible(false, "", true, 0);
        }
    }
}
