// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.configuration.page;

/** One page at a time, or all pages in one continuous strip. */
public enum PageScrollMode {
    PER_PAGE,
    CONTINUOUS
}
