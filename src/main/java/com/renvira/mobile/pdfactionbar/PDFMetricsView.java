/*
 * Shows research metrics for the open PDF document as a list inside an action-bar panel. show()
 * inflates the panel and attaches a GridItemAdapter to its list. On first show it starts
 * loadMetricsData, which runs four metadata requests one after another on a background thread and
 * then refreshes the list on the UI thread. The adapter builds every row from the shared _meta*
 * fields and _currentMode. Root mode shows summary rows; citations mode shows a header, the loaded
 * citation results and a "more" row that fetches further pages through the stored scroll id.
 * _isHidden is checked between steps so that loading stops once the panel is hidden.
 */
package com.renvira.mobile.pdfactionbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.MetadataManager;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;

import java.util.HashMap;
import java.util.Locale;

/**
 * Panel whose list content depends on _currentMode; the touched* handlers switch modes or open web
 * pages, then redraw through reloadList.
 */
public class PDFMetricsView extends PDFActionBaseView implements View.OnClickListener
{

    /**
     * Values for _currentMode, which getCount and getView read to decide which rows exist and how
     * each position is built.
     */
    private static final int MODE_ROOT = 0;
    private static final int MODE_CITATIONS = 1;
    private static final int MODE_RECCITATIONS = 2;


    /**
     * Reference to the document pointer, whose doc field is read both by getView and by the loader
     * threads when they send requests.
     */
    private PdfDocManager.PdfDocPtr _docPtr;
    private int _currentMode;

    /**
     * Starts in root mode, so the first show lists the summary rows rather than the citation list.
     */
    public PDFMetricsView(PdfDocManager.PdfDocPtr docPtr, String actionBarMode)
    {
        super(docPtr, actionBarMode);
        _docPtr = docPtr;
        _currentMode = MODE_ROOT;
    }

    /**
     * Builds each row on request from the enclosing view's fields and holds no state of its own,
     * so calling notifyDataSetChanged after any field or mode change is enough to redraw.
     */
    public class GridItemAdapter extends BaseAdapter
    {
        /**
         * The context argument is not stored; rows are inflated through MainActivity.main()
         * instead.
         */
        public GridItemAdapter(Context context)
        {
        }

        @Override
        protected void finalize() throws Throwable
        {
            super.finalize();
        }

        /**
         * Root mode always reports four rows, even where some render empty. Otherwise it counts
         * one header, one row per "results" entry and one trailing "more" row when
         * _hasMoreCitations is set. For example, 10 results with more pending gives 1 + 10 + 1 =
         * 12 rows. With no metrics or no results array it reports zero.
         */
        @Override
        public int getCount()
        {
            if (_currentMode == MODE_ROOT)
                return 4;
            if (_metaMetrics == null)
                return 0;
            RCJSONArray res = _metaMetrics.arrayForKey("results");
            return res != null ? res.length() + (_hasMoreCitations ? 2 : 1) : 0;
        };

        @Override
        public Object getItem(int position)
        {
            // Rows are built straight from fields, so no backing item object is exposed.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is simply the position, so ids change whenever the mode changes.
            return position;
        }

        /**
         * In root mode, positions 0 to 3 map to the altmetrics, dimensions, citations and
         * recent-citations rows. In citations mode, position 0 is the header and position n shows
         * citation index n - 1. convertView is never reused, so each call inflates a fresh row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (_docPtr == null || _docPtr.doc == null)
                return Helpers.emptyView();

            View v = null;

            if (_currentMode == MODE_ROOT)
            {
                if (position == 0)
                    v = createAltmetrics();
                else if (position == 1)
                    v = createDimensions();
                else if (position == 2)
                    v = createCitations();
                else if (position == 3)
                    v = createRecentCitations();
            }
            else
            {
                if (position == 0)
                    v = createCitationHeader();
                else
                    v = createCitation(position - 1);
            }

            // Until the reader metrics have arrived, every row in both modes collapses to an empty
            // view, even when other data is already held.
            if (_metaReaderMetrics == null || _metaReaderMetrics.length() == 0)
                return Helpers.emptyView();
            return v != null ? v : Helpers.emptyView();
        }

        ;
    }

    /**
     * Header of the citation list, showing the citations label followed by the number of results
     * currently held, e.g. "(10)" for ten results. Its close button returns the list to root mode.
     */
    private View createCitationHeader()
    {
        if (_metaMetrics == null)
            return Helpers.emptyView();
        RCJSONArray res = _metaMetrics.arrayForKey("results");
        if (res == null || !res.valid())
            return Helpers.emptyView();

        MainActivity main = MainActivity.main();
        View v = main.getLayoutInflater().inflate(R.layout.metadata_item_header, null);

        TextView txt = (TextView) v.findViewById(R.id.metadata_info_item_text);
        txt.setText(String.format(Locale.ENGLISH, "%s (%d)", main.getString(R.string.detail_citations), res.length()));

        RCButton btn = (RCButton) v.findViewById(R.id.metadata_info_item_icon);
        RCStyle.styleButtonWithRCColor(btn, "close_regular", RCColor.RENVIRA_COLOR_RCP);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touchedNavigateBack(v);
            }
        });

        return v;
    }

    /**
     * An index below the results length becomes a metadata row from MetadataManager.buildMetaView,
     * wired to the shared _citationListener. An index at or past that length becomes the button
     * that fetches the next page.
     */
    private View createCitation(int index)
    {
        if (_metaMetrics == null)
            return Helpers.emptyView();
        RCJSONArray res = _metaMetrics.arrayForKey("results");
        if (res == null || !res.valid())
            return Helpers.emptyView();
        // The trailing row sits one past the last result. With 10 results, getView position 11
        // arrives here as index 10 and takes this branch.
        if (index >= res.length())
        {
            MainActivity main = MainActivity.main();
            android.view.View v = main.getLayoutInflater().inflate(R.layout.items_item_more, null);
            final Button butt = (Button) v.findViewById(R.id.pdflist_item_more);
            butt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    // The button itself is passed on so its label can show the loading text while
                    // the next page is fetched.
                    touchedLoadCitations(butt);
                }
            });
            return v;
        }
        RCJSONObject obj = res.jsonObjectFor(index);
        return MetadataManager.buildMetaView(obj, 2, _citationListener, false, -1);
    }

    /**
     * Returns null, which getView turns into an empty view, when there is no non-zero score or the
     * activity is destroyed. Otherwise it shows the badge image, the score and an arrow that opens
     * the details page.
     */
    private View createAltmetrics()
    {
        if (!hasAltmetrics())
            return null;
        MainActivity main = MainActivity.main();
        if (main.isDestroyed())
            return null;

        View v = main.getLayoutInflater().inflate(R.layout.metadata_item_image, null);
        if (v == null)
            return null;

        ImageView img = (ImageView) v.findViewById(R.id.metadata_info_item_image);
        img.setImageResource(R.drawable.badges_altmetric);
        img.setVisibility(View.VISIBLE);

        RCButton btn = (RCButton) v.findViewById(R.id.metadata_info_item_icon);
        RCStyle.styleButtonWithRCColor(btn, "right_regular", RCColor.RENVIRA_COLOR_RCP);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { touchedNavigateAlt(v); }
        });

        TextView txt = (TextView) v.findViewById(R.id.metadata_info_item_text);
        TextView num = (TextView) v.findViewById(R.id.metadata_info_item_num);

        if (_metaAltMetrics == null)
        {
            num.setVisibility(View.INVISIBLE);
            txt.setVisibility(View.INVISIBLE);
        }
        else
        {
            // hasAltmetrics tests "score" as a double, while this badge reads its integer form.
            // When no integer is given, the number is hidden but the label still shows.
            Integer scoreInt = _metaAltMetrics.numberForKey("score");
            if (scoreInt != null)
                num.setText(String.valueOf(scoreInt));
            else
                num.setVisibility(View.INVISIBLE);

            txt.setText(R.string.detail_altmetric);
        }

        return v;
    }

    /**
     * Dimensions summary row, shown only when the dimensions data carries a non-empty "doi". Its
     * arrow appears only when a dimensions id is known from the reader metrics.
     */
    private View createDimensions()
    {
        if (!hasDimensions())
            return null;
        MainActivity main = MainActivity.main();
        if (main.isDestroyed())
            return null;

        View v = main.getLayoutInflater().inflate(R.layout.metadata_item_image, null);
        if (v == null)
            return null;

        ImageView img = (ImageView) v.findViewById(R.id.metadata_info_item_image);
        img.setImageResource(R.drawable.badges_dimensions);
        img.setVisibility(View.VISIBLE);

        RCButton btn = (RCButton) v.findViewById(R.id.metadata_info_item_icon);
        // _dimensionsId is filled as a side effect of the hasDimensions call at the top of this
        // method, so that call must stay before this check.
        if (_dimensionsId != null && _dimensionsId.length() > 0)
        {
            RCStyle.styleButtonWithRCColor(btn, "right_regular", RCColor.RENVIRA_COLOR_RCP);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { touchedNavigateDimen(v); }
            });
        }
        else
            btn.setVisibility(View.INVISIBLE);

        TextView txt = (TextView) v.findViewById(R.id.metadata_info_item_text);
        TextView num = (TextView) v.findViewById(R.id.metadata_info_item_num);

        if (_metaDimensions == null)
        {
            num.setVisibility(View.INVISIBLE);
            txt.setVisibility(View.INVISIBLE);
        }
        else
        {
            // The cited count is rounded up to a whole number, e.g. 12.2 shows as 13. Zero or
            // negative values show as 0.
            Double citInt = _metaDimensions.getObjectDouble("times_cited");
            if (citInt != null)
            {
                if (citInt > 0.0)
                    num.setText(String.valueOf((int) Math.ceil(citInt)));
                else
                    num.setText(String.valueOf(0));
            }
            else
                num.setVisibility(View.INVISIBLE);

            txt.setText(R.string.detail_dimensions);
        }

        return v;
    }

    /**
     * Citation-count row, built only when the dimensions times_cited value is non-zero. The number
     * shown comes from the dimensions data, while whether the row can expand depends on the
     * metrics data.
     */
    private View createCitations()
    {
        if (!hasCitations())
            return null;
        MainActivity main = MainActivity.main();
        if (main.isDestroyed())
            return null;

        View v = main.getLayoutInflater().inflate(R.layout.metadata_item_more, null);
        if (v == null)
            return null;

        ImageView img = (ImageView) v.findViewById(R.id.metadata_info_item_image);
        RCStyle.styleImageViewWithRCColor(img, "badges_citations", RCColor.RENVIRA_COLOR_GRAY, 2);

        // Expansion needs a positive "count" in the metrics response; without it the arrow is
        // hidden even when dimensions report citations.
        boolean hasValuesForCits = false;
        if (_metaMetrics != null)
        {
            Integer citInt = _metaMetrics.numberForKey("count");
            hasValuesForCits = citInt != null && citInt > 0;

        }
        RCButton btn = (RCButton) v.findViewById(R.id.metadata_info_item_icon);

        // hasCitationsExpand also sets _hasMoreCitations when "total" exceeds the loaded results.
        // Building this row in root mode is therefore what makes the citation list show its "more"
        // row later.
        if (hasValuesForCits && hasCitationsExpand())
        {
            RCStyle.styleButtonWithRCColor(btn, "right_regular", RCColor.RENVIRA_COLOR_RCP);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { touchedNavigateCitations(v); }
            });
        }
        else
            btn.setVisibility(View.INVISIBLE);

        TextView txt1 = (TextView) v.findViewById(R.id.metadata_info_item_text1);
        TextView txt2 = (TextView) v.findViewById(R.id.metadata_info_item_text2);

        if (_metaDimensions == null)
        {
            txt1.setVisibility(View.INVISIBLE);
            txt2.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Same rounding as the dimensions row: 12.2 displays as 13 and non-positive values
            // display as 0.
            Double citInt = _metaDimensions.getObjectDouble("times_cited");
            if (citInt != null)
            {
                if (citInt > 0.0)
                    txt1.setText(String.valueOf((int)Math.ceil(citInt)));
                else
                    txt1.setText(String.valueOf(0));
            }
            else
                txt1.setVisibility(View.INVISIBLE);

            txt2.setText(R.string.detail_citations);
        }

        return v;
    }

    /**
     * Recent-citation row, built only when the "recent_citations" value is non-zero. It offers no
     * navigation.
     */
    private View createRecentCitations()
    {
        if (!hasRecentCitations())
            return null;
        MainActivity main = MainActivity.main();
        if (main.isDestroyed())
            return null;

        View v = main.getLayoutInflater().inflate(R.layout.metadata_item_more, null);
        if (v == null)
            return null;

        ImageView img = (ImageView) v.findViewById(R.id.metadata_info_item_image);
        RCStyle.styleImageViewWithRCColor(img, "badges_recentcit", RCColor.RENVIRA_COLOR_GRAY, 2);
        RCButton btn = (RCButton) v.findViewById(R.id.metadata_info_item_icon);
        // GONE rather than INVISIBLE, so the missing button takes no layout space in this row.
        btn.setVisibility(View.GONE);

        TextView txt1 = (TextView) v.findViewById(R.id.metadata_info_item_text1);
        TextView txt2 = (TextView) v.findViewById(R.id.metadata_info_item_text2);

        if (_metaDimensions == null)
        {
            txt1.setVisibility(View.INVISIBLE);
            txt2.setVisibility(View.INVISIBLE);
        }
        else
        {
            Double citInt = _metaDimensions.getObjectDouble("recent_citations");
            if (citInt != null)
            {
                if (citInt > 0.0)
                    txt1.setText(String.valueOf((int)Math.ceil(citInt)));
                else
                    txt1.setText(String.valueOf(0));
            }
            else
                txt1.setVisibility(View.INVISIBLE);

            txt2.setText(R.string.detail_reccitations);
        }

        return v;
    }

    /**
     * Runs the base hide first and then the local cleanup hook.
     */
    @Override
    protected void hide(FrameLayout parentView)
    {
        super.hide(parentView);
        cleanup();
    }

    public void cleanup()
    {

    }

    /**
     * The order matters here. The adapter is attached before any load starts, so that reloadList
     * can later find it through the list view. The fetch runs only while no completed load is
     * held.
     */
    protected void show(FrameLayout parentView)
    {
        super.show();
        MainActivity main = MainActivity.main();
        if (main.isDestroyed())
            return;
        // #################### INIT MAIN VIEW
        View v = main.getLayoutInflater().inflate(R.layout.pdf_action_metrics, null);
        if (v == null)
            return;
        // The inflated panel is added to the parent before loadComponents runs on it.
        parentView.addView(v);
        loadComponents(v);

        // #################### INIT LIST
        ListView gridView = (ListView) v.findViewById(R.id.pdf_action_metrics_list);
        if (gridView != null)
        {
            // A fresh adapter is created on every show; it reads the same fields, so data held
            // from an earlier load reappears at once.
            GridItemAdapter gada = new GridItemAdapter(MainActivity.main());
            gridView.setAdapter(gada);
        }

        // #################### GET DATA
        if (!_loadDataDone)
        {
            // _loadDataDone is set only after all four requests finish without a hide. A later
            // show then reuses the held fields, while a load cut short by hiding is started again
            // here.
            loadMetricsData();
        }

        // Redraws right away from whatever data is already held, before any new load completes.
        updateData(v);
    }

    /**
     * Uses topView when given; otherwise it looks up the panel by id in the activity. Each missing
     * piece along the way ends the call silently.
     */
    protected void updateData(View topView)
    {
        if (_docPtr == null || _docPtr.doc == null)
            return;
        if (_isHidden)
            return;

        View action_view = topView;
        if (action_view == null)
            action_view = MainActivity.main().findViewById(R.id.pdf_action_view);
        if (action_view == null)
            return;
        ListView gridView = (ListView) action_view.findViewById(R.id.pdf_action_metrics_list);
        if (gridView == null)
            return;
        GridItemAdapter gada = (GridItemAdapter) gridView.getAdapter();
        if (gada == null)
            return;
        gada.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v)
    {

    }

    /**
     * Returns true when the dimensions data has a non-empty "doi". Along the way it copies
     * "dimensions_id" from the reader metrics' "meta" object into _dimensionsId, which is left
     * unchanged when that object is absent.
     */
    private boolean hasDimensions()
    {
        if (_metaDimensions == null || _metaDimensions.length() == 0)
            return false;
        String doi = _metaDimensions.stringForKey("doi");
        if (doi != null && doi.length() != 0)
        {
            if (_metaReaderMetrics != null)
            {
                RCJSONObject readerMeta = _metaReaderMetrics.jsonObjectFor("meta");
                if (readerMeta != null)
                    _dimensionsId = readerMeta.stringForKey("dimensions_id");
            }
            return true;
        }
        return false;
    }

    /**
     * Any score other than zero counts, including negative values; a missing score returns false.
     */
    private boolean hasAltmetrics()
    {
        if (_metaAltMetrics == null || _metaAltMetrics.length() == 0)
            return false;
        Double score = _metaAltMetrics.getObjectDouble("score");
        if (score != null && score != 0.0)
            return true;
        return false;
    }

    /**
     * Expansion needs non-zero citations plus a non-empty "results" array in the metrics data. As
     * a side effect, it sets _hasMoreCitations when the reported total exceeds what is loaded.
     */
    private boolean hasCitationsExpand()
    {
        if (!hasCitations())
            return false;
        if (_metaMetrics == null || _metaMetrics.length() == 0)
            return false;
        RCJSONArray res = _metaMetrics.arrayForKey("results");
        if (res == null || res.length() == 0)
            return false;

        // get if we have more results available
        Integer totalInt = _metaMetrics.numberForKey("total");
        // For example, a total of 25 with 10 loaded results sets the flag. This method only ever
        // sets the flag, never clears it.
        if (totalInt != null && totalInt > res.length())
            _hasMoreCitations = true;

        // we can expand if we have actual citation data
        if (res != null && res.length() > 0)
            return true;
        return false;
    }

    private boolean hasCitations()
    {
        // true if dimensions report a non-zero citation count
        if (_metaDimensions == null || _metaDimensions.length() == 0)
            return false;
        Double citInt = _metaDimensions.getObjectDouble("times_cited");
        if (citInt == null || citInt == 0.0)
            return false;
        return true;
    }

    private boolean hasRecentCitations()
    {
        // true if dimensions report a non-zero recent citation count
        if (_metaDimensions == null || _metaDimensions.length() == 0)
            return false;
        Double citInt = _metaDimensions.getObjectDouble("recent_citations");
        if (citInt == null || citInt == 0.0)
            return false;
        return true;
    }

    // #############################################################
    // #####################  DATALOAD CODE  #######################
    // #############################################################

    private RCJSONObject _metaMetrics;
    /**
     * This field and the next ones hold the results of the requests in loadMetricsData. They are
     * written on the loader thread and read on the UI thread when rows are built, and each stays
     * null until its request returns a result.
     */
    private RCJSONObject _metaAltMetrics;
    private RCJSONObject _metaDimensions;
    private RCJSONObject _metaReaderMetrics;
    /**
     * Paging token from the latest metrics response. touchedLoadCitations sends it and then stores
     * the token returned with the next page, or null.
     */
    private String _metricsScrollId;
    /**
     * Written by hasDimensions and read by createDimensions to decide whether the arrow is shown.
     */
    private String _dimensionsId;

    /**
     * Guards against a second loader thread while one is already running; each exit path of the
     * loader resets it.
     */
    private boolean _reqStarted = false; // started loading content
    /**
     * Adds the trailing "more" row to the citation list while set. hasCitationsExpand sets it, and
     * it is cleared after a further page loads.
     */
    private boolean _hasMoreCitations = false;
    /**
     * Tells show whether a full load has already finished and need not be repeated.
     */
    private boolean _loadDataDone = false;

    /**
     * Does nothing while a load is running, while hidden, or when the document has no DOI.
     * Otherwise it requests reader metrics, metrics, altmetrics and dimensions data in that order
     * on a new thread. A -4 from any request skips the rest, and each field is overwritten only by
     * a non-null result.
     */
    private void loadMetricsData()
    {
        if (_reqStarted)
            return;
        if (_isHidden)
            return;
        if (_docPtr.doc == null)
            return;
        String doi = _docPtr.doc.getObjectValue("doi");
        if (doi == null || doi.length() == 0)
            return;
        if (_isHidden)
            return;
        // Set before the thread starts, so a repeated call, such as a quick refresh tap, returns
        // early instead of starting a second loader.
        _reqStarted = true;

        setErrorMessage(null, false);
        setBusy(true, false);

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                boolean mainError = false;
                boolean hasData = false;
                // Cleared at the start so that a load interrupted by a hide leaves show free to
                // fetch again.
                _loadDataDone = false;
                if (_isHidden)
                {
                    _reqStarted = false;
                    return;
                }

                // get renvira metrics
                {
                    HashMap<String, Object> outOptions = new HashMap<>();
                    // Each manager call reports its data in the supplied map under "result" and
                    // returns an error code.
                    int err = MetadataManager.defaultManager().requestMeta(outOptions, _docPtr.doc, false, true);
                    // -4: network error
                    if (err == -4)
                        mainError = true;
                    else
                    {
                        RCJSONObject meta = (RCJSONObject)outOptions.get("result");
                        if (meta != null)
                        {
                            hasData = true;
                            _metaReaderMetrics = meta;
                        }
                    }
                }
                if (_isHidden)
                {
                    _reqStarted = false;
                    return;
                }
                // get metrics
                if (!mainError)
                {
                    HashMap<String, Object> outOptions = new HashMap<>();
                    int err = MetadataManager.defaultManager().requestMetrics(outOptions, _docPtr.doc, true);
                    // A network error here also blocks the altmetrics and dimensions requests that
                    // follow.
                    if (err == -4)
                        mainError = true;
                    else
                    {
                        RCJSONObject meta = (RCJSONObject)outOptions.get("result");
                        if (meta != null)
                        {
                            hasData = true;
                            _metaMetrics = meta;
                            // The paging token is stored together with the first page, so the
                            // first "more" tap continues right after it.
                            _metricsScrollId = (String)outOptions.get("scrollIdMetrics");
                        }
                    }
                }
                if (_isHidden)
                {
                    _reqStarted = false;
                    return;
                }
                // get altmetrics
                if (!mainError)
                {
                    HashMap<String, Object> outOptions = new HashMap<>();
                    int err = MetadataManager.defaultManager().requestAltmetricsData(outOptions, _docPtr.doc);
                    if (err == -4)
                        mainError = true;
                    else
                    {
                        RCJSONObject metrics = (RCJSONObject)outOptions.get("result");
                        if (metrics != null)
                        {
                            hasData = true;
                            _metaAltMetrics = metrics;
                        }
                    }
                }
                if (_isHidden)
                {
                    _reqStarted = false;
                    return;
                }
                // get dimensions
                if (!mainError)
                {
                    HashMap<String, Object> outOptions = new HashMap<>();
                    int err = MetadataManager.defaultManager().requestDimensionsData(outOptions, _docPtr.doc);
                    if (err == -4)
                        mainError = true;
                    else
                    {
                        RCJSONObject metrics = (RCJSONObject)outOptions.get("result");
                        if (metrics != null)
                        {
                            hasData = true;
                            _metaDimensions = metrics;
                        }
                    }
                }
                if (_isHidden)
                {
                    _reqStarted = false;
                    return;
                }

                // The busy indicator is cleared before the results are handed to the UI thread,
                // whether or not anything arrived.
                setBusy(false, true);

                _loadDataDone = true;

                // A redraw is scheduled when any request returned data. The connection error
                // message is shown only when nothing came back and a network error stopped the
                // chain.
                if (hasData)
                {
                    // List updates must run on the UI thread, so the redraw is posted there and
                    // checks _isHidden again when it runs.
                    MainActivity.main().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (_isHidden)
                                return;
                            loadMetrics();
                        }
                    });
                }
                else if (mainError)
                {
                    if (_isHidden)
                    {
                        _reqStarted = false;
                        return;
                    }
                    // report connection problem
                    setErrorMessage(MainActivity.main().getString(R.string.error_gettingdoc_connection), false);
                }

                // done
                _reqStarted = false;
            }
        }).start();
    }


    /**
     * Runs on the UI thread after a load. It clears the busy state and redraws only once reader
     * metrics exist, which matches getView showing nothing without them.
     */
    private void loadMetrics()
    {
        if (_isHidden)
            return;
        setBusy(false, true);

        if (_metaReaderMetrics == null)
            return;

        reloadList();
    }

    /**
     * Shared redraw path for mode changes and finished loads. It finds the panel in the activity,
     * makes the list visible and notifies the adapter.
     */
    protected void reloadList()
    {
        if (_isHidden)
            return;
        View cont = MainActivity.main().findViewById(R.id.pdf_action_view);
        if (cont == null)
            return;

        ListView gridView = (ListView) cont.findViewById(R.id.pdf_action_metrics_list);
        if (gridView == null)
            return;
        // The list is made visible here, so a list hidden by the layout or the base view appears
        // once data is shown.
        gridView.setVisibility(View.VISIBLE);

        GridItemAdapter gada = (GridItemAdapter) gridView.getAdapter();
        if (gada == null)
            return;
        gada.notifyDataSetChanged();
    }

    @Override
    protected void touchedRefresh(View v)
    {
        // Clearing the reader metrics blanks every row through getView until a load stores new
        // ones. The other fields keep their data unless a request returns a replacement, and the
        // call has no effect while a load is already running.
        _metaReaderMetrics = null;
        loadMetricsData();
    }

    /**
     * Returns to the summary rows; nothing happens when already in root mode.
     */
    private void touchedNavigateBack(View v)
    {
        if (_currentMode == MODE_ROOT)
            return;
        _currentMode = MODE_ROOT;
        reloadList();
    }

    /**
     * Opens the dimensions details page in the web app for the id read from the reader metrics'
     * "meta" object, but only when hasDimensions still holds.
     */
    private void touchedNavigateDimen(View v)
    {
        if (!hasDimensions())
            return;

        RCJSONObject readerMeta = null;
        if (_metaReaderMetrics != null)
            readerMeta = _metaReaderMetrics.jsonObjectFor("meta");
        // The id is read again here rather than taken from _dimensionsId.
        String dimId = readerMeta != null ? readerMeta.stringForKey("dimensions_id") : null;
        String pageUrl = String.format(Locale.ENGLISH, "https://badge.dimensions.ai/details/id/%s", dimId);
        if (pageUrl == null || pageUrl.length() == 0)
            return;
        MainActivity.openWebApp(pageUrl);
    }

    /**
     * Opens the altmetrics details page for "altmetric_id", and does nothing when that id is empty
     * or there is no non-zero score.
     */
    private void touchedNavigateAlt(View v)
    {
        if (!hasAltmetrics())
            return;

        // This settings flag decides the choice of host among the three below.
        boolean hasPaidAltmetric = Settings.Companion.userSupportsOrganizationSearch();

        RCJSONObject readerMeta = null;
        if (_metaReaderMetrics != null)
            readerMeta = _metaReaderMetrics.jsonObjectFor("meta");
        String publisherId = readerMeta != null ? readerMeta.stringForKey("publisher") : null;

        String altId = _metaAltMetrics.stringForKey("altmetric_id");
        if (altId == null || altId.length() == 0)
            return;
        String pageUrl;

        // Users with this setting get a fixed host. Otherwise a non-empty "publisher" value from
        // the reader metrics becomes the host prefix, and without one the general host is used.
        if (hasPaidAltmetric)
            pageUrl = String.format(Locale.ENGLISH, "https://papersenterprise.altmetric.com/details/%s", altId);
        else if (publisherId != null && publisherId.length() > 0)
            pageUrl = String.format(Locale.ENGLISH, "https://%s.altmetric.com/details/%s", publisherId, altId);
        else
            pageUrl = String.format(Locale.ENGLISH, "https://www.altmetric.com/details/%s", altId);
        MainActivity.openWebApp(pageUrl);
    }

    /**
     * Switches the list to the citation results; the getView check means rows appear only once
     * reader metrics exist.
     */
    private void touchedNavigateCitations(View v)
    {
        if (_currentMode == MODE_CITATIONS)
            return;
        _currentMode = MODE_CITATIONS;
        reloadList();
    }

    /**
     * Handles taps from citation rows. It acts only when the tapped view is an RCButton, whose
     * userData is cast to the citation object and passed to MetadataManager.doSearchFor.
     */
    private void touchedNavigateCitation(View v)
    {
        if (!(v instanceof RCButton))
            return;
        RCJSONObject obj = (RCJSONObject)((RCButton)v).userData;
        MetadataManager.doSearchFor(obj);
    }

    /**
     * Fetches the next page of citations using the stored scroll id, changing the button's label
     * while it loads.
     */
    private void touchedLoadCitations(final Button btn)
    {
        // Without a token there is nothing more to page through, so the button keeps its label and
        // does nothing.
        if (_metricsScrollId == null || _metricsScrollId.length() == 0)
            return;

        // load more
        btn.setText(R.string.pdflist_more_getting);
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                boolean hasError = false;
                boolean hasData = false;
                RCJSONObject newMetrics = null;
                if (_isHidden)
                    return;

                HashMap<String, Object> paramData = new HashMap<>();
                // The token goes in through the same map the manager fills with "result" and the
                // next token.
                paramData.put("scrollIdMetrics", _metricsScrollId);

                int err = MetadataManager.defaultManager().requestMetrics(paramData, _docPtr.doc, true);

                // -4: network error
                if (err == -4)
                    hasError = true;
                else
                {
                    if (paramData.containsKey("result"))
                    {
                        RCJSONObject metaItems = (RCJSONObject)paramData.get("result");
                        newMetrics = metaItems;
                        // The next token, or null when none is returned, replaces the old one at
                        // once on this thread; a later tap continues from it.
                        _metricsScrollId = paramData.containsKey("scrollIdMetrics") ? (String)paramData.get("scrollIdMetrics") : null;
                        hasData = true;
                    }
                }
                final RCJSONObject pageMetrics = newMetrics;
                final boolean pageLoaded = hasData;
                // The new page replaces _metaMetrics rather than being appended to it, so the list
                // then shows only that page's results.
                MainActivity.main().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The page is stored before the _isHidden check, so it is kept even if the
                        // panel was hidden during the request.
                        if (pageLoaded)
                            _metaMetrics = pageMetrics;
                        if (_isHidden)
                            return;
                        // Clearing the flag removes the "more" row until building the root
                        // citations row runs hasCitationsExpand again.
                        _hasMoreCitations = false;
                        reloadList();
                    }
                });
                if (_isHidden)
                    return;

                // The error message appears only when the request failed with a network error and
                // returned no data.
                if (!hasData && hasError)
                {
                    // error
                    setErrorMessage(MainActivity.main().getString(R.string.error_gettingdoc_connection), false);
                }
            }
        }).start();
    }

    /**
     * One listener instance is shared by every citation row built in createCitation.
     */
    private View.OnClickListener _citationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            touchedNavigateCitation(v);
        }
    };
}
