// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.configuration.page;

/** Direction in which the pages follow each other. */
public enum PageScrollDirection {
    HORIZONTAL,
    VERTICAL
}
