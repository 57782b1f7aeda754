// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.configuration.page;

/** Whether a page is scaled to the view width or to fit wholly in the view. */
public enum PageFitMode {
    FIT_TO_WIDTH,
    FIT_TO_SCREEN
}
