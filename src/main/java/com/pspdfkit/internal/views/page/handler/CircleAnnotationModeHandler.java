/*
 * Circle tool handler: a shape handler whose annotations are box shapes of circle type, styled
 * from the controller's current settings, with optional resize guides.
 */
package com.pspdfkit.internal.views.page.handler;

import androidx.annotation.NonNull;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.internal.annotations.shapes.BoxShape;
import com.pspdfkit.internal.annotations.shapes.annotations.BoxShapeAnnotation;
import com.pspdfkit.internal.specialMode.handler.SpecialModeController;
import com.pspdfkit.internal.views.page.handler.utils.ResizeGuides;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

public class CircleAnnotationModeHandler extends BaseShapeHandler<BoxShapeAnnotation> {

    public CircleAnnotationModeHandler(@NonNull final SpecialModeController modeHandler,
            @NonNull AnnotationToolVariant variant) {
        super(modeHandler, variant);
        final PdfConfiguration configuration = modeHandler.getConfiguration();
        // Resize guides are attached only when the configuration enables them for selected
        // annotations; otherwise none are set here.
        if (configuration.getSelectedAnnotationResizeGuidesEnabled()) {
            setResizeGuides(new ResizeGuides(configuration));
        }
    }

    @NonNull
    @Override
    public AnnotationTool getAnnotationTool() {
        return AnnotationTool.CIRCLE;
    }

    @NonNull
    @Override
    public AnnotationHandlerType getAnnotationToolType() {
        return AnnotationHandlerType.CIRCLE_ANNOTATIONS;
    }

    @NonNull
    @Override
    protected BoxShapeAnnotation createAnnotation() {
        // Color, fill, thickness, alpha and border preset are read from the controller on each
        // call, so a style change applies to annotations created afterwards. The CIRCLE shape type
        // is what separates this handler's output from other box shapes.
        return new BoxShapeAnnotation(modeHandler.getColor(), modeHandler.getFillColor(), modeHandler.getThickness(), modeHandler.getAlpha(),
                resolveBorderStylePreset(), BoxShape.ShapeType.CIRCLE);
    }
}
