package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.pspdfkit.annotations.LineEndType;

/**
 * Builds line end paths in a local frame where the end sits at the origin with its tip towards +x;
 * callers rotate and translate them onto the line.
 */
class LineEndUtils {

    /**
     * Check if this is an open line end defined by having only outline stroke borders.
     * Such as slash and arrow ends.
     *
     * @return true if the line end is considered open
     */
    static boolean isOpenEnd(LineEndType lineEndType) {
        // NONE counts as open, so callers leave the anchor of a line without an end unshifted.
        switch (lineEndType) {
            case NONE:
            case OPEN_ARROW:
            case REVERSE_OPEN_ARROW:
            case SLASH:
            case BUTT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Check if this is a closed line end, i.e. one that can be filled.
     *
     * @return true if the line end is considered closed.
     */
    static boolean isClosedEnd(LineEndType lineEndType) {
        // REVERSE_OPEN_ARROW is in the open set rather than this one, so it is never filled and
        // its anchor is left unshifted like other open ends.
        switch (lineEndType) {
            case CLOSED_ARROW:
            case REVERSE_CLOSED_ARROW:
            case SQUARE:
            case CIRCLE:
            case DIAMOND:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the gap between the line end and the next point of the polyline.
     *
     * @param p1                 The polyline point which is a start of this end.
     * @param p2                 The next point of the polyline that the end is connected to.
     * @param borderWidth        The width of the border stroke.
     * @param horizontalSpacing  The factor applied to the border width.
     * @param constantSpacing    The constant spacing added to the scaled border width.
     *
     * @return The spacing for this line end.
     */
    static float computeEndOffset(PointF p1, PointF p2, float borderWidth, float horizontalSpacing, float constantSpacing) {
        final float remove = 0.0f;

        // PointF.equals compares exact coordinates, so nearly equal points still get the full
        // offset.
        if (p1.equals(p2)) {
            // If the two points that define the line end are the same, there is no offset.
            return remove;
        } else {
            // Example: border width 4 with the default factors gives 4 * 1.75 + 12 = 19.
            return borderWidth * horizontalSpacing + constantSpacing;
        }
    }

    /**
     * Calculates the same offset as #computeEndOffset but using 1.75 as the default horizontal spacing
     * and 12 as the constant spacing.
     */
    static float computeEndOffset(PointF p1, PointF p2, float borderWidth) {
        return computeEndOffset(p1, p2, borderWidth, 1.75f, 12f);
    }

    /**
     * Creates a line end path of specific type. The path is aligned with the x axis.
     *
     * @param endType     The type of the line end.
     * @param endSize     Half of this value is the x coordinate of arrow tips and of the slash center.
     * @param borderWidth The extent of the end along the x axis; half of it is the end's half height.
     *
     * @return The line end path.
     */
    static Path createEndPath(LineEndType endType, float endSize, float borderWidth) {
        Path path = new Path();
        Matrix mapMatrix = new Matrix();

        float halfEndSize = endSize * 0.5f;
        float halfBorderWidth = borderWidth * 0.5f;

        switch (endType) {
            case OPEN_ARROW:
                // The path retraces itself through the tip, so stroking draws just the two arms;
                // for endSize 4 and borderWidth 19 the points are (-19, 9.5), (2, 0) and (-19,
                // -9.5).
                path.moveTo(-borderWidth, halfBorderWidth);
                path.lineTo(halfEndSize, 0);
                path.lineTo(-borderWidth, -halfBorderWidth);
                path.lineTo(halfEndSize, 0);
                path.close();
                break;
            case REVERSE_OPEN_ARROW:
                // Mirrored arrow with its wings at x = borderWidth; the translation after the
                // switch moves the wings to x = 0.
                path.moveTo(borderWidth, halfBorderWidth);
                path.lineTo(halfEndSize, 0);
                path.lineTo(borderWidth, -halfBorderWidth);
                path.lineTo(halfEndSize, 0);
                path.close();
                break;
            case REVERSE_CLOSED_ARROW:
                // Tip starts at the origin and the base at x = borderWidth; after the final
                // translation the base lies at x = 0 and the tip at -borderWidth.
                path.moveTo(0, 0);
                path.lineTo(borderWidth, halfBorderWidth);
                path.lineTo(borderWidth, -halfBorderWidth);
                path.close();
                break;
            case CLOSED_ARROW:
                path.moveTo(-borderWidth, halfBorderWidth);
                path.lineTo(halfEndSize, 0);
                path.lineTo(-borderWidth, -halfBorderWidth);
                path.close();
                break;
            case DIAMOND:
                // Construct a rhombus ending at (0,0).
                path.moveTo(-borderWidth, 0);
                // -halfBorderWidth + borderWidth equals halfBorderWidth, so the rhombus is
                // borderWidth wide and tall, e.g. vertices (-8, 0), (-4, 4), (0, 0), (-4, -4) for
                // width 8.
                path.lineTo(-halfBorderWidth, -halfBorderWidth + borderWidth);
                path.lineTo(0, 0);
                path.lineTo(-halfBorderWidth, -halfBorderWidth);
                path.close();
                break;
            case CIRCLE:
                // A borderWidth square left of the origin, centred on y = 0; corner radii of half
                // its sides turn the round rect into a circle.
                RectF circleBounds = new RectF(-borderWidth, -halfBorderWidth, 0, -halfBorderWidth + borderWidth);
                path.addRoundRect(circleBounds, circleBounds.width() / 2, circleBounds.height() / 2, Path.Direction.CW);
                break;
            case SQUARE:
                RectF squareBounds = new RectF(-borderWidth, -halfBorderWidth, 0, -halfBorderWidth + borderWidth);

                // Construct a square rect ending at x = 0.
                path.moveTo(squareBounds.left, squareBounds.top);
                path.lineTo(squareBounds.right, squareBounds.top);
                path.lineTo(squareBounds.right, squareBounds.bottom);
                path.lineTo(squareBounds.left, squareBounds.bottom);
                path.close();
                break;
            case BUTT:
                // Build a vertical line.
                path.moveTo(0.0f, halfBorderWidth);
                path.lineTo(0.0f, -halfBorderWidth);
                break;
            case SLASH:
                // Build a vertical line centered at (0, 0) rotated by 30deg with the center at (halfEndSize, 0).
                path.moveTo(0.0f, -halfBorderWidth);
                path.lineTo(0.0f, halfBorderWidth);
                // Matrix.setRotate takes degrees; rotating about the origin before the move keeps
                // the slash centred on its midpoint.
                mapMatrix.setRotate(30.0f);
                mapMatrix.postTranslate(halfEndSize, 0);
                path.transform(mapMatrix);
                break;
            // Types without a case here also return an empty path, as NONE does.
            case NONE:
                // Do nothing.
                break;
        }

        // Translate reversed arrows to still end at (0, 0)
        if (endType == LineEndType.REVERSE_OPEN_ARROW || endType == LineEndType.REVERSE_CLOSED_ARROW) {
            // setTranslate replaces whatever the matrix held from the slash case.
            mapMatrix.setTranslate(-borderWidth, 0);
            path.transform(mapMatrix);
        }

        return path;
    }
}
