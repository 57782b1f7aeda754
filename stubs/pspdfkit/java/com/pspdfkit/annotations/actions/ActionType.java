// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.annotations.actions;

/** Kinds of document action; links to a URI are the only ones handed to the app. */
public enum ActionType {
    URI
}
