package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Matrix;
import android.graphics.PointF;

import androidx.core.util.Pair;

import com.pspdfkit.annotations.LineEndType;
import com.pspdfkit.ui.inspector.views.BorderStylePreset;

/**
 * A two-point line with optional ends; once both points exist, dragging edits only the second one.
 */
public class StraightLineShape extends LineWithEndsShape {

    public StraightLineShape(final int annotationType,
                             final int borderColor,
                             final float borderWidth,
                             final float borderAlpha,
                             final BorderStylePreset borderStylePreset,
                             final Pair<LineEndType, LineEndType> lineEnds) {
        super(annotationType, borderColor, borderWidth, borderAlpha, borderStylePreset, lineEnds);
    }

    public StraightLineShape() {
        // Defaults: type and colour 0, width and alpha 1, solid border, no line ends.
        this(0, 0, 1f, 1f, BorderStylePreset.SOLID, new Pair<>(LineEndType.NONE, LineEndType.NONE));
    }

    /**
     * Sets points for this shape.
     *
     * @param x1 The first point's x.
     * @param y1 The first point's y.
     * @param x2 The second point's x.
     * @param y2 The second point's y.
     */
    public void setPoints(float x1, float y1, float x2, float y2) {
        setPoints(new PointF[] {new PointF(x1, y1), new PointF(x2, y2)});
    }

    @Override
    public void movePoint(PointF point, final Matrix startPointTouchTransformation, float currentZoom) {
        if (points.size() < 2) {
            // If the second point is not yet set, let the base shape handle it.
            super.movePoint(point, startPointTouchTransformation, currentZoom);
        } else {
            // Else, just move the second point.
            points.get(1).set(point);
            // Recomputes the measurement after the second point changed.
            onMeasurementChanged();
        }
    }
}
