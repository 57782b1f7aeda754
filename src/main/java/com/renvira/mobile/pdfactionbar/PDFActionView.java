/*
 * Drives the slide-in side panel of the PDF reader, which has a row of toolbar buttons and one
 * content pane shown at a time (notes, figures, annotations, metrics, related, references,
 * supplements, AI assistant). The reader first calls setDocument and setViewId, and then show() or
 * hide(). show() slides the panel in and calls loadComponents, which wires the buttons, corrects
 * the requested pane with validatePage and opens it through switchToPane. Each pane object is
 * created the first time it is opened and kept for reuse. Annotation sort and search settings, the
 * selected annotation and any saved AI assistant state are held here and handed to the panes when
 * they are shown.
 */
package com.renvira.mobile.pdfactionbar;

import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.metrics.RCMixpanel;
import com.renvira.mobile.misc.RCButton;
import com.renvira.mobile.misc.RCColor;
import com.renvira.mobile.misc.RCStyle;
import com.renvira.mobile.pdfviewer.PdfReaderView;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Holds the panel's state across show/hide cycles: which pane is active, the lazily built pane
 * objects and the values copied into them. It listens for clicks from every toolbar button itself.
 */
public class PDFActionView implements View.OnClickListener {

    /**
     * Copies of the annotations pane's sort mode, sort direction and search text. They are saved
     * whenever that pane is hidden or the panel closes, and restored into it on its next show, so
     * these settings survive switching panes.
     */
    public int annotSortMode = 0;
    public boolean annotSortAsc = false;
    public String annotSearchStr = "";

    private PdfDocManager.PdfDocPtr _docPtr = null;
    private String _viewId = null;
    private boolean _hasAIAssistant = false;
    private int _aiAssistantUsed = 0;
    /**
     * Chat quota for the AI pane. The default 1000000 is treated by switchToPane as having no
     * quota, so the analytics event reports a JSON null instead of a number.
     */
    private int _aiAssistantLimit = 1000000;
    private int _articleId = 0;
    private String _aiAssistantSessionId = null;
    private boolean _isHidden = true;
    private ObjectAnimator _animator = null;
    /**
     * Index of the active pane, one of the PDFACTION_VIEW_* values. validatePage may reset it to
     * notes when the document cannot back the chosen pane.
     */
    private int _currentPage = PDFACTION_VIEW_NOTES;
    private PDFNotesView _viewPageNotes = null;
    private PDFRelatedView _viewPageRealated = null;
    private PDFReferencesView _viewPageReferences = null;
    private PDFMetricsView _viewPageMetrics = null;
    private PDFAnnotsView _viewPageAnnots = null;
    private PDFFiguresView _viewPageFigures = null;
    private PDFSupplementsView _viewPageSupplements = null;
    private PDFAIAssistantView _viewPageAIAssistant = null;
    /**
     * Saved panel state given to loadState. Its AI assistant entry is applied once, the first time
     * the AI pane is shown, and then removed.
     */
    private RCJSONObject _viewState = null;
    protected String _selectedAnnotation = null;
    /**
     * When set, tapping the button of the pane already open calls reload() instead of doing
     * nothing. reload() clears it.
     */
    public boolean changed = false;
    /**
     * Reader that opened the panel. The close button asks it to toggle the panel, and hide() sets
     * it back to null.
     */
    private PdfReaderView _parent;

    /**
     * Pane indices used by _currentPage, by show()'s page argument and by switchToPane.
     */
    static final public int PDFACTION_VIEW_NOTES = 0;
    static final public int PDFACTION_VIEW_SUPPLEMENTS = 1;
    static final public int PDFACTION_VIEW_RELATED = 2;
    static final public int PDFACTION_VIEW_REFERENCES = 3;
    static final public int PDFACTION_VIEW_METRICS = 4;
    static final public int PDFACTION_VIEW_ANNOTS = 5;
    static final public int PDFACTION_VIEW_FIGURES = 6;
    static final public int PDFACTION_VIEW_AIASSISTANT = 7;

    public void setDocument(PdfDocManager.PdfDocPtr docPtr, int articleId) {
        _articleId = articleId;
        _docPtr = docPtr;
    }

    public void setViewId(String viewId) {
        _viewId = viewId;
    }

    public boolean isHidden() {
        return _isHidden;
    }

    /**
     * Does nothing while the panel is already showing. A negative page keeps the previously active
     * pane. The panel slides in from an offset equal to the panel width dimension to 0 over 300
     * ms, or jumps straight to 0 when animate is false.
     */
    public void show(boolean animate, int page, PdfReaderView parent) {
        if (_isHidden) {
            _parent = parent;
            // For example, show(true, -1, reader) after the figures pane was last open reopens
            // figures, subject to validatePage.
            _currentPage = page >= 0 ? page : _currentPage;
            View av = MainActivity.main().findViewById(R.id.pdf_action_view);
            if (av != null) {
                _isHidden = false;

                Point size = new Point();
                MainActivity.main().getWindowManager().getDefaultDisplay().getSize(size);

                // Cancelling a running slide-out first stops it from fighting the new slide-in
                // over translationX.
                if (_animator != null) {
                    _animator.cancel();
                }

                float w = MainActivity.context().getResources().getDimension(R.dimen.pdfview_reflist_width);

                // Components are wired and the pane rebuilt only when the panel was not already
                // visible, or was still sliding out after a hide.
                if (av.getVisibility() != View.VISIBLE || av.getTranslationX() != 0) {
                    av.setVisibility(View.VISIBLE);

                    if (animate) {
                        _animator = ObjectAnimator.ofFloat(av, "translationX", w, 0);
                        _animator.setDuration(300);
                        _animator.start();
                    } else {
                        av.setTranslationX(0);
                    }

                    loadComponents();
                }
            }
        }
    }

    /**
     * Does nothing while already hidden. Pane cleanup, saving the annotation settings and dropping
     * the parent all happen before the panel view is looked up, so they take place even if that
     * view is missing.
     */
    public void hide(boolean animate) {
        if (!_isHidden) {
            if (_viewPageNotes != null) {
                _viewPageNotes.cleanup();
            }

            // The selected annotation is forgotten on close, so the next show starts with no
            // annotation preselected unless setActiveAnnotation is called again.
            _selectedAnnotation = null;

            if (_viewPageAnnots != null) {
                annotSortAsc = _viewPageAnnots._sortAsc;
                annotSortMode = _viewPageAnnots._sortMode;
                annotSearchStr = _viewPageAnnots._currentSearchAnnot;
                _viewPageAnnots.cleanup();
            }

            if (_viewPageAIAssistant != null) {
                _viewPageAIAssistant.cleanup();
            }

            // Clearing the parent makes a close tap that is still pending in touchedClose do
            // nothing.
            _parent = null;

            View av = MainActivity.main().findViewById(R.id.pdf_action_view);
            if (av != null) {
                _isHidden = true;

                Point size = new Point();
                MainActivity.main().getWindowManager().getDefaultDisplay().getSize(size);

                if (_animator != null) {
                    _animator.cancel();
                }

                float w = MainActivity.context().getResources().getDimension(R.dimen.pdfview_reflist_width);

                if (av.getVisibility() == View.VISIBLE) {
                    if (animate) {
                        _animator = ObjectAnimator.ofFloat(av, "translationX", 0, w);
                        _animator.setDuration(300);
                        _animator.start();
                        // The delayed hide checks _isHidden again, so a show() within the 300 ms
                        // keeps the panel visible. That show then sees a nonzero translation and
                        // rebuilds the pane.
                        new Handler().postDelayed(() -> { if (_isHidden) av.setVisibility(View.GONE); }, 300);
                    } else {
                        av.setVisibility(View.GONE);
                    }

                    hideComponents();
                }
            }
        }
    }

    /**
     * Returns early if the activity is destroyed or the panel view is absent. Setting the
     * listeners again on each call replaces the old ones rather than adding more. validatePage
     * must run before switchToPane so that the forced rebuild opens a pane the document can
     * support.
     */
    private void loadComponents() {
        MainActivity main_activity = MainActivity.main();
        if (main_activity.isDestroyed()) { return; }

        View av = main_activity.findViewById(R.id.pdf_action_view);
        if (av != null) {
            // Validate current page
            validatePage();

            // Close
            RCStyle.styleBackButton((RCButton)av.findViewById(R.id.pdf_action_close), "close_regular", RCColor.RENVIRA_COLOR_DARKGRAY);
            ((RCButton)av.findViewById(R.id.pdf_action_close)).setOnClickListener(this);

            // Menu
            ((RCButton)av.findViewById(R.id.pdf_action_notes)).setOnClickListener(this);
            ((RCButton)av.findViewById(R.id.pdf_action_figures)).setOnClickListener(this);
            ((RCButton)av.findViewById(R.id.pdf_action_annots)).setOnClickListener(this);
            ((RCButton)av.findViewById(R.id.pdf_action_metrics)).setOnClickListener(this);
            ((RCButton)av.findViewById(R.id.pdf_action_relative)).setOnClickListener(this);
            ((RCButton)av.findViewById(R.id.pdf_action_references)).setOnClickListener(this);
            ((RCButton)av.findViewById(R.id.pdf_action_supplements)).setOnClickListener(this);
            // This first visibility comes from _hasAIAssistant. setupButtons, which runs at the
            // end of switchToPane, then sets it again from the AI setting whenever a document is
            // loaded, and that later value is the one that stays.
            RCButton aibtn = ((RCButton)av.findViewById(R.id.pdf_action_aiassistant));
            aibtn.setOnClickListener(this);
            if (_hasAIAssistant) {
                aibtn.setVisibility(View.VISIBLE);
            } else {
                aibtn.setVisibility(View.GONE);
            }

            // Start view
            switchToPane(_currentPage, true);
        }
    }

    /**
     * With always false and the same page, nothing is rebuilt; only a pending change triggers
     * reload(). Otherwise the current pane is hidden in the content frame, _currentPage is
     * updated, and the target pane is built if needed and shown. With always true and the same
     * page, that pane is hidden and shown again.
     */
    public void switchToPane(int page, boolean always) {
        if (page == _currentPage && !always) {
            if (changed) {
                reload();
            }
        } else {
            MainActivity main_activity = MainActivity.main();
            if (main_activity.isDestroyed()) { return; }

            View av = main_activity.findViewById(R.id.pdf_action_view);
            if (av != null) {
                FrameLayout fl = (FrameLayout)main_activity.findViewById(R.id.pdf_action_cont);
                if (fl != null) {
                    // Hide active view
                    if (_currentPage == PDFACTION_VIEW_NOTES) {
                        if (_viewPageNotes != null) {
                            _viewPageNotes.hide(fl);
                        }
                    } else if (_currentPage == PDFACTION_VIEW_FIGURES) {
                        if (_viewPageFigures != null) {
                            _viewPageFigures.hide(fl);
                        }
                    } else if (_currentPage == PDFACTION_VIEW_ANNOTS) {
                        // The annotation settings are read back before the pane goes away, so the
                        // shared fields reflect the user's latest sort and search.
                        if (_viewPageAnnots != null) {
                            _viewPageAnnots.hide(fl);
                            annotSortAsc = _viewPageAnnots._sortAsc;
                            annotSortMode = _viewPageAnnots._sortMode;
                            annotSearchStr = _viewPageAnnots._currentSearchAnnot;
                        }
                    } else if (_currentPage == PDFACTION_VIEW_METRICS) {
                        if (_viewPageMetrics != null) {
                            _viewPageMetrics.hide(fl);
                        }
                    } else if (_currentPage == PDFACTION_VIEW_RELATED) {
                        if (_viewPageRealated != null) {
                            _viewPageRealated.hide(fl);
                        }
                    } else if (_currentPage == PDFACTION_VIEW_REFERENCES) {
                        if (_viewPageReferences != null) {
                            _viewPageReferences.hide(fl);
                        }
                    } else if (_currentPage == PDFACTION_VIEW_SUPPLEMENTS) {
                        if (_viewPageSupplements != null) {
                            _viewPageSupplements.hide(fl);
                        }
                    } else if (_currentPage == PDFACTION_VIEW_AIASSISTANT) {
                        if (_viewPageAIAssistant != null) {
                            _viewPageAIAssistant.hide(fl);
                        }
                    }

                    // Show active view
                    _currentPage = page;
                    // The notes, figures, annotations and metrics panes each send a toolkit-viewed
                    // analytics event every time they are shown. The related, references and
                    // supplements panes send none.
                    if (_currentPage == PDFACTION_VIEW_NOTES) {
                        setTitle(av, R.string.pdfaction_notes);
                        if (_viewPageNotes == null) {
                            _viewPageNotes = new PDFNotesView(_docPtr, _viewId);
                        }
                        _viewPageNotes.show(fl);
                        RCMixpanel.Companion.instance().sendProp(RCMixpanel.Event.ITEM_TOOLKIT_VIEWED, "PDF Viewer", "item_toolkit_type", "notes");
                    } else if (_currentPage == PDFACTION_VIEW_FIGURES) {
                        setTitle(av, R.string.pdfaction_figures);
                        if (_viewPageFigures == null) {
                            _viewPageFigures = new PDFFiguresView(_docPtr, _viewId);
                        }
                        _viewPageFigures.show(fl);
                        RCMixpanel.Companion.instance().sendProp(RCMixpanel.Event.ITEM_TOOLKIT_VIEWED, "PDF Viewer", "item_toolkit_type", "figures");
                    } else if (_currentPage == PDFACTION_VIEW_ANNOTS) {
                        setTitle(av, R.string.pdfaction_annotations);
                        if (_viewPageAnnots == null) {
                            _viewPageAnnots = new PDFAnnotsView(_docPtr, _viewId);
                        }
                        // The stored sort, search and selected annotation are pushed in on every
                        // show, because the pane object may have been reused across a hide().
                        _viewPageAnnots._sortAsc = annotSortAsc;
                        _viewPageAnnots._sortMode = annotSortMode;
                        _viewPageAnnots._currentSearchAnnot = annotSearchStr;
                        _viewPageAnnots._selectedAnnotation = _selectedAnnotation;
                        _viewPageAnnots.show(fl, annotSearchStr);
                        RCMixpanel.Companion.instance().sendProp(RCMixpanel.Event.ITEM_TOOLKIT_VIEWED, "PDF Viewer", "item_toolkit_type", "annotations");
                    } else if (_currentPage == PDFACTION_VIEW_METRICS) {
                        setTitle(av, R.string.pdfaction_metrics);
                        if (_viewPageMetrics == null) {
                            _viewPageMetrics = new PDFMetricsView(_docPtr, _viewId);
                        }
                        _viewPageMetrics.show(fl);
                        RCMixpanel.Companion.instance().sendProp(RCMixpanel.Event.ITEM_TOOLKIT_VIEWED, "PDF Viewer", "item_toolkit_type", "metrics");
                    } else if (_currentPage == PDFACTION_VIEW_RELATED) {
                        setTitle(av, R.string.pdfaction_related);
                        if (_viewPageRealated == null) {
                            _viewPageRealated = new PDFRelatedView(_docPtr, _viewId);
                        }
                        _viewPageRealated.show(fl);
                    } else if (_currentPage == PDFACTION_VIEW_REFERENCES) {
                        setTitle(av, R.string.pdfaction_references);
                        if (_viewPageReferences == null) {
                            _viewPageReferences = new PDFReferencesView(_docPtr, _viewId);
                        }
                        _viewPageReferences.show(fl);
                    } else if (_currentPage == PDFACTION_VIEW_SUPPLEMENTS) {
                        setTitle(av, R.string.pdfaction_supplements);
                        if (_viewPageSupplements == null) {
                            _viewPageSupplements = new PDFSupplementsView(_docPtr, _viewId);
                        }
                        _viewPageSupplements.show(fl);
                    } else if (_currentPage == PDFACTION_VIEW_AIASSISTANT) {
                        setTitle(av, R.string.pdfaction_aiassistant);
                        if (_viewPageAIAssistant == null) {
                            _viewPageAIAssistant = new PDFAIAssistantView(_docPtr, _viewId, _articleId);
                        }
                        // The session id, limit and usage are copied on every show, so values from
                        // a later updateHasAIAssistant call reach a pane that already exists.
                        _viewPageAIAssistant.aiAssistantSessionId = _aiAssistantSessionId;
                        _viewPageAIAssistant.aiAssistantLimit = _aiAssistantLimit;
                        _viewPageAIAssistant.aiAssistantUsed = _aiAssistantUsed;
                        if (_viewState != null) {
                            if (_viewState.has("_viewPageAIAssistant")) {
                                RCJSONObject viewPageAIAssistantState = _viewState.jsonObjectFor("_viewPageAIAssistant");
                                _viewPageAIAssistant.loadState(viewPageAIAssistantState);
                                // Removing the entry keeps later switches back to this pane from
                                // overwriting its live state with the old snapshot.
                                _viewState.remove("_viewPageAIAssistant");
                            }
                        }
                        _viewPageAIAssistant.show(fl);

                        Vector<Pair<String, Object>> props = new Vector<>();
                        if (_aiAssistantLimit != 1000000) {
                            props.add(new Pair<>("ai_questions_quota", _aiAssistantLimit));
                        } else {
                            props.add(new Pair<>("ai_questions_quota", JSONObject.NULL));
                        }
                        props.add(new Pair<>("ai_articles_selected", 1));
                        RCMixpanel.Companion.instance().sendProps(RCMixpanel.Event.AI_CHAR_STARTED, "PDF Viewer", props);
                    }
                    // Button highlighting and visibility are refreshed only on an actual pane
                    // change, not on the same-page reload path.
                    setupButtons();
                }
            }
        }
    }

    /**
     * Counts the entries in the metadata's inline_references array whose type is "figure". It
     * returns 0 when the array is missing or not valid. For example, entries typed figure, table
     * and figure give 2.
     */
    private int countFigures(RCJSONObject metadata) {
        RCJSONArray inlineReferences = metadata.arrayForKey("inline_references");
        if (inlineReferences != null && inlineReferences.valid()) {
            int figures = 0;
            for (int i = 0; i < inlineReferences.length(); i++) {
                RCJSONObject inlineReference = inlineReferences.jsonObjectFor(i);
                String type = inlineReference.stringForKey("type");
                if (type != null && type.equals("figure")) {
                    ++figures;
                }
            }

            return figures;
        }

        return 0;
    }

    /**
     * Keeps _currentPage only if the loaded document can back it: references needs a non-empty
     * references array, figures needs at least one figure, metrics, annotations and related need a
     * non-empty doi, supplements is always allowed, and the AI pane needs _hasAIAssistant.
     * Anything else becomes notes. Nothing changes while no document is loaded.
     */
    private void validatePage() {
        if (_docPtr != null && _docPtr.doc != null) {
            // AI Assistant
            if (_currentPage == PDFACTION_VIEW_AIASSISTANT && !_hasAIAssistant) {
                _currentPage = PDFACTION_VIEW_NOTES;
                return;
            }

            // Figures
            PdfDocObject doc = _docPtr.doc;
            RCJSONObject dmd = doc.getDocumentMetadata();
            if (dmd != null) {
                RCJSONArray aReferences = dmd.arrayForKey("references");
                if (aReferences != null && aReferences.length() > 0) {
                    // For example, with the figures pane requested, no figure references and a
                    // non-empty doi, none of these returns match, so the page falls through to
                    // notes.
                    if (_currentPage == PDFACTION_VIEW_REFERENCES) {
                        return;
                    }
                }

                int figures = countFigures(dmd);
                if (figures > 0) {
                    if (_currentPage == PDFACTION_VIEW_FIGURES) {
                        return;
                    }
                }
            }

            // DOI
            String doi = doc.getObjectValue("doi");
            if (doi != null && doi.length() > 0) {
                if (_currentPage == PDFACTION_VIEW_METRICS || _currentPage == PDFACTION_VIEW_ANNOTS || _currentPage == PDFACTION_VIEW_RELATED) {
                    return;
                }
            }

            if (_currentPage == PDFACTION_VIEW_SUPPLEMENTS || (_currentPage == PDFACTION_VIEW_AIASSISTANT && _hasAIAssistant)) {
                return;
            }

            _currentPage = PDFACTION_VIEW_NOTES;
        }
    }

    private void hideComponents() {
    }

    /**
     * Marks the active pane's button as selected and shows or hides the optional buttons using the
     * same metadata and doi tests as validatePage. The notes and annotations buttons are never
     * hidden here. Visibility is left as it was when no document is loaded.
     */
    private void setupButtons() {
        MainActivity main_activity = MainActivity.main();
        if (main_activity.isDestroyed()) { return; }

        View av = main_activity.findViewById(R.id.pdf_action_view);
        if (av != null) {
            RCButton btnNotes = (RCButton)av.findViewById(R.id.pdf_action_notes);
            RCButton btnFigures = (RCButton)av.findViewById(R.id.pdf_action_figures);
            RCButton btnAnnots = (RCButton)av.findViewById(R.id.pdf_action_annots);
            RCButton btnMetrics = (RCButton)av.findViewById(R.id.pdf_action_metrics);
            RCButton btnRelative = (RCButton)av.findViewById(R.id.pdf_action_relative);
            RCButton btnReferences = (RCButton)av.findViewById(R.id.pdf_action_references);
            RCButton btnSupplements = (RCButton)av.findViewById(R.id.pdf_action_supplements);
            RCButton btnAIAssistant = (RCButton)av.findViewById(R.id.pdf_action_aiassistant);

            RCStyle.styleToolbarButton2(btnNotes, "note_regular", _currentPage == PDFACTION_VIEW_NOTES);
            RCStyle.styleToolbarButton2(btnFigures, "figure_regular", _currentPage == PDFACTION_VIEW_FIGURES);
            RCStyle.styleToolbarButton2(btnAnnots, "annot_regular", _currentPage == PDFACTION_VIEW_ANNOTS);
            RCStyle.styleToolbarButton2(btnMetrics, "metrics2_regular", _currentPage == PDFACTION_VIEW_METRICS);
            RCStyle.styleToolbarButton2(btnRelative, "relative_regular", _currentPage == PDFACTION_VIEW_RELATED);
            RCStyle.styleToolbarButton2(btnReferences, "references_regular", _currentPage == PDFACTION_VIEW_REFERENCES);
            RCStyle.styleToolbarButton2(btnSupplements, "supplement_regular", _currentPage == PDFACTION_VIEW_SUPPLEMENTS);
            RCStyle.styleToolbarButton2(btnAIAssistant, "aiassistant_mono", _currentPage == PDFACTION_VIEW_AIASSISTANT);

            if (_docPtr != null && _docPtr.doc != null) {
                PdfDocObject doc = _docPtr.doc;

                if (!Settings.Companion.getAIEnabled()) {
                    btnAIAssistant.setVisibility(View.GONE);
                } else {
                    btnAIAssistant.setVisibility(View.VISIBLE);
                }

                RCJSONObject dmd = doc.getDocumentMetadata();

                // Supplements
                btnSupplements.setVisibility(View.VISIBLE);

                // References and figures start hidden, so when the metadata is missing or invalid
                // both stay hidden.
                btnReferences.setVisibility(View.GONE);
                btnFigures.setVisibility(View.GONE);

                if (dmd != null && dmd.valid()) {
                    // References
                    RCJSONArray aReferences = dmd.arrayForKey("references");
                    if (aReferences != null && aReferences.length() > 0) {
                        btnReferences.setVisibility(View.VISIBLE);
                    }

                    // Figures
                    btnFigures.setVisibility(countFigures(dmd) == 0 ? View.GONE : View.VISIBLE);
                }
                // Metrics and related appear only when the document has a non-empty doi.
                btnMetrics.setVisibility(View.GONE);
                btnRelative.setVisibility(View.GONE);
                // DOI
                String doi = doc.getObjectValue("doi");
                if (doi != null && doi.length() > 0) {
                    btnMetrics.setVisibility(View.VISIBLE);
                    btnRelative.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Every pane button passes always=false, so tapping the active pane's button does not rebuild
     * it.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pdf_action_notes) {
            switchToPane(PDFACTION_VIEW_NOTES, false);
        } else if (id == R.id.pdf_action_metrics) {
            switchToPane(PDFACTION_VIEW_METRICS, false);
        } else if (id == R.id.pdf_action_figures) {
            switchToPane(PDFACTION_VIEW_FIGURES, false);
        } else if (id == R.id.pdf_action_relative) {
            switchToPane(PDFACTION_VIEW_RELATED, false);
        } else if (id == R.id.pdf_action_references) {
            switchToPane(PDFACTION_VIEW_REFERENCES, false);
        } else if (id == R.id.pdf_action_annots) {
            switchToPane(PDFACTION_VIEW_ANNOTS, false);
        } else if (id == R.id.pdf_action_supplements) {
            switchToPane(PDFACTION_VIEW_SUPPLEMENTS, false);
        } else if (id == R.id.pdf_action_aiassistant) {
            switchToPane(PDFACTION_VIEW_AIASSISTANT, false);
        } else if (id == R.id.pdf_action_close) {
            touchedClose();
        }
    }

    /**
     * Posts the toggle on the current thread's handler 100 ms later, so it runs after this click
     * callback has returned. It reads _parent only when it runs, so a hide() in between turns it
     * into a no-op.
     */
    private void touchedClose() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_parent != null) {
                    _parent.toggleActionView();
                }
            }
        }, 100);
    }

    /**
     * Has an effect only while the panel is visible. It clears the changed flag, but only the
     * annotations pane, and only when it is the active pane, actually reloads.
     */
    public void reload() {
        if (!_isHidden) {
            changed = false;
            if (_viewPageAnnots != null && _currentPage == PDFACTION_VIEW_ANNOTS) {
                _viewPageAnnots.reload();
            }
        }
    }

    /**
     * Skips quietly when the layout has no title view.
     */
    private void setTitle(View av, int resourceId) {
        TextView tv = (TextView)av.findViewById(R.id.pdf_action_title);
        if (tv != null) {
            tv.setText(resourceId);
        }
    }

    public int currentPage() {
        return _currentPage;
    }

    /**
     * Stores the AI availability, session and quota for the AI pane to pick up on its next show.
     * When isActive is set it rebuilds the open panel. The extra switch to notes covers the case
     * where no document is loaded, because validatePage then leaves the AI page in place.
     */
    public void updateHasAIAssistant(boolean hasAIAssistant, boolean isActive, int chatLimit, int chatUsed, String aiAssistantSessionId) {
        _hasAIAssistant = hasAIAssistant;
        _aiAssistantSessionId = aiAssistantSessionId;
        _aiAssistantLimit = chatLimit;
        _aiAssistantUsed = chatUsed;
        if (isActive) {
            loadComponents();
            if (_currentPage == PDFACTION_VIEW_AIASSISTANT && !hasAIAssistant) {
                switchToPane(PDFACTION_VIEW_NOTES, true);
            }
        }
    }

    /**
     * Only keeps the object. It is read the next time the AI pane is shown.
     */
    public void loadState(RCJSONObject pdfActionViewState) {
        _viewState = pdfActionViewState;
    }

    /**
     * Builds a new object that holds the AI pane's state under "_viewPageAIAssistant". It is empty
     * when that pane has never been created, so loadState on it later restores nothing.
     */
    public RCJSONObject getState() {
        RCJSONObject pdfActionViewState = new RCJSONObject();
        if (_viewPageAIAssistant != null) {
            RCJSONObject viewPageAIAssistantState = _viewPageAIAssistant.getState();
            pdfActionViewState.setObjectForKey(viewPageAIAssistantState, "_viewPageAIAssistant");
        }
        return pdfActionViewState;
    }

    /**
     * Takes effect the next time the annotations pane is shown, and is cleared by hide().
     */
    public void setActiveAnnotation(String annot) {
        _selectedAnnotation = annot;
    }

}
