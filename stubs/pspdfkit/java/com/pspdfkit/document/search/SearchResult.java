// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.document.search;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.datastructures.Range;
import com.pspdfkit.datastructures.TextBlock;

/** One hit of a text search: its page, its text block and a snippet of the text around it. */
public class SearchResult {
    /** Page text around a hit, and where the hit lies in it. */
    public static class Snippet {
        public final String text;
        public final Range rangeInSnippet;

        public Snippet(String text, Range rangeInSnippet) {
            this.text = text;
            this.rangeInSnippet = rangeInSnippet;
        }
    }

    public final int pageIndex;
    public final TextBlock textBlock;
    public final Snippet snippet;
    /** The annotation the hit lies in; null for hits in the page text. */
    public final Annotation annotation;

    public SearchResult(int pageIndex, TextBlock textBlock, Snippet snippet, Annotation annotation) {
        this.pageIndex = pageIndex;
        this.textBlock = textBlock;
        this.snippet = snippet;
        this.annotation = annotation;
    }
}
