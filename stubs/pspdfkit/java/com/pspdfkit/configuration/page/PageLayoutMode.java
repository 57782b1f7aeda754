// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.configuration.page;

/** Pages side by side: one, two, or two in landscape only. */
public enum PageLayoutMode {
    SINGLE,
    DOUBLE,
    AUTO
}
