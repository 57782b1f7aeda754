/*
 * Runs the references panel of the PDF action bar. show() inflates and attaches the layout,
 * installs GridItemAdapter on the list and calls updateData. updateData reloads the "references"
 * array from the document metadata into _filteredReferences and tells the adapter the data
 * changed. The adapter builds each row from that array via MetadataManager.buildMetaView; tapping
 * a row button passes its attached JSON object to MetadataManager.doSearchFor. No notifications
 * are registered, so the list reflects the metadata as of the last updateData call.
 */
package com.renvira.mobile.pdfactionbar;

import android.content.Context;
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

public class PDFReferencesView extends PDFActionBaseView implements View.OnClickListener {

    /**
     * Holds the array returned by the metadata; it stays null until loaded, and a null array makes
     * the list empty.
     */
    private RCJSONArray             _filteredReferences  = null;

    /**
     * Shared click listener handed to every row built by buildMetaView.
     */
    private View.OnClickListener    _referenceLisener = new View.OnClickListener() {

        public void onClick(View view) {

            touchedNavigateReference( view );

        }

    };

    /**
     * Doc pointer passed to the constructor; all reads in this class go through this field.
     */
    private PdfDocManager.PdfDocPtr _docPtr;


    public PDFReferencesView(PdfDocManager.PdfDocPtr doc, String viewId) {

        super(doc, viewId);

        _docPtr = doc;

    }


    public void onClick(View view) {

    }

    /**
     * Acts only on an RCButton with userData set, and casts that userData to RCJSONObject to use
     * as the search input.
     */
    private void touchedNavigateReference(View view) {

        if (_docPtr != null) {
            if (_docPtr.doc != null) {
                if (view instanceof RCButton) {
                    if (((RCButton)view).userData != null) {

                        RCJSONObject jsonObject = (RCJSONObject) ((RCButton)view).userData;
                        MetadataManager.doSearchFor(jsonObject);

                    }
                }
            }
        }
    }

    protected void hide(FrameLayout actionView) {
        super.hide(actionView);
    }

    protected void show(FrameLayout actionView) {

        super.show();

        MainActivity activity = MainActivity.main();

        if (activity.isDestroyed()) {

            return;

        }

        // The layout is attached before the adapter is set; updateData then receives
        // referencesView directly instead of looking it up.
        View referencesView = activity.getLayoutInflater().inflate(R.layout.pdf_action_references, null);

        if (referencesView != null) {
            actionView.addView(referencesView);

            ListView listView = (ListView) referencesView.findViewById(R.id.pdf_action_references_list);
            if (listView != null) {
                listView.setAdapter(new PDFReferencesView.GridItemAdapter(MainActivity.main()));
                this.updateData(referencesView);
            }
        }
    }

    public class GridItemAdapter extends BaseAdapter {

        public GridItemAdapter(Context c) {
            super();
        }

        protected void finalize() throws Throwable {

            super.finalize();

        }

        /**
         * A null or empty array gives 0 rows.
         */
        public int getCount() {

            if ((PDFReferencesView.this._filteredReferences == null) ||
                    (PDFReferencesView.this._filteredReferences.length() == 0)) {

                return 0;
            }

            return PDFReferencesView.this._filteredReferences.length();
        }

        public Object getItem(int position) {


            return null;
        }

        public long getItemId(int position) {

            return position;
        }

        /**
         * Returns an empty placeholder for a missing document, no references, an invalid or
         * out-of-range entry, or a hidden panel; otherwise it builds a metadata row for the
         * position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            if (PDFReferencesView.this._docPtr == null) {

                return Helpers.emptyView();

            }

            if (PDFReferencesView.this._docPtr.doc == null) {

                return Helpers.emptyView();

            }

            if ((PDFReferencesView.this._filteredReferences == null) ||
                    (PDFReferencesView.this._filteredReferences.length() <= 0)) {

                return Helpers.emptyView();

            }

            RCJSONObject reference = null;

            reference = PDFReferencesView.this.getReference(position);
            if ((reference != null) && (reference.valid())) {

                if (PDFReferencesView.this._isHidden) {

                    return Helpers.emptyView();

                }

                return MetadataManager.buildMetaView(reference, 1, PDFReferencesView.this._referenceLisener, false, position);


            } else {

                return Helpers.emptyView();

            }
        }

    }

    /**
     * Does nothing without a document, when hidden, or when no view is found. A null view falls
     * back to pdf_action_view in the main activity.
     */
    protected void updateData(View actionView) {

        if (_docPtr != null) {
            if (_docPtr.doc != null) {
                if (!_isHidden) {

                    if (actionView == null) {

                        actionView = MainActivity.main().findViewById(R.id.pdf_action_view);

                    }

                    if (actionView == null) {

                        return;

                    }

                    this.loadReferences();

                    ListView referenceList = (ListView) actionView.findViewById(R.id.pdf_action_references_list);
                    if (referenceList != null)
                    {
                        GridItemAdapter adapter = (GridItemAdapter)referenceList.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();

                        }
                    }
                }
            }
        }
    }

    /**
     * If the metadata is null, the previously loaded array is kept.
     */
    private void loadReferences() {

        if (_isHidden) {

            return;

        }

        RCJSONObject metaObject = _docPtr.doc.getDocumentMetadata();
        if (metaObject != null) {

            _filteredReferences = metaObject.getObjectJSONArray("references");


        }
    }

    /**
     * Returns null when the position is outside 0 to length-1 or no array is loaded; getView turns
     * that into an empty row.
     */
    protected RCJSONObject getReference(int position) {

        if (_filteredReferences != null) {
            if ((position >= 0) && (position < _filteredReferences.length())) {

                return _filteredReferences.jsonObjectFor(position);

            }
        }

        return null;

    }
}
