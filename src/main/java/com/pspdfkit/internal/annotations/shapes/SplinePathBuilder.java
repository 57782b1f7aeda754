/*
 * Appends a smooth curve through a list of knots to a Path, as one cubic Bézier segment per pair
 * of neighbouring knots. For each axis, the first control points of all segments come from a
 * tridiagonal linear system solved by computeControlValues. Each second control point is then
 * derived from the next segment's first one, so the tangents match at the knots.
 */
package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Path;
import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

class SplinePathBuilder {
    static void appendSpline(@NonNull Path path, @NonNull List<PointF> knots) {
        if (knots.size() < 2) {
            throw new IllegalArgumentException("Error building spline for ink annotation. At least two knot points required.");
        }

        int n = knots.size() - 1;
        PointF firstPoint = knots.get(0);
        path.moveTo(firstPoint.x, firstPoint.y);

        // With two knots, the control points sit at one and two thirds of the way: (0,0) to (3,3)
        // gives (1,1) and (2,2), a straight segment.
        if (n == 1) {
            // Handle case of a line on its own.
            float xControl1 = (2 * knots.get(0).x + knots.get(1).x) / 3.0f;
            float yControl1 = (2 * knots.get(0).y + knots.get(1).y) / 3.0f;

            float xControl2 = 2 * xControl1 - knots.get(0).x;
            float yControl2 = 2 * yControl1 - knots.get(0).y;

            PointF lastPoint = knots.get(1);
            path.cubicTo(xControl1, yControl1, xControl2, yControl2, lastPoint.x, lastPoint.y);
            return;
        }

        // Get control points for X values.
        double[] xControlPoints2 = new double[n];
        double[] values = new double[n];

        int lastIndex = knots.size() - 2;

        // Interior rows use 4·K[i] + 2·K[i+1]. The first and last rows differ because the end
        // segments have their own boundary equations.
        for (int i = 1; i < lastIndex; ++i) {
            values[i] = 4 * knots.get(i).x + 2 * knots.get(i + 1).x;
        }
        values[0] = knots.get(0).x + 2 * knots.get(1).x;
        values[lastIndex] = (8 * knots.get(lastIndex).x + knots.get(lastIndex + 1).x) / 2.0;

        // xControlPoints2 serves only as the solver's scratch space, and each call rewrites every
        // entry it reads, so passing it again for Y is harmless.
        double[] xControlPoints1 = computeControlValues(values, xControlPoints2);
        // Now do the same for Y axis.
        for (int i = 1; i < lastIndex; ++i) {
            values[i] = 4 * knots.get(i).y + 2 * knots.get(i + 1).y;
        }
        values[0] = knots.get(0).y + 2 * knots.get(1).y;
        values[lastIndex] = (8 * knots.get(lastIndex).y + knots.get(lastIndex + 1).y) / 2.0;

        double[] yControlPoints1 = computeControlValues(values, xControlPoints2);

        for (int i = 0; i < lastIndex + 1; ++i) {
            float x1 = (float) xControlPoints1[i];
            float y1 = (float) yControlPoints1[i];

            float x2, y2;

            if (i < lastIndex) {
                // Reflecting the next segment's first control point through knot i+1 keeps the
                // curve's direction continuous across that knot.
                x2 = (float) (2 * knots.get(i + 1).x - xControlPoints1[i + 1]);
                y2 = (float) (2 * knots.get(i + 1).y - yControlPoints1[i + 1]);
            } else {
                // The final second control point is the midpoint of the last knot and the last
                // first control point.
                x2 = (float) (knots.get(lastIndex + 1).x + xControlPoints1[lastIndex]) / 2.0f;
                y2 = (float) (knots.get(lastIndex + 1).y + yControlPoints1[lastIndex]) / 2.0f;
            }

            PointF next = knots.get(i + 1);
            path.cubicTo(x1, y1, x2, y2, next.x, next.y);
        }
    }

    @NonNull
    private static double[] computeControlValues(@NonNull double[] rhs, @Nullable double[] res) {
        int n = rhs.length - 1;
        double[] x = new double[n + 1]; // Solution vector.

        //noinspection MismatchedReadAndWriteOfArray
        double[] tmp = res == null ? new double[n + 1] : res; // Temp workspace.

        double b = 2.0;

        // Solves a tridiagonal system with ones off the diagonal and pivots 2, then 4, then 3.5 on
        // the last row. For example, X knots 0,1,2 give rhs 2 and 5, so x[0]=1 and
        // x[1]=(5-1)/3=4/3. Back-substitution then gives x[0]=1-0.5·4/3=1/3.
        x[0] = rhs[0] / b;
        for (int i = 1; i < n + 1; i++) { // Decomposition and forward substitution.
            b = (i < n ? 4.0 : 3.5) - (tmp[i] = 1.0 / b);
            x[i] = (rhs[i] - x[i - 1]) / b;
        }
        for (int i = 1; i < n + 1; i++) {
            x[n - i] -= tmp[n - i + 1] * x[n - i + 1]; // Backsubstitution.
        }
        return x;
    }
}
