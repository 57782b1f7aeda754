package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.InternalEnvironment;
import com.pspdfkit.internal.utilities.MatrixUtils;
import com.pspdfkit.internal.utilities.measurements.MeasurementProperties;

/**
 * Base class for all of the drawable shape renderers.
 */
public abstract class Shape implements ShapeRenderer {

    // Rendering state of the shape.
    @NonNull
    private RenderState state = RenderState.IN_PROGRESS;

    @NonNull
    private int strokeColor;
    @NonNull
    private int fillColor;
    private float strokeOpacity;
    private float fillOpacity;
    private float strokeWidth;

    /**
     * -1 until applyZoom sets the PDF scale. Measurement waits for a positive value.
     */
    protected float scale = -1.0f;

    @NonNull
    protected android.graphics.Matrix matrix = new android.graphics.Matrix();
    /**
     * Makes the first applyZoom copy the matrix even when it already equals the identity held
     * here.
     */
    private boolean matrixApplied = false;

    protected Paint textPaint = null;

    protected MeasurementProperties measurementScale = null;
    private boolean textVisible = true;
    protected String label = null;

    Shape(int strokeColor, int fillColor, float strokeWidth, float strokeOpacity) {
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        // Fill opacity starts equal to stroke opacity. Use setOpacities to change it separately.
        this.strokeOpacity = this.fillOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
    }

    @NonNull
    public static Paint createFillPaint() {
        final Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);
        return fillPaint;
    }

    @NonNull
    public static Paint createStrokePaint() {
        final Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        return strokePaint;
    }

    /**
     * Changes rendering state of the shape. This value can be queried by using {{@link #getState()}} method.
     *
     * @param state {@link RenderState} State to set the shape to.
     */
    @Override
    public void setState(@NonNull RenderState state) {
        this.state = state;
    }

    @Override
    public final void drawOverlay(@NonNull Canvas canvas, @NonNull Paint strokePaint, @Nullable Paint fillPaint) {
        if (!isVisible()) {
            return;
        }
        // The overlay divides stroke width by the PDF scale and draws geometry at relative scale
        // 1. This is the reverse of the public drawShape.
        applyStrokeStyle(strokePaint, fillPaint, scale);
        drawShape(canvas, strokePaint, fillPaint, 1);
    }

    /**
     * @return Current rendering state of the shape renderer.
     * @see RenderState
     */
    @Override
    @NonNull
    public RenderState getState() {
        return state;
    }

    /**
     * @return stroke color of this shape
     */
    public int getStrokeColor() {
        return strokeColor;
    }

    @Override
    public void hide() {
        // Only zeroes both opacities. Colors, points and state are kept, so setting opacities
        // again shows the shape again.
        setOpacities(0.f, 0.f);
    }

    /**
     * @return the fill opacity of this shape, the fill color is unaffected.
     */
    public float getFillOpacity() {
        return fillOpacity;
    }

    /**
     * @return fill color of this shape
     */
    public int getFillColor() {
        return fillColor;
    }

    @Nullable
    public MeasurementProperties getMeasurementScale() {
        return measurementScale;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    /**
     * @return stroke opacity used when rendering
     */
    public float getStrokeOpacity() {
        return strokeOpacity;
    }

    /**
     * @return the width of the outline, ignoring the currently applied zoom level. Use {@link #applyZoom(float, android.graphics.Matrix)} to find
     * what is the actual outline thickness. This will include the current PDF scale.
     */
    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * @return {@code true} if shape has any transparency, {@code false} otherwise.
     */
    public boolean hasTransparency() {
        return strokeOpacity < 1.f || fillOpacity < 1.f;
    }

    protected void updateTextSize() {
        if (textPaint == null) {
            return;
        }
        // Base label size 18, mapped through the current matrix and scale. It is re-run whenever
        // applyZoom sees a new matrix.
        final float textSize = MatrixUtils.mapDistanceForScale(18, matrix, scale);
        textPaint.setTextSize(textSize);
    }

    /**
     * Draws shape outline to the passed canvas.
     *
     * @param canvas        {@link Canvas} to draw the outline to
     * @param strokePaint   {@link Paint} to use when drawing outline
     * @param fillPaint     {@link Paint} to use when filling shape interior, or null to skip interior rendering
     * @see #applyZoom(float, android.graphics.Matrix) method to set view backed zoom level for the renderer.
     */
    @Override
    public final void drawShape(@NonNull Canvas canvas, @NonNull Paint strokePaint, @Nullable Paint fillPaint) {
        if (!isVisible()) {
            return;
        }
        applyStrokeStyle(strokePaint, fillPaint, 1);
        drawShape(canvas, strokePaint, fillPaint, scale);
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    @Override
    public boolean applyZoom(float pdfScale, @NonNull android.graphics.Matrix zoom) {
        boolean anyChange = false;
        // Exact float comparison, so any different value counts as a change.
        if (scale != pdfScale) {
            scale = pdfScale;
            anyChange = true;
        }
        // A new matrix recomputes derived widths and text size. The return value reports whether
        // scale or matrix changed.
        if (!matrixApplied || !matrix.equals(zoom)) {
            matrixApplied = true;
            matrix.set(zoom);
            onTransformChanged();
            updateTextSize();
            anyChange = true;
        }
        return anyChange;
    }

    /**
     * When called the following changes should happen:
     * <ul>
     * <li>paint color is set to stroke or fill color</li>
     * <li>paint alpha is set to stroke or fill alpha</li>
     * </ul>
     *
     * @param strokePaint Stroke {@link Paint} to configure
     * @param fillPaint   Fill {@link Paint} to configure
     * @param relativeScale Additional scale to apply to the paints before drawing. This is non-trivial in many cases because paint operations, e.g. stroke width, dash gap,
     *                      dash intervals, font size, will preserve their absolute size regardless of canvas scale. This means that for such operations this parameter needs to be handled manually.
     */
    protected void applyStrokeStyle(@NonNull Paint strokePaint, @Nullable Paint fillPaint, float relativeScale) {
        //Always color stroke with stroke color
        strokePaint.setColor(strokeColor);
        // Opacity 0..1 maps to alpha 0..255. For example, 0.5 gives Math.round(127.5) = 128.
        strokePaint.setAlpha(Math.round(strokeOpacity * 255));

        if (fillPaint != null) {
            //Always color fill with fill color
            fillPaint.setColor(fillColor);
            // A fill color of 0 stays fully transparent
            if (fillColor != 0) {
                fillPaint.setAlpha(Math.round(fillOpacity * 255));
            }
        }

        // Paint widths ignore canvas scaling, so the zoom-mapped width is divided by
        // relativeScale. For example, a width mapped to 6 at relative scale 3 gives 2.
        strokePaint.setStrokeWidth(MatrixUtils.mapDistance(getStrokeWidth(), matrix) / relativeScale);

        if (textPaint != null) {
            // Label text follows stroke color and alpha. When text is hidden, its alpha is forced
            // to 0 rather than skipping the draw.
            textPaint.setColor(strokePaint.getColor());
            if (textVisible) {
                textPaint.setAlpha(strokePaint.getAlpha());
            } else {
                textPaint.setAlpha(0);
            }
        }
    }

    /**
     * Sets the stroke color of this shape.
     */
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(float strokeSize) {
        // Derived widths are recomputed only on a real change.
        if (this.strokeWidth != strokeSize) {
            this.strokeWidth = strokeSize;
            onTransformChanged();
        }
    }

    /**
     * Changes opacity of the shape interior and outline to provided value.
     *
     * @param strokeOpacity New stroke opacity
     * @param fillOpacity   New fill opacity
     * @return Whether opacity was changed or not
     */
    public boolean setOpacities(float strokeOpacity, float fillOpacity) {
        // Reports whether either opacity changed, so callers can skip a redraw.
        if (this.strokeOpacity != strokeOpacity || this.fillOpacity != fillOpacity) {
            this.strokeOpacity = strokeOpacity;
            this.fillOpacity = fillOpacity;
            return true;
        }
        return false;
    }

    /**
     * @param scale {@link MeasurementProperties} scale to apply to current line points. If {@code null} measurement labels will not be displayed.
     */
    public void setMeasurementScale(@Nullable MeasurementProperties scale) {
        // The text paint is created lazily on the first call, even with a null scale, and kept
        // afterwards. The typeface lookup blocks until the default font is available.
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setDither(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(InternalEnvironment.getFontManager().getDefaultFont().blockingGet().getDefaultTypeface());
        }
        // Reference comparison: an equal but distinct instance still triggers re-measurement.
        if (this.measurementScale != scale) {
            this.measurementScale = scale;
            onMeasurementChanged();
        }
    }

    public void setLabel(@Nullable String label) {
        this.label = label;
    }

    /**
     * Calculates and displays measurement labels if necessary and available.
     */
    public void onMeasurementChanged() {
    }

    public boolean setTextVisible(boolean visible) {
        // Returns whether visibility changed. Repeated calls with the same value do nothing.
        if (visible != textVisible) {
            onMeasurementChanged();
            this.textVisible = visible;
            return true;
        }
        return false;
    }

    /**
     * Called when the transform or the stroke parameters change, so that values derived from them can be updated.
     */
    protected void onTransformChanged() {
    }

    /**
     * Override this to hide overlay in some situations (depending on current state, etc.). Will be called when
     * {@link #drawShape(Canvas, Paint, Paint)} or {@link #drawOverlay(Canvas, Paint, Paint)} is called.
     * @return {@code true} when this shape should be visible, otherwise {@code false}.
     */
    protected boolean isVisible() {
        return true;
    }

    /**
     * Draws this shape on the given canvas.
     * @param canvas Canvas to draw the shape in.
     * @param strokePaint Paint to be used for stroking.
     * @param fillPaint Paint to be used for filling.
     * @param relativeScale Relative scale to the current zoom level. This should be multiplied into various parameters
     */
    protected abstract void drawShape(@NonNull Canvas canvas, @NonNull Paint strokePaint, @Nullable Paint fillPaint, float relativeScale);

}
