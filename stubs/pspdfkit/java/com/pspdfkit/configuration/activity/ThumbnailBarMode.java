// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.configuration.activity;

/** How the thumbnail bar is shown; NONE hides it. */
public enum ThumbnailBarMode {
    THUMBNAIL_BAR_MODE_NONE,
    THUMBNAIL_BAR_MODE_FLOATING,
    THUMBNAIL_BAR_MODE_PINNED
}
