/*
 * Entry points for starting annotation creation with a tool and variant, and for leaving whichever
 * mode is active.
 */
package com.pspdfkit.internal.views.document;

import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

public interface AnnotationModeController {
  void enterAnnotationCreationMode(AnnotationTool annotationTool, AnnotationToolVariant variant);

  void exitCurrentlyActiveMode();
}
