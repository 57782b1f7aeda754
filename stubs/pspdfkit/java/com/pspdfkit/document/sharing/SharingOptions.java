// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.document.sharing;

/** Options chosen in the sharing dialog; the whole document file is shared. */
public class SharingOptions {
    public SharingOptions() {
    }
}
