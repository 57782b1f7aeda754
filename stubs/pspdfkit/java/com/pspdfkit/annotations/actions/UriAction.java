// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.annotations.actions;

/** Opens a URI: the action of a link annotation. */
public class UriAction extends Action {
    private final String _uri;

    public UriAction(String uri) {
        _uri = uri;
    }

    @Override
    public ActionType getType() {
        return ActionType.URI;
    }

    public String getUri() {
        return _uri;
    }
}
