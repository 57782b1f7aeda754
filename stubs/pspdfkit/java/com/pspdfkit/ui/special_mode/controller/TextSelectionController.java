// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui.special_mode.controller;

import com.pspdfkit.datastructures.TextSelection;

/** Handed over while the text selection mode is active. */
public interface TextSelectionController {
    TextSelection getTextSelection();
}
