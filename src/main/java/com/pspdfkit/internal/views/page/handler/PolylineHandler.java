/*
 * Polyline tool handler on top of ShapeDrawingHandler: it builds a PolylineAnnotation2 from the
 * creator's color, fill color, thickness, alpha, border style preset and line ends, and reports
 * the POLYLINE tool and handler type.
 */
package com.pspdfkit.internal.views.page.handler;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.annotations.shapes.annotations.PolylineAnnotation2;
import com.pspdfkit.internal.specialMode.handler.SpecialModeController;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

public class PolylineHandler extends ShapeDrawingHandler<PolylineAnnotation2> {

    public PolylineHandler(
        @NonNull final SpecialModeController host, @NonNull final AnnotationToolVariant variant) {
        super(host, variant);
    }

    @NonNull
    @Override
    public AnnotationHandlerType getHandlerType() {
        return AnnotationHandlerType.POLYLINE_ANNOTATIONS;
    }

    @Override
    protected PolylineAnnotation2 createAnnotation() {
        // Unlike SquareHandler, the border style comes straight from the creator, and the
        // creator's line ends are passed along as well.
        return new PolylineAnnotation2(
            this.annotationCreator.getColor(),
            this.annotationCreator.getFillColor(),
            this.annotationCreator.getThickness(),
            this.annotationCreator.getAlpha(),
            this.annotationCreator.getBorderStylePreset(),
            this.annotationCreator.getLineEnds());
    }

    /**
     * Ignores the coordinates, calls commitAnnotation on every point and always returns true.
     */
    @Override
    boolean addPoint(final float x, final float y) {
        commitAnnotation();
        return true;
    }

    @Override
    public AnnotationTool getTool() {
        return AnnotationTool.POLYLINE;
    }
}
