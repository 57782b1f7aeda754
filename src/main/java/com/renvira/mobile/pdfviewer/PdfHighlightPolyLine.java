/*
 * Draws one or more polylines over a single PDF page, such as ink strokes or a rectangle outline.
 * Points are copied into flat x,y arrays in PDF coordinates. Each transformation update maps them
 * into screenStrokes, rescales the stroke width and recomputes bounds. draw renders only from
 * screenStrokes, which hold zeros until the first transformation update. With closePath the path
 * is closed and drawn at full alpha; otherwise alpha is 75.
 */
package com.renvira.mobile.pdfviewer;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.util.List;

public class PdfHighlightPolyLine extends PdfHighlightDrawable
{
    /**
     * The stroke points in PDF coordinates.
     */
    public final float[][] strokes;

    /**
     * Cached PDF points in view coordinates.
     */
    private final float[][] screenStrokes;

    private final float lineWidth;

    private int page;

    private boolean _closePath;

    public PdfHighlightPolyLine(List<List<PointF>> strokes, float lineWidth, int color, int page, boolean closePath) {
        super(color);
        _closePath = closePath;
        // Point j of stroke i is stored at [i][2j] and [i][2j+1]; for example, the stroke
        // (1,2),(3,4) becomes {1,2,3,4}.
        this.strokes = new float[strokes.size()][];
        this.screenStrokes = new float[strokes.size()][];

        for (int i = 0; i < strokes.size(); i++) {
            final List<PointF> stroke = strokes.get(i);
            this.strokes[i] = new float[stroke.size() * 2];
            this.screenStrokes[i] = new float[stroke.size() * 2];
            for (int j = 0; j < stroke.size(); j++) {
                this.strokes[i][j * 2] = stroke.get(j).x;
                this.strokes[i][j * 2 + 1] = stroke.get(j).y;
                this.screenStrokes[i][j * 2] = 0;
                this.screenStrokes[i][j * 2 + 1] = 0;
            }
        }

        this.lineWidth = lineWidth;
        this.page = page;

        paint.setColor(color);
        // This width only lasts until the first transformation update, which sets lineWidth times
        // the view scale.
        paint.setStrokeWidth(lineWidth * 3.0f);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Both branches use SRC_OVER in place of the base class's MULTIPLY; only the alpha
        // differs, 255 when closed and 75 when open.
        if(_closePath)
        {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            paint.setAlpha(255);
        } else {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            paint.setAlpha(75);
        }
    }

    @Override
    public void updatePdfToViewTransformation(Matrix pdfToViewTransformation) {
        super.updatePdfToViewTransformation(pdfToViewTransformation);

        float[] values = new float[9];
        pdfToViewTransformation.getValues(values);
        // values[0] is the matrix's x-scale entry; for example, lineWidth 3 at scale 2.5 gives a
        // 7.5 px stroke.
        float scalePdfToView = Math.abs(values[0]);
        paint.setStrokeWidth(lineWidth * scalePdfToView);

        // maps the stroke points with the page transformation
        for (int i = 0; i < screenStrokes.length; i++) {
            // Points are mapped with the base class's getPdfToPageTransformation, after the super
            // call has been given the new matrix.
            getPdfToPageTransformation().mapPoints(screenStrokes[i], strokes[i]);
        }

        // gets the view coordinates of the points
        // (used to bound the borders of the drawing)
        Rect bounds = new Rect();
        // Starting from the opposite extremes lets the first point set every edge; coordinates are
        // truncated to int.
        bounds.top = Integer.MAX_VALUE;
        bounds.bottom = Integer.MIN_VALUE;
        bounds.right = Integer.MIN_VALUE;
        bounds.left = Integer.MAX_VALUE;
        for (int i = 0; i < screenStrokes.length; i++) {
            final float[] stroke = screenStrokes[i];

            for (int j = 0; j < stroke.length; j += 2) {
                float x = stroke[j];
                float y = stroke[j + 1];
                if (y < bounds.top) bounds.top = (int) y;
                if (y > bounds.bottom) bounds.bottom = (int) y;
                if (x < bounds.left) bounds.left = (int) x;
                if (x > bounds.right) bounds.right = (int) x;
            }
        }
        setBounds(bounds);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Hidden at alpha 0, so nothing is drawn.
        if (alpha == 0) {
            return;
        }
        // Requests another draw so the overlay follows the page while it moves.
        invalidateSelf();
        for (int i = 0; i < screenStrokes.length; i++) {
            final float[] screenPoints = screenStrokes[i];
            // checks whether the stroke consists of a single point
            // this will usually happen with the ink tool
            // example: when you make just one tap
            if (screenPoints.length == 2)
            {
                // draws with the same position
                canvas.drawPoint(screenPoints[0], screenPoints[1], paint);

            } else {
                // A stroke with more than one point becomes a path from its first point.
                Path path = new Path();

                // init point for the path
                path.moveTo(screenPoints[0], screenPoints[1]);

                // inserts the path points
                int j = 0;
                // Each quadTo uses the current point as control and the next point as end, which
                // traces straight segments. With 3 points (6 floats), j=0 and j=2 add segments,
                // and j=4 stops because 4 < 4 is false.
                while (j < screenPoints.length - 2) {
                    float prevX = screenPoints[j];
                    float prevY = screenPoints[j + 1];
                    int j2 = j + 2;
                    path.quadTo(prevX, prevY, screenPoints[j2], screenPoints[j + 3]);
                    j = j2;
                }

                // draws the path with the defined thickness
                if(_closePath)
                    path.close();
                // Open strokes are left unclosed, so only the closed rectangle case joins its last
                // point to its first.
                canvas.drawPath(path, paint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Closed outlines report OPAQUE and open strokes TRANSLUCENT, matching their 255 and 75
        // alphas.
        if(_closePath)
            return PixelFormat.OPAQUE;
        else
            return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean add(int pageIndex) {
        // Offered only for the page given at construction.
        return this.page == pageIndex;
    }
}
