// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.document.search;

/** Options of a text search. */
public class SearchOptions {
    final int snippetLength;

    private SearchOptions(int snippetLength) {
        this.snippetLength = snippetLength;
    }

    public static class Builder {
        private int _snippetLength = 80;

        public Builder() {
        }

        /** Number of characters of page text around a hit given as its snippet. */
        public Builder snippetLength(int length) {
            _snippetLength = length;
            return this;
        }

        public SearchOptions build() {
            return new SearchOptions(_snippetLength);
        }
    }
}
