// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.ui.special_mode.controller;

/** Handed over while the document editing mode is active. */
public interface DocumentEditingController {
}
