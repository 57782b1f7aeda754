package com.pspdfkit.internal.datastructures;

import android.graphics.RectF;

import com.pspdfkit.internal.utilities.MathUtils;
import com.pspdfkit.internal.utilities.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Translates Android {@link RectF} rects to PDF quads.
 */
public class RectQuadConverter {

    /**
     * Creates a quad from a rectangle.
     */
    public static Quad toQuad(final RectF rect) {
        Preconditions.requireArgumentNotNull(rect, "rect");
        // Arguments pair up as (left, top), (right, top), (left, bottom), (right, bottom), which
        // is the same corner order toRect reads back.
        return new Quad(rect.left, rect.top, rect.right, rect.top, rect.left, rect.bottom, rect.right, rect.bottom);
    }

    /**
     * Creates a list of rectangles from a list of quads.
     */
    public static List<RectF> toRects(final List<Quad> quads) {
        Preconditions.requireArgumentNotNull((Object) quads, "quads");
        final List<RectF> rects = new ArrayList<>(quads.size());
        for (final Quad quad : quads) {
            rects.add(toRect(quad));
        }
        return rects;
    }

    /**
     * Creates a list of quads from a list of rectangles.
     */
    public static List<Quad> toQuads(final List<RectF> rects) {
        Preconditions.requireArgumentNotNull((Object) rects, "rects");
        final List<Quad> quads = new ArrayList<>(rects.size());
        for (final RectF rect : rects) {
            quads.add(toQuad(rect));
        }
        return quads;
    }

    /**
     * Creates bounding box rectangle for a given quad.
     */
    public static RectF toRect(final Quad quad) {
        Preconditions.requireArgumentNotNull(quad, "quad");
        final float left = MathUtils.min(new float[] {quad.x1, quad.x2, quad.x3, quad.x4});
        // Top takes the largest y and bottom the smallest, so the result has top >= bottom. For y
        // values 10, 10, 50, 50 the result is top 50 and bottom 10.
        final float top = MathUtils.max(new float[] {quad.y1, quad.y2, quad.y3, quad.y4});
        final float right = MathUtils.max(new float[] {quad.x1, quad.x2, quad.x3, quad.x4});
        final float bottom = MathUtils.min(new float[] {quad.y1, quad.y2, quad.y3, quad.y4});
        return new RectF(left, top, right, bottom);
    }

}
