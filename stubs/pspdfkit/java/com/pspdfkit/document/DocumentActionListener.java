// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.document;

import com.pspdfkit.annotations.actions.Action;

/** Called when the user triggers a document action such as a link; returning true consumes it. */
public interface DocumentActionListener {
    boolean onExecuteAction(Action action);
}
