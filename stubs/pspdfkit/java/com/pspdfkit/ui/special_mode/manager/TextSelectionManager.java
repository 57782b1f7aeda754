// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui.special_mode.manager;

import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.ui.special_mode.controller.TextSelectionController;

/** Text selection of a PdfFragment; listeners are called on the main thread. */
public interface TextSelectionManager {
    interface OnTextSelectionChangeListener {
        /** Returning false refuses the change. */
        boolean onBeforeTextSelectionChange(TextSelection newTextSelection, TextSelection currentTextSelection);

        void onAfterTextSelectionChange(TextSelection newTextSelection, TextSelection currentTextSelection);
    }

    interface OnTextSelectionModeChangeListener {
        void onEnterTextSelectionMode(TextSelectionController controller);

        void onExitTextSelectionMode(TextSelectionController controller);
    }

    void addOnTextSelectionChangeListener(OnTextSelectionChangeListener listener);

    void removeOnTextSelectionChangeListener(OnTextSelectionChangeListener listener);

    void addOnTextSelectionModeChangeListener(OnTextSelectionModeChangeListener listener);

    void removeOnTextSelectionModeChangeListener(OnTextSelectionModeChangeListener listener);
}
