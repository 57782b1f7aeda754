// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.document.search;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.datastructures.Range;
import com.pspdfkit.document.PdfBoxDocument;
import com.pspdfkit.document.PdfDocument;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/** Searches the page text of a document, ignoring case. */
public class TextSearch {
    private final PdfDocument _document;

    public TextSearch(PdfDocument document, PdfConfiguration configuration) {
        _document = document;
    }

    /**
     * The hits of the query, page by page in text order, computed on a background thread. Line
     * breaks in a snippet become spaces.
     */
    public Flowable<SearchResult> performSearchAsync(String query, SearchOptions options) {
        if (query == null || query.length() == 0) return Flowable.empty();
        return Flowable.range(0, _document.getPageCount())
                .concatMapIterable(page -> searchPage(page, query, options.snippetLength))
                .subscribeOn(Schedulers.io());
    }

    private List<SearchResult> searchPage(int pageIndex, String query, int snippetLength) {
        List<SearchResult> results = new ArrayList<>();
        String text = _document.getPageText(pageIndex);
        for (int i = 0; i + query.length() <= text.length(); i++) {
            if (!text.regionMatches(true, i, query, 0, query.length())) continue;
            int start = Math.max(0, i - Math.max(0, snippetLength - query.length()) / 2);
            int end = Math.min(text.length(), Math.max(start + snippetLength, i + query.length()));
            start = Math.max(0, Math.min(start, end - snippetLength));
            String snippet = text.substring(start, end).replace('\n', ' ').replace('\r', ' ');
            results.add(new SearchResult(pageIndex, ((PdfBoxDocument) _document).textBlock(pageIndex, i, query.length()),
                    new SearchResult.Snippet(snippet, new Range(i - start, query.length())), null));
            i += query.length() - 1;
        }
        return results;
    }
}
