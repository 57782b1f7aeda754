/*
 * Declares what a page-mode handler for annotation tools must add: its tool variant and its
 * annotation tool, neither of them null.
 */
package com.pspdfkit.internal.views.page.handler;

import androidx.annotation.NonNull;

import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

/**
 * Handler interface for annotation tools.
 */
public interface AnnotationToolHandler extends PageModeHandler {

    @NonNull
    AnnotationToolVariant getVariant();

    @NonNull
    AnnotationTool getAnnotationTool();
}
