// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.annotations.actions;

/** An action of a document, such as a link, delivered to DocumentActionListener. */
public abstract class Action {
    public abstract ActionType getType();
}
