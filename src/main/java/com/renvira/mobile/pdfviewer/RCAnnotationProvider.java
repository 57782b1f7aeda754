/*
 * Finds, draws and syncs annotations for one open PDF. A single-thread executor scans queued
 * pages: it draws inline reference marks from the article metadata and rebuilds synced highlights,
 * underlines, strikeouts, notes and freehand ink from the document's item annotations, then hands
 * each finished page to an AnnotationsFound listener on the UI thread. Pages enter through start
 * or queue, and queue sets _workerActive and launches the scan, whose steps recheck that flag so
 * cancel and reload can stop it. User edits travel the other way: addToAnnotsCache records them,
 * resetFlushTimer debounces them, and flushAnnotsCache runs on the same executor, so a flush never
 * overlaps a page scan. _loadedAnnots, keyed by annotation name, is the shared registry that keeps
 * items from being drawn twice and lets sync messages find what to merge or remove.
 */
package com.renvira.mobile.pdfviewer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Pair;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.annotations.StrikeOutAnnotation;
import com.pspdfkit.annotations.UnderlineAnnotation;
import com.pspdfkit.document.PdfDocument;
import com.renvira.mobile.MainActivity;
import com.renvira.mobile.document.ItemAnnotationObject;
import com.renvira.mobile.document.ItemAnnotations;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.document.PdfDocViews;
import com.renvira.mobile.document.SyncedObject;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class RCAnnotationProvider {
    /**
     * Set when the scan takes its first page and cleared only when the whole task ends; findText
     * and findTextAtPage return -1 while it is set.
     */
    private boolean				_working = false;
    private int 				_articleId = 0;
    /**
     * Zero-based page indexes waiting to be scanned, consumed from the front; every access
     * synchronizes on the vector itself because start and queue fill it from other threads.
     */
    private final Vector<Integer> 		_pageQueue = new Vector<Integer>();
    /**
     * Pages already scanned, so queuePage will not queue them again; reload empties it so every
     * page can be scanned anew.
     */
    private final Vector<Integer> 		_pagesProcessed = new Vector<Integer>();
	private Activity 					_context;
    /**
     * Replaced with a fresh empty vector at the start of each page's reference pass; the worker
     * hands whatever it holds to the listener.
     */
    private Vector<Annotation> 			_foundAnnotations = new Vector<Annotation>();
	private AnnotationsFound  			_listener;
	private PdfReaderView   _parentView;
    private RCJSONObject 				_pdfReferences;
    /**
     * When set, processInlineReference ignores every inline reference.
     */
    private boolean 					_referencesInvalid = false;
    /**
     * Inline references that could not be placed on the current page, kept for processNotFoundRefs
     * to retry.
     */
    private Vector<RCJSONObject> 		_notFoundReferences;
    /**
     * Synced items whose text could not be located; reset per page by findInlineReferences and
     * created lazily by processSyncAnnotation when that reset has not run.
     */
    private Vector<RCJSONObject> 		_notFoundAnnotations;

    /**
     * Passed unchanged to PDFTools.bottomLinesFromRect when drawing author marks.
     */
    private static float 				blowx = 1.5f;
    private static float 				blowy = 1.0f;
    private String 						_docId;

    /**
     * Serialises text searches and annotation passes. The page scan, findText, findTextAtPage,
     * getLoadedAnnotation and the sync message handler all take it.
     */
    private Object 						_sessionLock = new Object();

    /**
     * Count of synced item annotations. findAnnotations overwrites it with the count for the page
     * just scanned, and other methods move it by one; flushAnnotsCache only tests whether it is
     * above zero.
     */
    protected int 						syncAnnotsCount = 0;
    private Future<?> 				    _annotsTask = null;
    private Future<?>				    _flushsTask = null;
    /**
     * Each flag is set just before its task is submitted and cleared in that task's finally block,
     * so isBusy reports true from submission until completion.
     */
    private boolean                     _annotTaskActive = false;
    private boolean                     _flushTaskActive = false;

	/**
	 * One thread runs both the page scan and the flush, so they execute one after the other in
	 * submission order.
	 */
	private ExecutorService _worker = Executors.newSingleThreadExecutor();
	/**
	 * Cooperative stop flag. queue and resetFlushTimer set it, cancel and reload clear it, and the
	 * scan and search loops return early when it is false.
	 */
	private boolean 					_workerActive = false;

	/**
	 * Pending user edits keyed by annotation name, each pairing an operation ("create", "update"
	 * or "remove") with the annotation. A newer job for the same name replaces the older one.
	 * Guarded by synchronizing on the map.
	 */
	protected final HashMap<String, Pair<String, Annotation>>
	_annJobsQueue = new HashMap<String, Pair<String, Annotation>>();

    /**
     * A Handler made with no arguments binds to the Looper of the constructing thread, so the
     * posted flush runnable runs there.
     */
    private final Handler _flushHandler = new Handler();

    /**
     * Names of annotations already present in the PDF mapped to the annotations. It stays null
     * until loadAllAnnots finds the document, and the public accessors return early while it is
     * null.
     */
    HashMap<String, Annotation> 		_loadedAnnots = null;
	/**
	 * Inline references grouped by zero-based page, built once in updateInlineReferences.
	 */
	HashMap<Integer, ReferenceCache> 	_pdfReferencesCache;

    /**
     * Counts submitted scan tasks; being static, it is shared by all providers.
     */
    private static int threadCount;
	private PdfDocument 				_pdfDoc;
	/**
	 * One flag per page, sized from the page count given to the constructor.
	 */
	private final boolean []			_annotsFounds;

	/**
	 * Per-page bucket holding inline reference objects in metadata order.
	 */
	private class ReferenceCache {
		Vector<RCJSONObject> refs = new Vector<RCJSONObject>();
		Vector<Integer> refids = new Vector<Integer>();
	}

	/**
	 * Callback for finished pages. The default found does nothing, so callers subclass it. The
	 * worker calls it on the UI thread with the page index, but only when the page's vector is
	 * non-empty and the view still has a document.
	 */
	public static class AnnotationsFound {
		public void found(Vector<Annotation> annotations, int page) {
		}
	};

    /**
     * The activity comes from MainActivity.main() rather than from the view. doc_pages sizes the
     * per-page flags and must be at least 1, because clear writes index 0.
     */
    public RCAnnotationProvider (PdfReaderView view, String docId, PdfDocument pdfDoc, int doc_pages, AnnotationsFound listener, int articleId) {
    	_parentView = view;
    	_articleId = articleId;
    	_context = MainActivity.main();
    	_docId = docId;
		_pdfDoc = pdfDoc;
		_annotsFounds = new boolean[doc_pages];
		for (int i = 0; i < doc_pages; i++)
			_annotsFounds[i] = false;
		_listener = listener;
	}

    /**
     * Resets every per-page flag, then marks page 0 as done.
     */
    public void clear() {
    	for (int i = 0; i < _annotsFounds.length; i++) {
    		_annotsFounds[i] = false;
    	}
    	_annotsFounds[0] = true;
    }

    /**
     * Clears the stop flag, then polls isBusy every 25 ms for up to 100 tries (about 2.5 seconds),
     * giving running tasks time to reach a _workerActive check. An interrupted sleep does not
     * count as a try. The method returns even if a task is still running.
     */
    public void cancel() {
    	if (_worker != null) {
    		_workerActive = false;
    		
    		int tries = 100;
    		while (_worker != null && tries > 0 && isBusy()) {
    			try {
    				Thread.sleep(25);
    				tries -= 1;
    				Helpers.log("pdf", " annot provider cancel " + tries);
    			} catch (InterruptedException t) {
    			}
    		}
    	}
    }
    
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Each search gets a fresh session, so cached page text and match positions never carry over
	 * between pages or searches.
	 */
	private RCAnnotSession sessionForPage(int page) {
    	RCAnnotSession session = new RCAnnotSession();
    	session.page = page;
    	session.provider = this;
    	return session;
    }

    /**
     * Returns at once while a scan task is active; pages queued meanwhile are picked up by the
     * running loop. The task first loads the PDF's existing annotations and the reference metadata
     * that later steps need. It then pops pages until the queue is empty or _workerActive goes
     * false.
     */
    public void startWorker() {
		if (_annotTaskActive)
			return; /* already started */

		_annotTaskActive = true;
		_annotsTask = _worker.submit(()-> {
				try {
					/* Worker looper - find page annotations */
					loadAllAnnots();
					updateInlineReferences();

					// Checked under the queue's own lock because queue and start add pages from
					// other threads.
					synchronized(_pageQueue) {
						if (_pageQueue.size() == 0)
							return; /* Nothing to do at all */
					}

					PdfDocManager.PdfDocPtr docObject = PdfDocViews.getDocumentObject(_docId);
					if (docObject.doc == null) {
						return;
					}

					// The document sha for this article decides which synced items belong to this
					// PDF in findAnnotations.
					String docSha = docObject.doc.shaFor(_articleId);
					
					while (true) {
						Integer pageId;
						synchronized(_pageQueue) {
							if (_pageQueue.size() == 0) 
								break;
							// Popping from the front processes pages in the order start and queue
							// added them, nearest to the requested page first.
							pageId = _pageQueue.get(0);
							_pageQueue.remove(0); /* pop the page */
						}
						
						int pageid = pageId.intValue();
						// Tells the view a page search has begun; the matching false call comes
						// after the page is recorded as processed.
						_parentView.onAnnotationsSearch(true);

		        		_working = true;
						RCAnnotSession session = sessionForPage(pageid);
						
						// Both passes change the session and _loadedAnnots. The lock keeps
						// findText and sync messages from running between them.
						synchronized(_sessionLock) {
							findInlineReferences(session);
							findAnnotations(session, docSha);
						}

						// Captured in a final local so the UI-thread runnable keeps this page's
						// vector even after the next page replaces the field.
						final Vector<Annotation> foundAnnotations = _foundAnnotations;
		
						if (!_workerActive)
							break;

						if (foundAnnotations.size() > 0 && _parentView.getDoc() != null) {
							if (!_workerActive) {
								break;	
							}
							// The runnable may run after cancel, so it rechecks the stop flag
							// before calling the listener.
							_context.runOnUiThread(new Runnable() {
									public void run() {
										if (!_workerActive) {
											_annotTaskActive = false;
											return;
										}
										if (_listener != null) {
											_listener.found(foundAnnotations, pageid);
										}
									}
								});
						}
						
						// Recorded after the page is handled so queuePage refuses it until reload
						// clears the list.
						synchronized(_pagesProcessed) {
							_pagesProcessed.add(pageId);
						}

						_parentView.onAnnotationsSearch(false);

						if (!_workerActive)
							break;

						// A short pause between pages.
						try {
							Thread.sleep(10);						
						} catch (InterruptedException i) {
						}
					}
				} 
				catch (Exception e) {
					// Any exception ends the whole scan. It is reported, and the finally block
					// clears the busy flags so startWorker can run again.
					MainActivity.sentryError(e);
				} finally {
					_working = false;
					_annotTaskActive = false;
				}
			}
		);

		// Counted once per submitted task.
		threadCount += 1;
    }
    
    
    /**
     * Resets the per-page result and not-found lists before the reference search, so each page
     * starts empty. Nothing happens when the metadata is not loaded, the worker is stopped, or
     * there is no view.
     */
    void findInlineReferences(RCAnnotSession session) {
    	if (_pdfReferences == null)
    		return;
		if (!_workerActive)
			return;
		if (_parentView == null)
			return;
		
		_foundAnnotations = new Vector<Annotation>(64);
		_notFoundReferences = new Vector<RCJSONObject>();
		_notFoundAnnotations = new Vector<RCJSONObject>();
		if (!_pdfReferences.has("inline_references"))
			return;
        
        /* Find the inline references on the page */
		findReferences(session);
    }
    
    /**
     * The body runs only while _pdfReferences is null, so the metadata and page cache are built
     * once per provider. Each reference's "page" is one-based text stored under page minus one, so
     * "3" lands in the bucket for index 2. Invalid metadata leaves both fields null, and the next
     * scan tries again.
     */
    void updateInlineReferences() {
    	if (_pdfReferences == null) {
			PdfDocManager.PdfDocPtr docObject = PdfDocViews.getDocumentObject(_docId);
	    	if (docObject == null || docObject.doc == null) {
	    		return;
	    	}
	    	RCJSONObject article = docObject.doc.getDocumentMetadata();
	    	if (!article.valid()) {
	    		return;
	    	}
	    	_pdfReferencesCache = new HashMap<Integer, ReferenceCache>();
	    	_pdfReferences = article;
	    	/* Cache the references by page */
	    	if (_pdfReferences.has("inline_references")) {
		    	RCJSONArray refs = _pdfReferences.getObjectJSONArray("inline_references");
		    	
		    	for (int i = 0; i < refs.length(); i++) {
		    		RCJSONObject ref = refs.jsonObjectFor(i);
					// Integer.parseInt throws on a missing or non-numeric page; the exception ends
					// the scan task through its catch block.
					int page = Integer.parseInt(ref.getString("page")) - 1;
					if (_pdfReferencesCache.containsKey(page)) {
						ReferenceCache rc = _pdfReferencesCache.get(page);
						rc.refs.add(ref);
					} else {
						ReferenceCache rc = new ReferenceCache();
						rc.refs.add(ref);
						_pdfReferencesCache.put(page, rc);
					}
				}
	    	}
    	}
    }

    /**
     * Dispatches one inline reference by the first letter of its type: 'a' draws an author mark,
     * while 'r' and 'f' draw marks built with boundingLinesFromRect. Other letters are ignored.
     * References for another page are skipped, and ones that fail to place are kept in
     * _notFoundReferences for a later retry.
     */
    private void processInlineReference(RCJSONObject ref, PdfDocument pdfDoc, RCAnnotSession session) {
    	String pageStr = ref.getString("page");
		int page = Integer.parseInt(pageStr) - 1;
		if (session.page != page || _referencesInvalid)
			return;
		
		String typeStr = ref.getString("type");
		if (typeStr.charAt(0) == 'a') {
			/* annotation by reference list author */
			boolean added = processInlineReferenceAuthor(ref, pdfDoc, session);
			if (!added) {
				_notFoundReferences.add(ref);
			}
		} else if (typeStr.charAt(0) == 'r') {
			boolean added = processInlineReferenceReference(ref, pdfDoc, session);
			if (!added) {
				_notFoundReferences.add(ref);
			}
		} else if (typeStr.charAt(0) == 'f') {
			boolean added = processInlineReferenceFigure(ref, pdfDoc, session);
			if (!added) {
				_notFoundReferences.add(ref);
			}
		}
	}

	/**
	 * Returns true when the author mark is already drawn (its name is in _loadedAnnots) or is
	 * placed now. Stored rects skip the text search; otherwise the prepared text is searched
	 * across the whole page. Only a result of exactly 1 draws the mark and any other result is
	 * logged, while any positive result counts as handled.
	 */
	boolean processInlineReferenceAuthor(RCJSONObject ref, PdfDocument pdfDoc, RCAnnotSession session) {
		String text = ref.getString("text");
		if (text == null || text.length() == 0)
			return false;
		
		// 5 matches the value later given to setUserInfo for author marks, so the lookup finds a
		// mark drawn on an earlier pass.
		String name = PDFTools.nameFrom(ref, 5);
		if (_loadedAnnots.containsKey(name))
			return true;
		
		String prepared = PDFTools.prepareString(text, true);

		int added;
		RCJSONArray rectsArray = ref.getObjectJSONArray("rects");
		
		if (rectsArray != null && rectsArray.length() != 0)
			added = 1;
		else
			added = PDFTools.findOccurenceOfStringPSPDF(prepared, Integer.MAX_VALUE, session);
		
		// Checked after the possibly long search so a stopped scan does not draw.
		if (!_workerActive)
			return false;
				
		if (added == 1) {
			createAuhtorAnnotation(session.start, session.end, ref, pdfDoc, session.page);
		} else {
			Helpers.log("ench", String.format(Locale.ENGLISH, " can't find author %d %s", session.page, prepared));
		}
		
		if (added > 0)
			return true;
		
		return false;
	}

	/**
	 * Uses the reference's stored rects when present; otherwise asks the PDF for the text rects of
	 * characters start through end inclusive, so start 40 and end 45 request 6 characters.
	 * Generated rects are written back into the reference, so later scans skip the search.
	 */
	private void createAuhtorAnnotation(int start, int end, RCJSONObject ref, PdfDocument pdfDoc, int page) {
		InkAnnotation ink;
		List<List<PointF>> lines;
		Vector<RectF> rects;
		RCJSONArray arr;
		
		RectF boundsRect = new RectF();
		rects = null;
		arr = ref.getObjectJSONArray("rects");
		if (arr != null && arr.length() > 0) {
			rects = PDFTools.rectsFromJsonArray(arr, boundsRect);
		}
		
		boolean generatedRects = false;
		if (rects == null || rects.size() == 0) {
			/* No rects passed in, find them in the pdf */
			List<RectF> theseRects = _pdfDoc.getPageTextRects(page, start, end - start + 1);
			if (theseRects != null && theseRects.size() > 0) {
				rects = new Vector<RectF>();
				for (RectF r : theseRects) {
					rects.add(r);
				}
				if (rects.size() > 0) {
					generatedRects = true;
				}
			}
		}
		
		// Nothing is drawn when neither stored nor generated rects exist.
		if (rects == null)
			return;
		
		RCJSONArray generated = new RCJSONArray();
		
		lines = PDFTools.bottomLinesFromRect(rects, generatedRects, generated, blowx, blowy);

		ink = new InkAnnotation(page);
		// addToAnnotsCache ignores the "rcpapp" creator, so these generated marks are never queued
		// for sync.
		ink.setCreator("rcpapp");
		ink.setLines(lines);
		ink.setColor(Color.argb(0xff, 42, 45, 190));
		ink.setAlpha(0.6f);
		ink.setLineWidth(1.2f);
		PDFTools.setUserInfo(ref, _pdfReferences.arrayForKey("authors"), null, 5, ink);
		// The ink is added and registered only while the view has a fragment and is open.
		// Otherwise its name stays out of _loadedAnnots, and a later scan of the page tries again.
		if (_parentView.getPDFFragment() != null && !_parentView.viewClosed()) {
			PdfBaseView.addAnnotationToPage(_parentView.getPDFFragment(), ink);
			_loadedAnnots.put(ink.getName(), ink);
		}

		/* We've identified rects from pdf text, set them in the reference */
		if (generatedRects) {
			ref.putObject("rects", generated);
		}
	}
	
	/**
	 * Places an inline citation mark and returns true when it is drawn now or already drawn. With
	 * stored rects it draws at once. Otherwise it finds the preceding text, then looks for the
	 * citation within 20 characters after it, and accepts the match only when the citation starts
	 * no more than 10 characters past the end of the preceding text.
	 */
	boolean processInlineReferenceReference(RCJSONObject ref, PdfDocument pdfDoc, RCAnnotSession session) {
		if (!_workerActive)
			return false;
		if (ref == null)
			return false;

		String text = ref.getString("text");
		if (text == null)
			return false;
		
		String name = PDFTools.nameFrom(ref, 6);
		if (_loadedAnnots.containsKey(name))
			return true;

		String prepared = PDFTools.prepareString(text, true);
		
		String preceedingText = PDFTools.prepareString(ref.getString("preceeding_text"), true);
		int added;
		
		RCJSONArray rectsArray = ref.getObjectJSONArray("rects");
		if (rectsArray.valid() && rectsArray.length() != 0) {
			added = 1;
		} else {
			
			// Remembers each session position (curr, start, end) seen after a preceding-text
			// match; meeting one again means the search has cycled, so the loop ends as not found.
			HashMap<String, String> foundList = new HashMap<String, String>();
			while (true) {
				if (!_workerActive) {
					return false;
				}
				
				int maxDistance = Integer.MAX_VALUE;
				boolean cachePreceeding = false;
				int foundPreceeding = 1;
				// With preceding text, the citation search is limited to 20 characters and the
				// distance test below applies. Without it, the first match anywhere on the page is
				// accepted.
				if (preceedingText != null) {
					foundPreceeding = PDFTools.findOccurenceOfStringPSPDF(preceedingText, Integer.MAX_VALUE, session);
					maxDistance = 20;
					cachePreceeding = true;
				}

				// A stop during the search ends here with true, so the reference is not put on the
				// not-found list.
				if (!_workerActive)
					return true;

				if (foundPreceeding == 0)
					return false;
			
				// The citation search starts where the preceding text ended.
				session.start = session.end;
				int cpend = session.end;
				
				String foundStr = String.format(Locale.ENGLISH, "%d,%d,%d", session.curr, session.start, session.end);
				
				added = PDFTools.findOccurenceOfStringPSPDF(prepared, maxDistance, session); 
				
				if (!_workerActive) {
					return true;
				}

				/* added could be -1 */
				if (added < 0) {
					added = 1;
				}

				if (foundList.containsKey(foundStr)) {
					added = 0;
					break;
				}
				
				foundList.put(foundStr, foundStr);
				
				if (added == 0) 
					break;
			
				// Example: the preceding text ends at 200 and the citation starts at 206, so range
				// is 6 and the match is kept. A start of 215 gives 15, and the loop looks for the
				// next preceding-text match instead.
				int range = Math.abs(session.start - cpend);
				if (range <= 10 || !cachePreceeding)
					break;
				
				/* Now ensure we're within the last 20 characters of the preceeding text */				
			}
		}

		if (added > 0) {
			createReferenceAnnotation(session.start, session.end, ref, pdfDoc, session.page);
		}
		
		if (added > 0)
			return true;
		
		return false;		
	}

	/**
	 * Same rect handling as the author mark, but the ink follows boundingLinesFromRect, and its
	 * user info carries the reference's "references" array with the value 6.
	 */
	private void createReferenceAnnotation(int start, int end, RCJSONObject ref, PdfDocument pdfDoc, int page) {
		InkAnnotation ink;
		List<List<PointF>> lines;
		Vector<RectF> rects;
		RCJSONArray arr;
		
		RectF boundsRect = new RectF();
		rects = null;
		arr = ref.getObjectJSONArray("rects");
		if (arr != null && arr.length() > 0) {
			rects = PDFTools.rectsFromJsonArray(arr, boundsRect);
		}
		
		boolean generatedRects = false;
		if (rects == null || rects.size() == 0) {
			/* No rects passed in, find them in the pdf */
			List<RectF> theseRects = _pdfDoc.getPageTextRects(page, start, end - start + 1);
			if (theseRects != null && theseRects.size() > 0) {
				rects = new Vector<RectF>();
				for (RectF r : theseRects) {
					rects.add(r);
				}
				if (rects.size() > 0) {
					generatedRects = true;
				}
			}
		}
		
		if (rects == null)
			return;
		
		RCJSONArray generated = new RCJSONArray();
		
		lines = PDFTools.boundingLinesFromRect(rects, generatedRects, generated);

		ink = new InkAnnotation(page);
		ink.setCreator("rcpapp");
		ink.setLines(lines);
		ink.setColor(Color.argb(0xff, 42, 45, 190));
		ink.setAlpha(0.6f);
		ink.setLineWidth(1.2f);
		PDFTools.setUserInfo(ref, null, ref.arrayForKey("references"), 6, ink);
		
		if (_parentView.getPDFFragment() != null && !_parentView.viewClosed()) {
			_loadedAnnots.put(ink.getName(), ink);
			PdfBaseView.addAnnotationToPage(_parentView.getPDFFragment(), ink);
		}
		
		/* We've identified rects from pdf text, set them in the reference */
		if (generatedRects) {
			ref.putObject("rects", generated);
		}
	}
	
	/**
	 * Same search as processInlineReferenceReference, including the 20-character window and the
	 * 10-character distance test, but a match is drawn by createReferenceFigure.
	 */
	boolean processInlineReferenceFigure(RCJSONObject ref, PdfDocument pdfDoc, RCAnnotSession session) {
		
		if (!_workerActive)
			return false;
		if (ref == null)
			return false;

		String text = ref.getString("text");
		if (text == null)
			return false;

		
		String name = PDFTools.nameFrom(ref, 6);
		if (_loadedAnnots.containsKey(name))
			return true;
		
		String prepared = PDFTools.prepareString(text, true);
		
		String preceedingText = PDFTools.prepareString(ref.getString("preceeding_text"), true);
		int added;
		
		RCJSONArray rectsArray = ref.getObjectJSONArray("rects");
		if (rectsArray.valid() && rectsArray.length() != 0) {
			added = 1;
		} else {
			
			HashMap<String, String> foundList = new HashMap<String, String>();
			while (true) {
				if (!_workerActive) {
					return false;
				}
				
				int maxDistance = Integer.MAX_VALUE;
				boolean cachePreceeding = false;
				int foundPreceeding = 1;
				if (preceedingText != null) {
					foundPreceeding = PDFTools.findOccurenceOfStringPSPDF(preceedingText, Integer.MAX_VALUE, session);
					maxDistance = 20;
					cachePreceeding = true;
				}

				if (!_workerActive)
					return true;

				if (foundPreceeding == 0)
					return false;
			
				session.start = session.end;
				int cpend = session.end;
				
				String foundStr = String.format(Locale.ENGLISH, "%d,%d,%d", session.curr, session.start, session.end);
				
				added = PDFTools.findOccurenceOfStringPSPDF(prepared, maxDistance, session); 
				
				if (!_workerActive) {
					return true;
				}

				/* added could be -1 */
				if (added < 0) {
					added = 1;
				}

				if (foundList.containsKey(foundStr)) {
					added = 0;
					break;
				}
				
				foundList.put(foundStr, foundStr);
				
				if (added == 0) 
					break;
			
				int range = Math.abs(session.start - cpend);
				if (range <= 10 || !cachePreceeding)
					break;
				
				/* Now ensure we're within the last 20 characters of the preceeding text */				
			}
		}
		
		if (added > 0) {
			createReferenceFigure(session.start, session.end, ref, pdfDoc, session.page);
		}
		
		if (added > 0)
			return true;
		
		return false;		
	}
	
	/**
	 * Identical to createReferenceAnnotation except that the user info is given the value 7.
	 */
	private void createReferenceFigure(int start, int end, RCJSONObject ref, PdfDocument pdfDoc, int page) {
		InkAnnotation ink;
		List<List<PointF>> lines;
		Vector<RectF> rects;
		RCJSONArray arr;
		
		RectF boundsRect = new RectF();
		rects = null;
		arr = ref.getObjectJSONArray("rects");
		if (arr != null && arr.length() > 0) {
			rects = PDFTools.rectsFromJsonArray(arr, boundsRect);
		}
		
		boolean generatedRects = false;
		if (rects == null || rects.size() == 0) {
			/* No rects passed in, find them in the pdf */
			List<RectF> theseRects = _pdfDoc.getPageTextRects(page, start, end - start + 1);
			if (theseRects != null && theseRects.size() > 0) {
				rects = new Vector<RectF>();
				for (RectF r : theseRects) {
					rects.add(r);
				}
				if (rects.size() > 0) {
					generatedRects = true;
				}
			}
		}
		
		if (rects == null)
			return;
		
		RCJSONArray generated = new RCJSONArray();
		
		lines = PDFTools.boundingLinesFromRect(rects, generatedRects, generated);

		ink = new InkAnnotation(page);
		ink.setCreator("rcpapp");
		ink.setLines(lines);
		ink.setColor(Color.argb(0xff, 42, 45, 190));
		ink.setAlpha(0.6f);
		ink.setLineWidth(1.2f);
		PDFTools.setUserInfo(ref, null, ref.arrayForKey("references"), 7, ink);
		
		if (_parentView.getPDFFragment() != null && !_parentView.viewClosed()) {
			_loadedAnnots.put(ink.getName(), ink);
			PdfBaseView.addAnnotationToPage(_parentView.getPDFFragment(), ink);
		}
		
		/* We've identified rects from pdf text, set them in the reference */
		if (generatedRects) {
			ref.putObject("rects", generated);
		}
	}
	
	/**
	 * Retries unplaced 'r' references on this page with ever shorter preceding text, keeping its
	 * second half each time. For 24 characters it tries the last 12, then 6, then 3, and stops
	 * once the text is under 4 characters or an attempt succeeds. Page index 0 and pages whose
	 * text cannot be read are skipped. The shortened text replaces preceeding_text in the
	 * reference itself, and exceptions end the retries silently.
	 */
	private void processNotFoundRefs(PdfDocument pdfDoc, RCAnnotSession session) {
		int page = session.page;
		String doc = session.text();
		if (page == 0 || pdfDoc == null || doc == null) {
			return;
		}
		
		try {
			for (int i = 0; i < _notFoundReferences.size(); i++) {
				RCJSONObject ref = _notFoundReferences.get(i);
	
				String typeStr = ref.getString("type");
				if (typeStr.charAt(0) != 'r') {
					continue;
				}
				
				String preceedingText = ref.getString("preceeding_text");
				if (preceedingText == null) {
					continue;
				}
				
				// Example: 40 characters of preceding text on a page of 3000 prepared characters
				// set cachedMaxIndex to 1540.
				session.cachedMaxIndex = preceedingText.length() + (doc.length() / 2);

				/* Retry with the preceeding text cut in half each time */
				String newText = preceedingText;
				int l = newText.length();
				for (; l >= 4; l = newText.length()) {
					newText = newText.substring(l / 2);
					ref.remove("preceeding_text");
					ref.put("preceeding_text", newText);
					// Each attempt restarts the search from the beginning of the page.
					session.start = 0;
					session.curr = 0;
					boolean good = processInlineReferenceReference(ref, pdfDoc, session);
					if (good) {
						// l is zeroed so the log below reports only references that were never
						// placed.
						l = 0;
						break;
					}	
				}

				if (l > 0) {
					Helpers.log("ench", String.format(Locale.ENGLISH, " can't find inline %d %s", page, PDFTools.prepareString(preceedingText, true)));
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Drops the annotation from the registry by name and lowers syncAnnotsCount by one, even when
	 * the name was not registered.
	 */
	public void deleteLoadedAnnotation(Annotation annot) {
		if (_loadedAnnots == null || annot == null)
			return;
		_loadedAnnots.remove(annot.getName());
		syncAnnotsCount -= 1;
	}
	
	/**
	 * The lookup runs under _sessionLock, so the map is not read while a page scan or a sync
	 * message changes it.
	 */
	public Annotation getLoadedAnnotation(String userName) {
		if (_loadedAnnots == null)
			return null;
		
		if (userName == null)
			return null;
		
		synchronized (_sessionLock) {
			if (!userName.contains("RENVIRA_ANNOT_ITEM")) {
				// Names without the item suffix are reduced to their last ':'-separated component
				// plus the suffix, e.g. "x:123" looks up "123|RENVIRA_ANNOT_ITEM".
				userName = String.format(Locale.ENGLISH, "%s|RENVIRA_ANNOT_ITEM", Helpers.components(userName, ":").lastElement());
			}
			
			if (_loadedAnnots.containsKey(userName)) {
				return _loadedAnnots.get(userName);
			}
			
			return null;
		}
	}
	
	/**
	 * Only annotations whose names contain ANNOT_ENCH or ANNOT_ITEM are registered and counted.
	 * Other annotations, and any call made before loadAllAnnots has built the map, are ignored.
	 */
	public void addLoadedAnnotation(Annotation annot) {
		if (_loadedAnnots == null)
			return;
		
		if (annot == null)
			return;
		
		String name = annot.getName();
		if (name != null && (name.contains("ANNOT_ENCH") || name.contains("ANNOT_ITEM"))) {
			_loadedAnnots.put(name, annot);
			syncAnnotsCount += 1;
		}
	}
	
	/**
	 * Builds _loadedAnnots once from the PDF's highlight, strikeout, underline, ink, note and
	 * stamp annotations. An annotation carrying an item id whose record is missing or marked
	 * deleted is removed from the page together with its note image, and is not registered. Of the
	 * rest, only names containing ANNOT_ENCH or ANNOT_ITEM are kept. Without a document object the
	 * map stays null.
	 */
	void loadAllAnnots() {
		if (_loadedAnnots == null) {
	    	PdfDocManager.PdfDocPtr docObject = PdfDocViews.getDocumentObject(_docId);
	    	if (docObject != null && docObject.doc != null) {
		    	_loadedAnnots = new HashMap<String, Annotation>();
		    	EnumSet<AnnotationType> at = EnumSet.noneOf(AnnotationType.class);
		    	at.add(AnnotationType.HIGHLIGHT);
		    	at.add(AnnotationType.STRIKEOUT);
		    	at.add(AnnotationType.UNDERLINE);
		    	at.add(AnnotationType.INK);
		    	at.add(AnnotationType.NOTE);
		    	at.add(AnnotationType.STAMP);

		        List<Annotation> allAnnots = _pdfDoc.getAnnotationProvider().getAllAnnotationsOfType(at);

		        /* Clean up unknown items */
		        for (Annotation a: allAnnots) {
		        	if (a.getType() == AnnotationType.LINK || a.getType() == AnnotationType.WIDGET)
		        		continue;
		        	
		        	String id = PDFTools.annotIdFrom(a);
		        	if (id != null) {
	    				ItemAnnotationObject iao = docObject.doc.getDocumentAnnots().findAnnot(id, false);
		        		
		        		if (iao == null || iao.deleted()) {
		        			Helpers.log("annot", "remove annot " + id + " " + a.getName());
		        			_pdfDoc.getAnnotationProvider().removeAnnotationFromPage(a);
		        			_parentView.removeAnnotationNoteImage(a);
		        			continue;
		        		}		        		
		        	}

		        	String name = a.getName();
		        	if (name != null && (name.contains("ANNOT_ENCH") || name.contains("ANNOT_ITEM")))
		        		_loadedAnnots.put(a.getName(), a);
		        }
		        
		        Helpers.log("pdf", "loadedAnnots = " + _loadedAnnots.size());
	    	}
		}
	}
	
	/**
	 * Inline references are handled only when _articleId is zero or negative. Each reference
	 * cached for the page is processed while the worker is active. The failures then get the
	 * shortened-preceding-text retry when the PDF fragment exists.
	 */
	private void findReferences(RCAnnotSession session) {
		if (_articleId > 0)
			return;
		
    	if (!_pdfReferences.has("inline_references"))
    		return;

		RCJSONArray refs;
    	if (_pdfReferencesCache != null) {
    		if (_pdfReferencesCache.containsKey(session.page)) {
    			ReferenceCache cache = _pdfReferencesCache.get(session.page);
    			for (int i = 0; i < cache.refs.size(); i++) {
    				RCJSONObject ref = cache.refs.elementAt(i);
        			if (_workerActive)
	        			processInlineReference(ref, _pdfDoc, session);
    			}
    		}
    	} else {
	        refs = _pdfReferences.getObjectJSONArray("inline_references");
			for (int i = 0; i < refs.length(); i++) {
				RCJSONObject ref = refs.jsonObjectFor(i);
				if (!_workerActive)
					processInlineReference(ref, _pdfDoc, session);
			}
    	}

    	if (_workerActive) {
    		if (_parentView.getPDFFragment() != null) {
    			processNotFoundRefs(_pdfDoc, session);
    		}
		}
	}
	
    /**
     * Rebuilds synced item annotations for the session's page. Each item that exists, is not
     * deleted, has JSON data, starts on this page and passes the sha test is either merged into
     * the matching PDF annotation or created from scratch. The loop stops early once the worker is
     * stopped.
     */
    private void findAnnotations(RCAnnotSession session, String docSha) {
    	PdfDocManager.PdfDocPtr docObject = PdfDocViews.getDocumentObject(_docId);
		if (docObject == null || docObject.doc == null)
			return;
		
		ItemAnnotations annots = docObject.doc.getDocumentAnnots();
		Vector<String> itemAnnotIds = ItemAnnotations.annotationIds(_docId, session.page, docSha);
		
		if (itemAnnotIds != null && itemAnnotIds.size() > 0) {
			// Overwritten with this page's item count.
			syncAnnotsCount = itemAnnotIds.size();

	        Iterator<String> i = itemAnnotIds.iterator();
        	
	        while (i.hasNext()) {
	        	String annotId = i.next();
        		ItemAnnotationObject iao = annots.findAnnot(annotId, false);                		
        		if (iao == null) {
        			continue;
        		} else if (iao.deleted()) {
        			continue;
        		}
        		
        		if (!_workerActive)
        			break;
        		
            	RCJSONObject ee = iao.jsonData();
            	if (ee == null || ee.length() <= 0) {
            		continue;
            	}

				String modified = ee.stringForKey("modified");
				String sha = ee.stringForKey("sha256");
				String id = ee.stringForKey("id");

            	int page = ee.numberForKey("page_start").intValue();
            	if (page != session.page)
            		continue;
            	
            	// The sha test applies only when the document has a sha and either the item has
            	// one or an article id is set. With a document sha, _articleId 0 and no item sha,
            	// the item is kept; with _articleId 4 and no item sha, it is skipped. When both
            	// shas are present they must be equal.
            	if (docSha != null && (sha != null || _articleId != 0)) {
		    		if (sha == null || !docSha.equals(sha))
		            	continue;            		
            	}

            	// PDF annotations for synced items are named with the item id plus this suffix,
            	// the same key getLoadedAnnotation builds.
            	String name = String.format(Locale.ENGLISH, "%s|RENVIRA_ANNOT_ITEM", id);
            	Annotation a = _loadedAnnots.get(name);
    			
            	if (a != null) {
    				Date dt = a.getModifiedDate(); /* local annot */
    				// The synced data is merged when the local annotation has no modification
    				// date, or when Helpers.datePriority returns true for the local date against
    				// the item's modified value.
    				if (dt == null || Helpers.datePriority(Helpers.stringFromDate(dt), modified)) {
    					mergeAnnotChanges(a, ee, docSha);
    				}
    			} else {
					// Drawing can add keys such as "rects" to ee. A larger key count afterwards,
					// for example 9 growing to 10, means new data, which is saved back to the
					// item.
					int csize = ee.length();
					processSyncAnnotation(session, ee, docSha);
					if (csize < ee.length()) {
    					/* Store annotation data that was extended while processing */
            			iao.saveWithJson(ee);
            		}
    			}
            			
	        }
		}
	}
	
	/**
	 * Creates the PDF annotation for one synced item when the shas match or either is missing, and
	 * the start page lies inside the PDF. The type string picks the builder, and unknown types
	 * count as added. Items a builder could not place go to _notFoundAnnotations, and any
	 * exception skips the item silently. session is null when called from a sync message.
	 */
	private void processSyncAnnotation(RCAnnotSession session,
									   RCJSONObject ee,
									   String docSha) {
		// page_start is used as a zero-based page index, matching its comparison with session
		// pages and the page count.
		int rangeStart = ee.getObjectInt("page_start");
		String sha = ee.stringForKey("sha256");
		if (sha != null) {
			// Lowercased before comparing with the document sha.
			sha = sha.toLowerCase();
		}
		
		if (docSha == null || sha == null || docSha.equals(sha))  {
			Integer pagestart = ee.numberForKey("page_start");
			// A missing page_start passes this check.
			if (pagestart == null || pagestart.intValue() < _pdfDoc.getPageCount()) {
				try
				{
					String type = ee.getString("type");
					
					boolean added = false;
					if (type.equals("highlight")) {
						added = processBasicReference(session, ee, _pdfDoc, rangeStart, 0);
					} else if (type.equals("underline")) {
						added = processBasicReference(session, ee, _pdfDoc, rangeStart, 1);
					} else if (type.equals("strikethrough")) {
						added = processBasicReference(session, ee, _pdfDoc, rangeStart, 2);
					} else if (type.equals("note")) {
						added = processNoteReference(ee, _pdfDoc, rangeStart);
					} else if (type.equals("freehand")) {
						added = processFreeHandReference(ee, _pdfDoc, rangeStart);
					} else {
						added = true;
					}

					if (!added) {
						if (_notFoundAnnotations == null)
							_notFoundAnnotations = new Vector<RCJSONObject>();
						_notFoundAnnotations.add(ee);
					}
				}
				catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Builds an ink annotation on page rangeStart from the item's paths. It returns true in every
	 * case, including no paths or a failed merge, so freehand items never land in the not-found
	 * list.
	 */
	private boolean processFreeHandReference(RCJSONObject ee, PdfDocument pdfDoc, int rangeStart) {
		RCJSONArray paths = ee.getObjectJSONArray("paths");
		if (paths == null || paths.length() == 0) {
			return true;
		}
		
		InkAnnotation freehand = new InkAnnotation(rangeStart);
		// The "rcpdf" creator lets later user edits of this annotation pass the creator checks in
		// addToAnnotsCache and flushAnnotsCache.
		freehand.setCreator("rcpdf");
		
		boolean create = PDFTools.mergeFreehandData(freehand, ee, 0.0f, 0.0f, rangeStart);
		
		if (!create) {
			return true;
		}
		
		if (_parentView.getPDFFragment() != null && !_parentView.viewClosed()) {
			_loadedAnnots.put(freehand.getName(), freehand);

			PdfBaseView.addAnnotationToPage(_parentView.getPDFFragment(), freehand);
		}
		return true;
	}
	
	private boolean processNoteReference(RCJSONObject ee, PdfDocument pdfDoc, int rangeStart) {
		RCJSONArray positionJSONArray = ee.getObjectJSONArray("position");
		if (positionJSONArray == null || positionJSONArray.length() == 0) {
			return true;
		}
		
		PointF position = PDFTools.pointFromJsonArray(positionJSONArray);
		String note = ee.getString("note");
		
		// Notes get a fixed 32-unit square centred on the stored point: a position of (100, 200)
		// gives left 84, top 184, right 116 and bottom 216.
		float noteSize = 32.0f;
		
		RectF rect = new RectF(
				position.x - (noteSize / 2.0f),
				position.y - (noteSize / 2.0f),
				position.x + (noteSize / 2.0f),
				position.y + (noteSize / 2.0f));
		NoteAnnotation noteAnnot = new NoteAnnotation(rangeStart, rect, note, "Note");
		noteAnnot.setCreator("rcpdf");
		
		// A false merge result leaves the note undrawn but still reports success.
		boolean create = PDFTools.mergeNoteData(noteAnnot, ee, 0.0f, 0.0f, rangeStart);
		
		if (!create) {
			return true;
		}
		
		if (_parentView.getPDFFragment() != null && !_parentView.viewClosed()) {
			_loadedAnnots.put(noteAnnot.getName(), noteAnnot);

			PdfBaseView.addAnnotationToPage(_parentView.getPDFFragment(), noteAnnot);
		}
		return true;
	}
	
	/**
	 * Locates the text for highlight, underline and strikeout items; style 0, 1 and 2 select the
	 * builder. Stored rects skip the search, and the builders then ignore the bounds. The method
	 * returns false only when a search was needed and found nothing; a missing quote counts as
	 * done.
	 */
	boolean processBasicReference(RCAnnotSession session, RCJSONObject ee, PdfDocument pdfDoc, int rangeStart, int style) {
		String preceeding = ee.getString("preceeding_text");
		String quote = ee.getString("text");
		
		if (quote == null)
			return true;

		RCJSONArray rectsArray = ee.getObjectJSONArray("rects");
		if (rectsArray == null || rectsArray.length() == 0) {
			// A sync message supplies no session, so one is made for the item's page.
			if (session == null)
				session = sessionForPage(rangeStart);
			// Without stored rects, the preceding text, when present, and the quote are searched
			// as one string joined by a space.
			String searchText = preceeding != null ? preceeding + " " + quote : quote;
			int found = PDFTools.findOccurenceOfStringPSPDF(PDFTools.prepareString(searchText, true), Integer.MAX_VALUE, session);
			if (found <= 0)
				return false;
			// The match ends at the quote's last compared character; only the quote is marked, and its
			// trailing wildcards match no text.
			session.start = session.end - PDFTools.lengthWithoutTrailingWildcards(PDFTools.prepareString(quote, true)) + 1;
		}
		
		int start = session != null ? session.start : -1;
		int end = session != null ? session.end : -1;
		
		if (style == 0) {
			createHighlightAnnotation(start, end, ee, pdfDoc, rangeStart);
		} else if (style == 1) {
			createUnderlineAnnotation(start, end, ee, pdfDoc, rangeStart);
		} else if (style == 2) {
			createStrikeoutAnnotation(start, end, ee, pdfDoc, rangeStart);
		}
		return true;
	}

	/**
	 * Uses stored rects, or the PDF's text rects for characters start through end when both bounds
	 * are non-negative. Found rects are always written back to the item as "rects". The merge step
	 * can veto creation; a created highlight is registered, added to the page and given a note
	 * image.
	 */
	private void createHighlightAnnotation(int start, int end, RCJSONObject ee, PdfDocument pdfDoc, int rangeStart) {
		RectF boundsRect = new RectF();
		Vector<RectF> rects = null;
		RCJSONArray arr = ee.getObjectJSONArray("rects");
		if (arr != null && arr.length() > 0) {
			rects = PDFTools.rectsFromJsonArray(arr, boundsRect);
		}
		
		if (rects == null || rects.size() == 0) {
			if (end < 0 || start < 0) {
				return;
			}
			
			/* No rects passed in, find them in the pdf */
			List<RectF> theseRects = _pdfDoc.getPageTextRects(rangeStart, start, end - start + 1);
			if (theseRects != null && theseRects.size() > 0) {
				rects = new Vector<RectF>();
				RCJSONArray convertedRects = new RCJSONArray();
				for (RectF r : theseRects) {
					rects.add(r);
					convertedRects.put(PDFTools.rect2Array(r));
				}
				ee.putObject("rects", convertedRects);
			}
		}
		
		if (rects == null)
			return;
		
		HighlightAnnotation highlight = new HighlightAnnotation(rangeStart, rects);

		highlight.setCreator("rcpdf");
		
		boolean create = PDFTools.mergeHighlightData(highlight, ee, 0.0f, 0.0f, rangeStart);
		
		if (!create) {
			return;
		}

		if (_parentView.getPDFFragment() != null && !_parentView.viewClosed()) {
			_loadedAnnots.put(highlight.getName(), highlight);

			PdfBaseView.addAnnotationToPage(_parentView.getPDFFragment(), highlight);

			_parentView.addAnnotationNoteImage(highlight, true);
		}
	}

	/**
	 * Same flow as the highlight, except that rects are written back only when they were generated
	 * from page text.
	 */
	private void createUnderlineAnnotation(int start, int end, RCJSONObject ee, PdfDocument pdfDoc, int rangeStart) {
		RectF boundsRect = new RectF();
		Vector<RectF> rects = null;
		RCJSONArray arr = ee.getObjectJSONArray("rects");
		if (arr != null && arr.length() > 0) {
			rects = PDFTools.rectsFromJsonArray(arr, boundsRect);
		}
		
		boolean generatedRects = false;
		if (rects == null || rects.size() == 0) {
			if (end < 0 || start < 0) {
				return;
			}
			
			/* No rects passed in, find them in the pdf */
			List<RectF> theseRects = _pdfDoc.getPageTextRects(rangeStart, start, end - start + 1);
			if (theseRects != null && theseRects.size() > 0) {
				rects = new Vector<RectF>();
				for (RectF r : theseRects) {
					rects.add(r);
				}
				if (rects.size() > 0) {
					generatedRects = true;
				}
			}
		}
		
		if (rects == null)
			return;
		
		RCJSONArray convertedRects = new RCJSONArray();
		// Only generated rects are converted; stored ones are left as they are.
		for (int i = 0; i < rects.size(); i++) {
			RectF path = rects.get(i);
			if (generatedRects) {
				convertedRects.put(PDFTools.rect2Array(path));
			}
		}
		if (generatedRects)
			ee.putObject("rects", convertedRects);
		
		UnderlineAnnotation underline = new UnderlineAnnotation(rangeStart, rects);
		underline.setCreator("rcpdf");
		
		boolean create = PDFTools.mergeUnderlineData(underline, ee, 0.0f, 0.0f, rangeStart);

		if (!create) {
			return;
		}
		
		if (_parentView.getPDFFragment() != null && !_parentView.viewClosed()) {
			_loadedAnnots.put(underline.getName(), underline);
			PdfBaseView.addAnnotationToPage(_parentView.getPDFFragment(), underline);
			_parentView.addAnnotationNoteImage(underline, true);
		}
	}

	/**
	 * Same flow as createUnderlineAnnotation, using a strikeout annotation and mergeStrikeoutData.
	 */
	private void createStrikeoutAnnotation(int start, int end, RCJSONObject ee, PdfDocument pdfDoc, int rangeStart) {
		RectF boundsRect = new RectF();
		Vector<RectF> rects = null;
		RCJSONArray arr = ee.getObjectJSONArray("rects");
		if (arr != null && arr.length() > 0) {
			rects = PDFTools.rectsFromJsonArray(arr, boundsRect);
		}
		
		boolean generatedRects = false;
		if (rects == null || rects.size() == 0) {
			if (end < 0 || start < 0) {
				return;
			}
			
			/* No rects passed in, find them in the pdf */
			List<RectF> theseRects = _pdfDoc.getPageTextRects(rangeStart, start, end - start + 1);
			if (theseRects != null && theseRects.size() > 0) {
				rects = new Vector<RectF>();
				for (RectF r : theseRects) {
					rects.add(r);
				}
				if (rects.size() > 0) {
					generatedRects = true;
				}
			}
		}
		
		if (rects == null)
			return;
		
		RCJSONArray convertedRects = new RCJSONArray();
		for (int i = 0; i < rects.size(); i++) {
			RectF path = rects.get(i);
			if (generatedRects) {
				convertedRects.put(PDFTools.rect2Array(path));
			}
		}
		if (generatedRects)
			ee.putObject("rects", convertedRects);
		
		StrikeOutAnnotation strikeout = new StrikeOutAnnotation(rangeStart, rects);
		strikeout.setCreator("rcpdf");
		
		boolean create = PDFTools.mergeStrikeoutData(strikeout, ee, 0.0f, 0.0f, rangeStart);
		
		if (!create) {
			return;
		}
		
		if (_parentView.getPDFFragment() != null && !_parentView.viewClosed()) {
			_loadedAnnots.put(strikeout.getName(), strikeout);
			PdfBaseView.addAnnotationToPage(_parentView.getPDFFragment(), strikeout);
			_parentView.addAnnotationNoteImage(strikeout, true);
		}
	}

	/**
	 * Merges synced annotation data into an annotation that is already in the PDF.
	 */
	private boolean mergeAnnotChanges(Annotation annot, RCJSONObject ee, String docSha) {
		// Returns false without touching the annotation when both shas exist and differ, or when
		// page_start lies beyond the PDF.
		String sha = ee.stringForKey("sha256");
		if (sha != null) {
			sha = sha.toLowerCase();
		}

		if (docSha != null && sha != null && !docSha.equals(sha)) {
			return false;
		}

		Integer pagestart = ee.numberForKey("page_start");
		if (pagestart != null) {
			if (pagestart.intValue() >= _pdfDoc.getPageCount()) {
				return false;
			}
		}

		// The view's listener is switched off around the merge and back on afterwards, even when
		// no branch matches.
		_parentView.setListenerActive(false);
		
		boolean added = false;
		// The concrete annotation class picks the merge helper; any other class leaves added
		// false.
		if (annot instanceof StrikeOutAnnotation) {
			StrikeOutAnnotation strikeout; strikeout = (StrikeOutAnnotation) annot;
			added = PDFTools.mergeStrikeoutData(strikeout, ee, 0.0f, 0.0f, strikeout.getPageIndex());
		} else if (annot instanceof HighlightAnnotation) {
			HighlightAnnotation highlight; highlight = (HighlightAnnotation) annot;
			added = PDFTools.mergeHighlightData(highlight, ee, 0.0f, 0.0f, highlight.getPageIndex());
		} else if (annot instanceof UnderlineAnnotation) {
			UnderlineAnnotation underline; underline = (UnderlineAnnotation) annot;
			added = PDFTools.mergeUnderlineData(underline, ee, 0.0f, 0.0f, underline.getPageIndex());
		} else if (annot instanceof NoteAnnotation) {
			NoteAnnotation note = (NoteAnnotation) annot;
			added = PDFTools.mergeNoteData(note, ee, 0.0f, 0.0f, note.getPageIndex());
		} else if (annot instanceof InkAnnotation) {
			InkAnnotation ink = (InkAnnotation) annot;
			added = PDFTools.mergeFreehandData(ink, ee, 0.0f, 0.0f, ink.getPageIndex());
		}
		
		// The fragment is told about the change only when the merge reported success.
		if (added && _parentView.getPDFFragment() != null) {
			_parentView.getPDFFragment().notifyAnnotationHasChanged(annot);
		}
		
		_parentView.setListenerActive(true);
		
		return added;
	}

    /**
     * Queues a page index when it lies inside the PDF, has not been processed and is not already
     * waiting, and returns whether it was queued. The two lists are checked under their own locks,
     * one after the other.
     */
    private boolean queuePage(int page, PdfDocument pdfDoc) {
    	boolean operation = false;
    	if (page >= 0 && page < pdfDoc.getPageCount()) {
    		/* Check if page was processed */
    		synchronized(_pagesProcessed) {
	    		for (Integer pid : _pagesProcessed) {
	    			if (pid.intValue() == page) {
	    				return false;
	    			}
	    		}
    		}

    		/* Check if page is already queued */
    		synchronized(_pageQueue) {
		    	for (Integer pid : _pageQueue) {
		    		if (pid.intValue() == page) {
		    			return false;
		    		}
		    	}
		    	
		    	_pageQueue.add(page); /* Queue up the page operation */
		    	operation = true;
    		}
    	}
    	
    	return operation;
    }
    
    /**
     * Queues startPage and up to fuzz pages on each side, then sets _workerActive and starts the
     * scan. Example: startPage 5 with fuzz 2 tries 5, 5, 4, 6, 3, 7. The second 5 is rejected as
     * already queued, and queuePage drops out-of-range pages near the ends.
     */
    public void queue(int startPage, int fuzz, PdfDocument pdfDoc) {
		_pdfDoc = pdfDoc;

    	/* Start forward and back processing at page */
		for (int i = 0; i <= fuzz; i++) {
    		queuePage(startPage - i, pdfDoc);
    		queuePage(startPage + i, pdfDoc);
    	}
		
    	/* Start the worker again */
    	_workerActive = true;
    	// If a scan is already running, startWorker returns, and the running loop takes the new
    	// pages from the queue.
    	startWorker();
    }

	/**
	 * Fills the queue with every page, alternating outward from page: page 2 of 5 gives 2, 1, 3,
	 * 0, 4. A negative page is clamped to 0, and with a page count of 0, page 0 is still queued.
	 * Unlike queuePage it does not skip processed or already queued pages, and it neither sets
	 * _workerActive nor starts the worker.
	 */
	public void start(int page, int pageCount, PdfDocument pdfDocument) {
		_pdfDoc = pdfDocument;
    	if (page < 0)
    		page = 0;

    	synchronized(_pageQueue) {
    		int forwardPage = page;
    		int backPage = page;
    	
    		_pageQueue.add(page);
    		while (true) {
    			backPage -= 1;
    			if (backPage >= 0)
    				_pageQueue.add(backPage);
    			forwardPage += 1;
    			if (forwardPage < pageCount)
    				_pageQueue.add(forwardPage);
    			if (backPage < 0 && forwardPage >= pageCount)
    				break;
    		}
		}
	}
	
	/**
	 * Stops the scan and forgets processed pages. It then waits in 100 ms steps, with no limit,
	 * until neither task is active, and queues every page again from 0. Scanning resumes only when
	 * queue is called next.
	 */
	public void reload() {
		if (_pdfDoc != null) {
			_workerActive = false;
			synchronized(_pagesProcessed) {
				_pagesProcessed.clear();
			}
			
			while (_worker != null && isBusy()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			
			if (_pdfDoc != null) {
				start(0, _pdfDoc.getPageCount(), _pdfDoc);
			}
		}
	}

	/**
	 * Applies a sync message on the UI thread. The document is reloaded, then under _sessionLock
	 * the ids in "added" are created, those in "removed" are taken off the PDF and those in
	 * "updated" are merged, in that order.
	 */
	public void reloadWithInfo(RCJSONObject info) {
		if (_pdfDoc != null) {
			PdfDocManager.PdfDocPtr ptr = PdfDocViews.getDocumentObject(_docId);
			if (ptr != null && ptr.doc != null && _pdfDoc != null) {
				MainActivity.main().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ptr.doc.reload();
						synchronized(_sessionLock) {
							RCJSONArray removed = info.arrayForKey("removed");
							RCJSONArray added = info.arrayForKey("added");
							RCJSONArray updated = info.arrayForKey("updated");

							if (added != null && added.length() > 0) {
								for (int i = 0; i < added.length(); i++) {
									String annotId = added.stringAt(i);
									annotationCreate(ptr, annotId);
								}
							}

							if (removed != null && removed.length() > 0) {
								for (int i = 0; i < removed.length(); i++) {
									String annotId = removed.stringAt(i);
									annotationRemove(ptr, annotId);
								}
							}

							if (updated != null && updated.length() > 0) {
								for (int i = 0; i < updated.length(); i++) {
									String annotId = updated.stringAt(i);
									annotationUpdate(ptr, annotId);
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Merges the item's current data into the PDF annotation registered under the remote id built
	 * from the item id. Items missing from the document or never drawn are skipped.
	 */
	private void annotationUpdate(PdfDocManager.PdfDocPtr ptr, String annotId) {
		ItemAnnotations annots = ptr.doc.getDocumentAnnots();
		synchronized (annots) {
			ItemAnnotationObject iao = annots.findAnnot(annotId, false);
			if (iao != null) {
				String sha = ptr.doc.shaFor(_articleId);
				String name = SyncedObject.remoteId(
						String.format(Locale.ENGLISH,
								"%s|RENVIRA_ANNOT_ITEM", annotId));
				Annotation a = _loadedAnnots.get(name);
				if (a != null) {
					RCJSONObject ee = iao.jsonData();
					mergeAnnotChanges(a, ee, sha);
				}
			}
		}
	}

	/**
	 * Removes the drawn annotation and its registry entry and lowers syncAnnotsCount by one; ids
	 * that were never drawn change nothing.
	 */
	private void annotationRemove(PdfDocManager.PdfDocPtr ptr, String annotId) {
		ItemAnnotations annots = ptr.doc.getDocumentAnnots();
		synchronized (annots) {
			annots.findAnnot(annotId, false);
			String name = SyncedObject.remoteId(
					String.format(Locale.ENGLISH,
							"%s|RENVIRA_ANNOT_ITEM", annotId));
			Annotation a = _loadedAnnots.get(name);
			if (a != null) {
				syncAnnotsCount -= 1;
				_pdfDoc.getAnnotationProvider().removeAnnotationFromPage(a);
				_loadedAnnots.remove(name);
			}
		}
	}

	/**
	 * Counts the item and builds its PDF annotation through processSyncAnnotation with no session,
	 * so text-based items search their own page.
	 */
	private void annotationCreate(PdfDocManager.PdfDocPtr ptr, String annotId) {
		ItemAnnotations annots = ptr.doc.getDocumentAnnots();
		synchronized (annots) {
			String sha = ptr.doc.shaFor(_articleId);
			ItemAnnotationObject iao = annots.findAnnot(annotId, false);
			SyncedObject.remoteId(
					String.format(Locale.ENGLISH,
							"%s|RENVIRA_ANNOT_ITEM", annotId));
			if (iao != null) {
				syncAnnotsCount += 1;
				RCJSONObject ee = iao.jsonData();
				processSyncAnnotation(null, ee, sha);
			}
		}
	}
	
	/**
	 * Reads the text rects between startIndex and endIndex on the page,
	 * stores their bounding box in boundsRect and returns the rects.
	 */
	Vector<RectF> rectsFromGlyphs(int pageIndex, int startIndex, int endIndex, RectF boundsRect) {
		// Requests end - start + 1 characters, so start 10 and end 14 read 5 characters. An empty
		// result returns null and leaves boundsRect unchanged.
		List<RectF> temp = _pdfDoc.getPageTextRects(pageIndex, startIndex, endIndex - startIndex + 1);

		if (temp.size() == 0)
			return null;

		Vector<RectF> rects = new Vector<RectF>();
		
		float xmin = Float.MAX_VALUE;
		float xmax = -Float.MAX_VALUE;
		float ymin = Float.MAX_VALUE;
		float ymax = -Float.MAX_VALUE;
			
		for (int i = 0; i < temp.size(); i++) {
			RectF r = temp.get(i);
			if (r.left < xmin) {
				xmin = r.left;
			}
			if (r.right > xmax) {
				xmax = r.right;
			}
			if (r.top < ymin) {
				ymin = r.top;
			}
			// Both edges of each rect feed both extremes, so the bounds hold whichever way a
			// rect's top and bottom are ordered.
			if (r.bottom < ymin) {
				ymin = r.bottom;
			}
			if (r.bottom > ymax) {
				ymax = r.bottom;
			}
			if (r.top > ymax) {
				ymax = r.top;
			}
			rects.add(r);
		}

		boundsRect.left = xmin;
		boundsRect.right = xmax;
		// bottom receives the smallest y and top the largest: rects spanning y 670 to 700 give
		// bottom 670 and top 700.
		boundsRect.bottom = ymin;
		boundsRect.top = ymax;
		
		return rects;
	}
	
    /**
     * Returns page when the prepared term is found on it, filling boundsRect with the match's
     * bounds, and -1 otherwise. It also returns -1 while a scan is running or no PDF is set.
     */
    public int findTextAtPage(String term, RectF boundsRect, int page) {
    	if (_working || _pdfDoc == null) {
    		return -1;
    	}
		
		synchronized(_sessionLock) {
	    	RCAnnotSession session;

			/* filter search term */
			term = PDFTools.prepareString(term, true);
			session = sessionForPage(page);

			// Only a result of exactly 1 counts as found; other values, including -1, are misses.
			boolean found = PDFTools.findOccurenceOfStringPSPDF(term, Integer.MAX_VALUE, session) == 1;
			if (found) {
				if (session.end < 0 || session.start < 0)
					return -1;
				rectsFromGlyphs(session.page, session.start, session.end, boundsRect);
				return page; /* Found at least the first occurence. */
			}
			
	    	return -1;
		}
    }

    /**
     * Searches from startPage to the last page, then from startPage - 1 back to 0, and returns the
     * first page with a match, filling boundsRect. For startPage 3 of 5, the order is 3, 4, 2, 1,
     * 0.
     */
    public int findText(String text, RectF boundsRect, int startPage) {
    	if (_working || _pdfDoc == null) {
    		return -1;
    	}

		synchronized(_sessionLock) {
	    	/* Start at current page and search forward, then backward */
	        int pageCount = _pdfDoc.getPageCount();
			int page;
	        for (page = startPage; page < pageCount; page++) {
	        	if (page < _pdfDoc.getPageCount()) {
					RCAnnotSession session = sessionForPage(page);

	        		boolean up = PDFTools.findOccurenceOfStringPSPDF(PDFTools.prepareString(text, true), Integer.MAX_VALUE, session) == 1;
					
	        		if (up) {
						if (session.end < 0 || session.start < 0)
							return -1;
						rectsFromGlyphs(session.page, session.start, session.end, boundsRect);
	        			return page;
	        		}
	        	}
	        }
	        
	        for (page = startPage - 1; page >= 0; page--) {
				RCAnnotSession session = sessionForPage(page);

				boolean up = PDFTools.findOccurenceOfStringPSPDF(PDFTools.prepareString(text, true), Integer.MAX_VALUE, session) == 1;

        		if (up) {
					if (session.end < 0 || session.start < 0)
						return -1;
					rectsFromGlyphs(session.page, session.start, session.end, boundsRect);
        			return page;
        		}
	        }
			
			return -1;
		}
    }

	/**
	 * True from the moment a scan or flush is submitted until its finally block runs.
	 */
	public boolean isBusy() {
		return _annotTaskActive || _flushTaskActive;
	}


	/**
	 * Rebuilds the item data for an annotation whose user info carries a "reference", writes it to
	 * the document's item annotations and marks the view as changed. It returns null when the
	 * document, its sha or the user info is missing, or when no data can be built;
	 * flushAnnotsCache then treats the edit as a new annotation.
	 */
	public RCJSONObject setAnnotationData(Annotation annot, int rangeStart) {
		PdfDocManager.PdfDocPtr docObject = PdfDocViews.getDocumentObject(Integer.valueOf(_articleId));
		if (docObject == null || docObject.doc == null)
			return null;

		String sha = docObject.doc.shaFor(_articleId);
		if (sha == null || sha.length() == 0)
			return null;

		RCJSONObject metaJSONObject = PDFTools.getUserInfoForAnnotation(annot);
		if (metaJSONObject == null)
			return null;

		final RCJSONObject ldata = metaJSONObject.jsonObjectFor("reference");
		int type = PDFTools.getAnnotTypeInt(annot);

		RCJSONObject ret = PDFTools.annotationDataFrom(_pdfDoc, annot, rangeStart, ldata, sha, type, null, null);
		if (ret == null)
			return null;

		/* Associate the itemAnnot with the PSPDFKit annot */
		PDFTools.setUserInfo(ret, null, null, type, annot);
		
		docObject.doc.getDocumentAnnots().update(ret);
		_parentView.hasAnnotChanges = true;
		_parentView.flushAnnotChanges = true;
		return ret;
	}

	/**
	 * Writes queued user edits to the document on the worker thread. It returns at once when a
	 * flush is running, the view or its document is missing, no jobs are queued, or the article
	 * has no sha. The task saves the view first, applies each job and clears the queue. It then
	 * tags the document with whether syncAnnotsCount is above zero, and saves it.
	 */
	protected void flushAnnotsCache() {
		if (_flushTaskActive || _parentView == null || _docId == null || _docId.length() == 0)
			return;

		if (_parentView.getPDFFragment() == null || _parentView.getPDFFragment().getDocument() == null)
			return;

		PdfDocManager.PdfDocPtr docObject = PdfDocViews.getDocumentObject(_docId);
		if (docObject.doc == null)
			return;

		synchronized (_annJobsQueue) {
			if (_annJobsQueue.size() == 0)
				return;
		}

		String sha = docObject.doc.findShaFor(_articleId);
		if (sha == null || sha.length() == 0)
			return;

		_flushTaskActive = true;

		// Submitted to the same single-thread executor as the page scan, so it waits behind a
		// running scan.
		_flushsTask = _worker.submit(() -> {
			try {
				_parentView.doSave(false);

				// Jobs may have been removed while the task waited; an empty queue still updates
				// the tag and saves.
				synchronized (_annJobsQueue) {
					if (_annJobsQueue.size() == 0) {
						docObject.doc.setAnnotsTag((syncAnnotsCount > 0));
						docObject.doc.save();
						return;
					}
					
					Iterator<String> i = _annJobsQueue.keySet().iterator();
					while (i.hasNext()) {
						String key = i.next();
						Pair<String, Annotation> job = _annJobsQueue.get(key);
						String op = job.first;
						Annotation annot = job.second;
						String creator = annot.getCreator();
						// Only annotations created with "rcpdf" or "pspdfkit" are synced. Others
						// are skipped here and dropped when the queue is cleared below.
						if (creator == null || !(creator.equals("rcpdf") || creator.equals("pspdfkit")))
							continue;

						if (op.equals("create")) {
							annotationCreateData(annot);
						} else if (op.equals("update")) {
							RCJSONObject setData = setAnnotationData(annot, annot.getPageIndex());
							if (setData == null || setData.length() == 0) {
								annotationCreateData(annot);
							}
						} else if (op.equals("remove")) {
							// A removal marks the item for deletion, then drops it from the
							// registry and the count.
							annotationDeleteData(annot);
							deleteLoadedAnnotation(annot);
						}
					}

					_annJobsQueue.clear();
				}

				docObject.doc.setAnnotsTag((syncAnnotsCount > 0));
				docObject.doc.save();
			} catch (Exception e) {
				MainActivity.sentryError(e);
			} finally {
				_flushTaskActive = false;
				_flushsTask = null;
			}
		});
	}

	/**
	 * Queues a user edit as op for the next flush, keyed by annotation name, so a later op for the
	 * same name replaces an earlier one. Annotations with no creator, or with "rcpapp", the
	 * creator of generated reference marks, are ignored, and unnamed ones are not queued. Every
	 * call that passes the creator check restarts the 500 ms flush timer.
	 */
	public void addToAnnotsCache(Annotation annot, String op) {
		String creator = annot.getCreator();
		if (creator == null || creator.length() == 0 || creator.equals("rcpapp"))
			return;

		synchronized (_annJobsQueue) {
			String k = annot.getName();
			if (k != null) {
				_annJobsQueue.put(k, new Pair<String, Annotation>(op, annot));
			}
		}

		_parentView.hasAnnotChanges = true;

		resetFlushTimer(true, -1);
	}

	/**
	 * Drops any pending job for this annotation and restarts the flush timer.
	 */
	public void removeFromAnnotsCache(Annotation annot) {
		synchronized (_annJobsQueue) {
			String k = annot.getName();
			if (k != null) {
				_annJobsQueue.remove(k);
			}
		}

		_parentView.hasAnnotChanges = true;

		resetFlushTimer(true, -1);
	}

	/**
	 * A single shared runnable, so removeCallbacks can cancel a pending flush.
	 */
	private final Runnable _flushRunnable = () -> flushAnnotsCache();

	/**
	 * Repost after the following msecs - to bundle operations
	 */
	public void resetFlushTimer(boolean repost, long msecs) {
		// Sets the stop flag again, even after cancel or reload cleared it.
		_workerActive = true;

		// Cancelling the pending flush first means repeated calls within the delay keep pushing it
		// back: edits at 0 ms and 300 ms with the default delay produce one flush at about 800 ms.
		_flushHandler.removeCallbacks(_flushRunnable);

		// -1 selects the default delay of 500 ms.
		if (msecs == -1) {
			msecs = 500;
		}

		// With repost false the call only cancels. The new post is made from the UI thread.
		if (repost) {
			long msecsCopy = msecs;
			MainActivity.main().runOnUiThread(
					() -> {
						_flushHandler.postDelayed(_flushRunnable, msecsCopy);
					});
		}
	}

	/**
	 * Ink whose bounding box is at most 1.5 units in both width and height counts as a stray tap:
	 * 1.0 by 1.2 is rejected, while 1.0 by 3.0 is kept. Non-ink annotations return false.
	 */
	private boolean willAddFreehand(Annotation annotation) {
		if (annotation instanceof InkAnnotation) {
			InkAnnotation ink = (InkAnnotation) annotation;
			RectF bbox = ink.getBoundingBox();
			float width = Math.abs(bbox.width());
			float height = Math.abs(bbox.height());
			if (width <= 1.5 && height <= 1.5) {
				return false;				
			}
			return true;
		}
		return false;
	}

	/**
	 * Stores item data for a new user annotation by type code (4 freehand, 3 note, 0 highlight, 1
	 * underline, 2 strikeout), then registers it. Tiny ink strokes are instead removed from the
	 * PDF on the UI thread and never stored, and unsupported types are ignored.
	 */
	private void annotationCreateData(Annotation annotation) {
		if (annotation instanceof InkAnnotation) {
			if (!willAddFreehand(annotation)) {
				MainActivity.main().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_parentView.removeAnnotationInPdf(annotation, false, true);
							return;
						}
					});
				return;
			} else {
				annotationAppend(annotation.getPageIndex(), annotation, 4 /* freehand */);				
			}
		} else if (annotation instanceof NoteAnnotation) {
			annotationAppend(annotation.getPageIndex(), annotation, 3 /* note */);
		} else if (annotation instanceof HighlightAnnotation) {
			annotationAppend(annotation.getPageIndex(), annotation, 0 /* highlight */);
		} else if (annotation instanceof UnderlineAnnotation) {
			annotationAppend(annotation.getPageIndex(), annotation, 1 /* underline */);
		} else if (annotation instanceof StrikeOutAnnotation) {
			annotationAppend(annotation.getPageIndex(), annotation, 2 /* strikeout */);
		} else {
			return;
		}
		addLoadedAnnotation(annotation);
	}

	/**
	 * Builds item data from the annotation on its own page, links it back through the user info
	 * and saves it in the document's item annotations, flagging the view. Nothing is stored when
	 * the article has no sha, and a type of -1 is derived from the annotation.
	 */
	protected void annotationAppend(int rangeStart, Annotation annot, int type) {
		PdfDocManager.PdfDocPtr docObject = PdfDocViews.getDocumentObject(_docId);
		String sha = docObject.doc.findShaFor(_articleId);
		
		if (sha == null || sha.length() == 0)
			return;

		if (type == -1) {
			type = PDFTools.getAnnotTypeInt(annot);
		}
		
		RCJSONObject data = PDFTools.annotationDataFrom(_pdfDoc, annot, annot.getPageIndex(), null, sha, type, null, null);
		if (data != null) {
			PDFTools.setUserInfo(data, null, null, type, annot);
			docObject.doc.getDocumentAnnots().update(data);
			_parentView.hasAnnotChanges = true;
			_parentView.flushAnnotChanges = true;
		}
	}

	/**
	 * Reads reference.id from the annotation's custom data; a missing object or key yields null.
	 */
	public String annotUserInfoId(Annotation annot) {
		JSONObject userData = annot.getCustomData();
		if (userData != null) {
			try {
				JSONObject ref = userData.getJSONObject("reference");
				return ref.getString("id");
			} catch (JSONException j) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Marks the item linked through the user info id for deletion; annotations without an id are
	 * left alone.
	 */
	protected void annotationDeleteData(Annotation annot) {
		PdfDocManager.PdfDocPtr docObject = PdfDocViews.getDocumentObject(_docId);
		if (docObject.doc == null)
			return;

		String annotId = annotUserInfoId(annot);
		if (annotId != null && annotId.length() > 0) {
			docObject.doc.markAnnotationForDelete(annotId);
		}
	}

	/**
	 * Search state for one page. PDFTools searches read and advance curr, start and end, and
	 * callers then read start and end as the inclusive character range of the last match.
	 */
	public static class RCAnnotSession {
		private String _cachedText = null;
		protected RCAnnotationProvider provider;
		/**
		 * -1 until the page text is loaded, then the prepared text length; processNotFoundRefs
		 * overrides it.
		 */
		public int cachedMaxIndex = -1;
		HashMap<String, String> foundCache = new HashMap<String, String>();
		public int page = -1;
		public int curr = 0;
		public int start = 0;
		public int end = 0;

		public RCAnnotSession() {
		}

		/**
		 * Loads and prepares the page text on first use and caches it. Any exception returns null
		 * and leaves the cache empty, so a later call tries again.
		 */
		public String text() {
			if (_cachedText == null) {
				try {
					_cachedText = provider._pdfDoc.getPageText(page);
					_cachedText = PDFTools.prepareString(_cachedText, true);
					cachedMaxIndex = _cachedText.length();
				} catch (Exception e) {
					return null;
				}
			}
			return _cachedText;
		}
	}
}
