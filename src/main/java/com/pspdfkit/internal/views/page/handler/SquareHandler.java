/*
 * Square tool handler built on BaseShapeHandler that creates rectangle ShapeAnnotation2 instances
 * from the creator's color, fill color, thickness and alpha.
 */
package com.pspdfkit.internal.views.page.handler;

import androidx.annotation.NonNull;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.internal.annotations.shapes.BoxShape;
import com.pspdfkit.internal.annotations.shapes.annotations.ShapeAnnotation2;
import com.pspdfkit.internal.specialMode.handler.SpecialModeController;
import com.pspdfkit.internal.views.page.handler.utils.ResizeGuides;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

public class SquareHandler extends BaseShapeHandler<ShapeAnnotation2> {

    public SquareHandler(
        @NonNull final SpecialModeController host, @NonNull final AnnotationToolVariant variant) {
        super(host, variant);

        final PdfConfiguration configuration = host.getConfiguration();
        // Resize guides are attached only when the configuration enables them for selected
        // annotations; otherwise none are set.
        if (configuration.getSelectedAnnotationResizeGuidesEnabled()) {
            setResizeGuides(new ResizeGuides(configuration));
        }
    }

    @NonNull
    @Override
    public AnnotationHandlerType getHandlerType() {
        return AnnotationHandlerType.SQUARE_ANNOTATIONS;
    }

    @Override
    public AnnotationTool getTool() {
        return AnnotationTool.SQUARE;
    }

    @Override
    protected ShapeAnnotation2 createShapeAnnotation() {
        // The border style comes from resolveBorderStylePreset rather than from the creator
        // directly, and the shape type is always SQUARE.
        return new ShapeAnnotation2(
            this.annotationCreator.getColor(),
            this.annotationCreator.getFillColor(),
            this.annotationCreator.getThickness(),
            this.annotationCreator.getAlpha(),
            this.resolveBorderStylePreset(),
            BoxShape.ShapeType.SQUARE);
    }
}
