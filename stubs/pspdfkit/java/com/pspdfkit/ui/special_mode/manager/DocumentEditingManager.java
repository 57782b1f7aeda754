// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui.special_mode.manager;

import com.pspdfkit.ui.special_mode.controller.DocumentEditingController;

/** Document editing mode; the app implements the listener only. */
public interface DocumentEditingManager {
    interface OnDocumentEditingModeChangeListener {
        void onEnterDocumentEditingMode(DocumentEditingController controller);

        void onExitDocumentEditingMode(DocumentEditingController controller);
    }
}
