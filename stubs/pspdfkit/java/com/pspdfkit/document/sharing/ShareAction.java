// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.document.sharing;

/** What the receiving app is asked to do with a shared document. */
public enum ShareAction {
    VIEW
}
