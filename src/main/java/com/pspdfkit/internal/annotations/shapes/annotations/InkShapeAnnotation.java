/*
 * Keeps an ink shape's lines and style in step with an InkAnnotation. Reading an annotation maps
 * its points into shape space through the given matrix followed by a 1/zoom scale, and
 * getScaledLines maps shape lines back out through a zoom factor and a matrix. applyToAnnotation
 * does nothing while the shape is dirty. Otherwise it replaces the lines only when their hash
 * changes, syncs the style through the base class and marks the shape clean. Erasing splits the
 * current lines around a point, and two timestamps record when the instance was created and when
 * it last entered the DONE state.
 */
package com.pspdfkit.internal.annotations.shapes.annotations;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.internal.annotations.shapes.InkShape;
import com.pspdfkit.internal.annotations.shapes.InkShapeSource;
import com.pspdfkit.internal.annotations.shapes.helpers.PolylineEraser;
import com.pspdfkit.internal.utilities.ListUtils;
import com.pspdfkit.internal.utilities.MatrixUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Ink shape that is kept in sync with an {@link InkAnnotation}.
 */
public class InkShapeAnnotation extends BaseShapeAnnotation<InkShape> implements InkShapeSource {

    /**
     * Hash of the annotation lines seen on the last update, starting at 0; updateLines skips the
     * whole conversion while it matches.
     */
    private int linesHash;
    /**
     * Identity matrix used when setting the lines left after erasing.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Wall-clock milliseconds taken once, when the instance is constructed.
     */
    private final long creationTime = System.currentTimeMillis();
    /**
     * Stays 0 until setState(DONE) is called, and is overwritten on each later DONE.
     */
    private long completedTime;

    /**
     * Creates a new shape instance with the given initial style.
     */
    public InkShapeAnnotation(int initialColor, int initialBorderWidth, float initialAlpha, float fillAlpha) {
        super(new InkShape(initialColor, initialBorderWidth, initialAlpha, fillAlpha));
    }

    /**
     * Creates a new shape instance.
     */
    public InkShapeAnnotation() {
        super(new InkShape());
    }

    public float getAlpha() {
        return shape.getStrokeOpacity();
    }

    public float getBorderWidth() {
        return shape.getStrokeWidth();
    }

    public int getColor() {
        return shape.getStrokeColor();
    }

    public long getCompletedTime() {
        return completedTime;
    }

    public int getFillColor() {
        return shape.getFillColor();
    }

    /**
     * Returns null both when there are no lines and when the first line has no points, so callers
     * must handle null.
     */
    public PointF getFirstPoint() {
        List<List<PointF>> lines = shape.getLines();
        if (lines.isEmpty()) {
            return null;
        }
        List<PointF> firstLine = lines.get(0);
        if (firstLine.isEmpty()) {
            return null;
        }
        return firstLine.get(0);
    }

    public List<List<PointF>> getLines() {
        return shape.getLines();
    }

    public long getCreationTime() {
        return creationTime;
    }

    public boolean isFinished() {
        return shape.isDirty();
    }

    @Override
    public boolean applyToAnnotation(Annotation annotation, Matrix matrix, float zoom, boolean synchronous) {
        // A dirty shape is left as is: the method returns false without reading the annotation or
        // marking the shape clean.
        if (shape.isDirty()) {
            return false;
        }
        // The type check comes after the dirty check, so a dirty shape given a non-ink annotation
        // returns false instead of throwing.
        if (!(annotation instanceof InkAnnotation)) {
            throw new IllegalArgumentException("setAnnotation is implemented only for InkAnnotations.");
        }
        boolean changed = updateLines((InkAnnotation) annotation, matrix, zoom);
        // The non-short-circuit |= makes the style sync run even when the lines already changed.
        changed |= super.applyToAnnotation(annotation, matrix, zoom, synchronous);
        shape.markClean();
        return changed;
    }

    /**
     * Update the lines in the shape based on the lines in the annotation.
     *
     * @return true if the lines of the shape were replaced.
     */
    private boolean updateLines(InkAnnotation annotationToSync, Matrix matrix, float zoom) {
        List<List<PointF>> lines = ListUtils.copyNested(annotationToSync.getLines());
        int linesHash = lines.hashCode();
        // The stored hash is updated below before the converted lines are compared, so a repeat
        // call with the same annotation lines stops here.
        if (this.linesHash == linesHash) {
            return false;
        }
        this.linesHash = linesHash;
        Matrix linesMatrix = new Matrix(matrix);
        // Example: with zoom 2, a point that the matrix maps to (100, 40) ends up at (50, 20) in
        // the shape.
        float drawing = 1 / zoom;
        linesMatrix.postScale(drawing, drawing);
        List<List<PointF>> matrixLines = new ArrayList<>(lines.size());
        for (List<PointF> line : lines) {
            List<PointF> shapeLines = new ArrayList<>(line.size());
            for (PointF point : line) {
                PointF viewPoint = new PointF();
                MatrixUtils.transformPoint(point, viewPoint, linesMatrix);
                shapeLines.add(viewPoint);
            }
            matrixLines.add(shapeLines);
        }
        // Lines are replaced, and the state is set to DONE, only when the converted lines differ
        // from the shape's current ones.
        if (!getLines().equals(matrixLines)) {
            shape.setLines(matrixLines, matrix, zoom);
            // Going through setState also stamps completedTime.
            setState(RenderState.DONE);
            return true;
        }
        return false;
    }

    @Override
    public boolean eraseAt(float x, float y, float eraseRadius) {
        PointF point = new PointF(x, y);
        List<List<PointF>> oldLines = shape.getLines();
        // The erase test around the point uses both the stroke width and the erase radius.
        List<List<PointF>> newLines = PolylineEraser.splitLinesByErasedPoints(oldLines, shape.getStrokeWidth(), eraseRadius, point);
        if (oldLines.equals(newLines)) {
            return false;
        }
        // The remaining lines are already in shape space, so they are set with the identity matrix
        // and a zoom of 1.
        shape.setLines(newLines, matrix, 1.f);
        return true;
    }

    /**
     * Generate a list of lines whose points are multiplied by the given zoom factor and then transformed by the given matrix.
     *
     * @param matrixValues The matrix to use when transforming the lines.
     * @param zoom The zoom factor to multiply the points with.
     * @return the generated list of lines.
     */
    public List<List<PointF>> getScaledLines(Matrix matrixValues, float zoom) {
        // Each point is first multiplied by zoom and then mapped by the matrix; for example (50,
        // 20) at zoom 2 becomes (100, 40) before the matrix is applied.
        List<List<PointF>> lines = shape.getLines();
        List<List<PointF>> matrixLines = new ArrayList<>(lines.size());
        for (List<PointF> linesArray : lines) {
            List<PointF> matrixLinesArray = new ArrayList<>();
            for (PointF pointF : linesArray) {
                matrixLinesArray.add(new PointF(pointF.x * zoom, pointF.y * zoom));
            }
            MatrixUtils.transformPoints(matrixLinesArray, matrixValues);
            matrixLines.add(matrixLinesArray);
        }
        return matrixLines;
    }

    @Override
    public void setState(RenderState renderState) {
        super.setState(renderState);
        // Only DONE updates the completion time; other states just pass through to the shape.
        if (renderState == RenderState.DONE) {
            completedTime = System.currentTimeMillis();
        }
    }

    @Override
    public Annotation createAnnotation(int pageIndex, Matrix matrix, float zoom) {
        return null;
    }

    @Override
    public boolean syncToAnnotation(Annotation annotation, Matrix matrix, float zoom) {
        return false;
    }

}
