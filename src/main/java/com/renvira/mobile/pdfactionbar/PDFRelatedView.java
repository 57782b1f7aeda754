/*
 * Shows a list of documents related to the open PDF in the action sidebar. show() inflates the
 * layout into the sidebar and attaches a GridItemAdapter. When no result is cached,
 * loadRelatedResult() reads the document's "doi" value and runs a blocking RelatedRequest on a
 * background thread. A successful response is stored in _relatedResult on the UI thread, and
 * loadRelated() then clears the busy state and redraws the list; the adapter reads _relatedResult
 * directly for its row count and rows. Tapping a row passes that row's JSON object to
 * MetadataManager.doSearchFor, and refresh drops the cached result and requests it again.
 */
package com.renvira.mobile.pdfactionbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.document.MetadataManager;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.protocol.RelatedRequest;

public class PDFRelatedView extends PDFActionBaseView implements View.OnClickListener {
    private PdfDocManager.PdfDocPtr _docPtr;
    /**
     * Keeps a second request from starting while one runs; it is set before the worker thread
     * starts and cleared again on each early return and when the thread finishes.
     */
    private boolean _reqStarted = false;

    /**
     * Cached related-documents array. Null means not loaded, so show() requests it; a non-null
     * value survives a hide/show cycle and is reused without a new request.
     */
    private RCJSONArray _relatedResult = null;
    /**
     * One listener shared by every row built in getView, so each row's button routes to
     * touchedNavigateRelated.
     */
    private View.OnClickListener _relatedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            touchedNavigateRelated(view);
        }
    };

    public PDFRelatedView(PdfDocManager.PdfDocPtr pdfDocPtr, String viewTag) {
        super(pdfDocPtr, viewTag);

        // set data
        _docPtr = pdfDocPtr;
    }

    /**
     * Only RCButton rows carrying userData act; that userData is the related JSON object the row
     * was built from, and it is used as the search input.
     */
    private void touchedNavigateRelated(View view) {
        // check the doc
        if (_docPtr==null || _docPtr.doc==null) return;

        // check button
        if (view instanceof RCButton) {
            RCButton btn = (RCButton)view;
            if (btn.userData!=null) {
                MetadataManager.doSearchFor((RCJSONObject)btn.userData);
            }
        }
    }

    /**
     * Returns null for a missing result or any index outside 0..length-1; for example, idx 3 on a
     * 3-item result gives null, and getView then shows an empty view.
     */
    protected RCJSONObject getRelated(int idx) {
        if (_relatedResult==null || idx<0 || idx>=_relatedResult.length()) return null;
        return _relatedResult.jsonObjectFor(idx);
    }

    @Override
    protected void hide(FrameLayout hideParent) {
        // do the parent
        super.hide(hideParent);
    }

    /**
     * Finds the list through the activity's pdf_action_view root rather than a stored view, so it
     * does nothing when the panel is hidden or not on screen.
     */
    protected void reloadList() {
        if (_isHidden) return;

        View cview = MainActivity.main().findViewById(R.id.pdf_action_view);
        if (cview==null) return;

        // refresh the list adapter
        final ListView lvRelated = cview.findViewById(R.id.pdf_action_related_list);
        if (lvRelated==null) return;

        // reload list
        lvRelated.setVisibility(View.VISIBLE);

        // get the adapter
        GridItemAdapter adp = (GridItemAdapter)lvRelated.getAdapter();
        if (adp==null) return;

        adp.notifyDataSetChanged();
    }

    /**
     * The adapter has to be set before loadRelatedResult runs, because the async result ends in
     * reloadList, which reads the adapter back from the ListView and stops if there is none.
     */
    protected void show(FrameLayout pvtSidebar) {

        // do the parent
        super.show();

        // check the activity
        MainActivity main = MainActivity.main();
        if (main.isDestroyed()) return;

        // get the layout
        LayoutInflater inflater = main.getLayoutInflater();
        View cview = inflater.inflate(R.layout.pdf_action_related, null);
        if (cview==null) return;

        // add it
        pvtSidebar.addView(cview);

        // get components
        loadComponents(cview);

        // setup the action
        final ListView lvRelated = cview.findViewById(R.id.pdf_action_related_list);
        if (lvRelated != null) {
            // list adapter
            GridItemAdapter adp = new GridItemAdapter(MainActivity.main());
            lvRelated.setAdapter(adp);
        }

        // load related if needed
        if (_relatedResult==null) loadRelatedResult();

        // update other data
        updateData(cview);
    }

    /**
     * Returns when hidden or while a request is running; a missing document or empty DOI clears
     * the flag again so a later call can retry.
     */
    private void loadRelatedResult() {

        // bail out
        if (_isHidden || _reqStarted) return;
        _reqStarted = true;

        // check doc
        if (_docPtr.doc==null) { _reqStarted = false; return; }

        // get doi
        final String doi = _docPtr.doc.getObjectValue("doi");
        if (doi==null || doi.length()==0) { _reqStarted = false; return; }

        // busy
        setErrorMessage(null, false);
        setBusy(true, false);

        // do this on thread
        new Thread(new Runnable() {
            @Override
            public void run() {

                // request related for doi
                RelatedRequest rreq = RelatedRequest.relatedForDoi(doi, null);

                // start blocked
                int rv1 = rreq.startBlocked();

                // hidden?
                if (_isHidden) {
                    _reqStarted = false;
                    return;
                }

                if (rv1==1) {
                    // set result
                    final RCJSONArray res = rreq.responseJSONArray(true);

                    // load now
                    MainActivity.main().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Assigned on the UI thread, where the adapter reads the field, and
                            // stored before the hidden check so a result that arrives after a hide
                            // is still kept.
                            _relatedResult = res;

                            // hidden ?
                            if (_isHidden) return;

                            // load related now
                            loadRelated();
                        }
                    });
                }
                else if (rv1==-4) {
                    // connection error
                    setErrorMessage(MainActivity.main().getString(R.string.error_gettingdoc_connection), false);
                }
                else {
                    // server error
                    setErrorMessage(MainActivity.main().getString(R.string.error_gettingdoc_server3), true);
                }

                // not started anymore
                _reqStarted = false;
            }
        }).start();
    }

    /**
     * A null cview makes it look up the root view itself; it only asks the adapter to redraw and
     * fetches nothing.
     */
    protected void updateData(View cview) {
        if (_docPtr==null || _docPtr.doc==null || _isHidden) return;
        if (cview==null) {
            // get the root view
            cview = MainActivity.main().findViewById(R.id.pdf_action_view);
        }
        if (cview==null) return;

        // work
        final ListView lvRelated = cview.findViewById(R.id.pdf_action_related_list);
        if (lvRelated != null) {
            // refresh the list adapter
            GridItemAdapter adp = (GridItemAdapter)lvRelated.getAdapter();
            if (adp!=null) adp.notifyDataSetChanged();
        }
    }

    /**
     * Only a valid result clears the busy indicator and redraws the list.
     */
    private void loadRelated() {
        if (_isHidden) return;
        if (_relatedResult==null || !_relatedResult.valid()) return;

        // not busy anymore
        setBusy(false, true);

        // reload views
        reloadList();
    }

    /**
     * Clearing the cache first makes getCount return 0 during reloadList, so the old rows
     * disappear before the new request starts.
     */
    @Override
    protected void touchedRefresh(View rfWrap) {
        // clear
        _relatedResult = null;
        reloadList();
        loadRelatedResult();
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Holds no state of its own: the count and rows come from the enclosing view's _relatedResult,
     * and getItem returns null, so rows are identified by position only.
     */
    public class GridItemAdapter extends BaseAdapter {

        public GridItemAdapter(Context m) {
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

        @Override
        public int getCount() {
            if (_relatedResult==null || _relatedResult.length()==0) return 0;
            return _relatedResult.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // get a view
            View ret = null;

            if (_docPtr==null || _docPtr.doc==null) return Helpers.emptyView();
            if (_relatedResult==null || _relatedResult.length()==0) return Helpers.emptyView();

            // get meta
            RCJSONObject docObj = PDFRelatedView.this.getRelated(i);
            if (docObj!=null && docObj.valid()) {
                // Each row gets the shared listener and its position; an entry that is missing or
                // invalid becomes an empty view instead.
                ret = MetadataManager.buildMetaView(docObj, 2, _relatedListener, false, i);
            }
            else {
                ret = Helpers.emptyView();
            }

            return ret;
        }
    }
}
