// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.annotations;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/** Free-hand lines: each line a list of points in PDF coordinates. */
public class InkAnnotation extends Annotation {
    private final List<List<PointF>> _lines = new ArrayList<>();
    private float _lineWidth = 1f;

    public InkAnnotation(int pageIndex) {
        super(AnnotationType.INK, pageIndex);
    }

    /** Copies of the lines. */
    public List<List<PointF>> getLines() {
        List<List<PointF>> lines = new ArrayList<>();
        for (List<PointF> line : _lines) {
            List<PointF> copy = new ArrayList<>();
            for (PointF p : line) copy.add(new PointF(p.x, p.y));
            lines.add(copy);
        }
        return lines;
    }

    /** Replaces the lines; the bounding box becomes their extent grown by half the line width. */
    public void setLines(List<List<PointF>> lines) {
        _lines.clear();
        for (List<PointF> line : lines) {
            List<PointF> copy = new ArrayList<>();
            if (line != null) {
                for (PointF p : line) copy.add(new PointF(p.x, p.y));
            }
            _lines.add(copy);
        }
        updateBoundingBox();
        changed();
    }

    public float getLineWidth() {
        return _lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        _lineWidth = lineWidth;
        updateBoundingBox();
        changed();
    }

    private void updateBoundingBox() {
        List<RectF> points = new ArrayList<>();
        float half = _lineWidth / 2f;
        for (List<PointF> line : _lines) {
            for (PointF p : line) points.add(new RectF(p.x - half, p.y + half, p.x + half, p.y - half));
        }
        _boundingBox.set(unionOf(points));
    }
}
