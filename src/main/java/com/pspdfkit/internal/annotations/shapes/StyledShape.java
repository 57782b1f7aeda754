package com.pspdfkit.internal.annotations.shapes;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.BorderEffect;
import com.pspdfkit.annotations.BorderStyle;
import com.pspdfkit.internal.utilities.MatrixUtils;
import com.pspdfkit.ui.inspector.views.BorderStylePreset;

import java.util.List;

/**
 * Adds border style, border effect and dash pattern to the stroke of a shape.
 */
public abstract class StyledShape extends Shape {

    @Nullable private List<Integer> dashArray;
    @NonNull private BorderEffect borderEffect;
    @Nullable private BorderStyle borderStyle;
    private float borderEffectIntensity;

    protected float scaledBorderWidth;
    protected float scaledEffectIntensity;

    StyledShape(int strokeColor, int fillColor, float strokeWidth, float strokeOpacity, @NonNull BorderStylePreset borderPreset) {
        super(strokeColor, fillColor, strokeWidth, strokeOpacity);

        // Applied in the constructor so border fields are set before the first draw.
        applyPreset(borderPreset);
    }

    /**
     * {@inheritDoc}
     * <p>
     * When performed a following changes are made to provided stroke paint:
     * <ul>
     * <li>pen stroke joins are set to sharp</li>
     * <li>pen stroke cap is set to square</li>
     * <li>pen stroke effect is cleared. This removes any previously set dash and smoothing effects</li>
     * </ul>
     *
     * When the border style is dashed and a dash array is set, a dash path effect with butt caps is applied instead.
     */
    @Override
    protected void applyStrokeStyle(@NonNull Paint strokePaint, @Nullable Paint fillPaint, float relativeScale) {
        super.applyStrokeStyle(strokePaint, fillPaint, relativeScale);

        // The same Paint objects can carry joins, caps or effects from earlier draws, so they are
        // reset here.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        strokePaint.setStrokeMiter(10);
        strokePaint.setStrokeCap(Paint.Cap.SQUARE);
        strokePaint.setPathEffect(null);

        // Same width as the base class computes. It is the unit for dash lengths.
        final float scaledStrokeWidth = MatrixUtils.mapDistance(getStrokeWidth(), matrix) / relativeScale;

        // Solid unless the style is DASHED and the dash array is non-null and non-empty.
        if (getBorderStyle() != BorderStyle.DASHED || getDashArray() == null || getDashArray().size() <= 0) {
            strokePaint.setPathEffect(null);
            strokePaint.setStrokeCap(Paint.Cap.SQUARE);
        } else {

            float[] dashes;
            // Dash entries are multiples of the stroke width: [3,1] at width 2 gives on 6, off 2.
            // A single entry serves as both on and off, so [3] gives [6,6].
            if (getDashArray().size() >= 2) {
                dashes = new float[getDashArray().size()];
                for (int i = 0; i < getDashArray().size(); i++) {
                    dashes[i] = getDashArray().get(i) * scaledStrokeWidth;
                }
            } else {
                dashes = new float[]{getDashArray().get(0) * scaledStrokeWidth, getDashArray().get(0) * scaledStrokeWidth};
            }
            strokePaint.setPathEffect(new DashPathEffect(dashes, 0.f));
            // Butt caps keep dashes at their set length, since square caps would extend each dash.
            strokePaint.setStrokeCap(Paint.Cap.BUTT);

        }

    }

    /**
     * @param intensity Cloudyness of the shape.
     */
    public void setBorderEffectIntensity(float intensity) {
        if (borderEffectIntensity != intensity) {
            borderEffectIntensity = intensity;
            onTransformChanged();
        }
    }

    @Override
    protected void onTransformChanged() {
        // Cached for subclasses. Recomputed when the stroke width, intensity or matrix changes.
        scaledBorderWidth = MatrixUtils.mapDistance(getStrokeWidth(), matrix) / scale;
        scaledEffectIntensity = MatrixUtils.mapDistance(getBorderEffectIntensity(), matrix) / scale;
    }

    @NonNull
    public BorderEffect getBorderEffect() {
        return borderEffect;
    }

    /**
     * @return Current cloudiness value applied to the shape.
     */
    public float getBorderEffectIntensity() {
        return borderEffectIntensity;
    }

    /**
     * @return line style of shape's border.
     */
    @Nullable
    public BorderStyle getBorderStyle() {
        return borderStyle;
    }

    @Nullable
    public List<Integer> getDashArray() {
        return dashArray;
    }

    protected final boolean hasBorder() {
        return getBorderStyle() != BorderStyle.NONE || getBorderEffect() != BorderEffect.NO_EFFECT;
    }

    protected final boolean hasCloudyBorder() {
        return getBorderEffect() == BorderEffect.CLOUDY && getBorderEffectIntensity() > 0.f;
    }

    public void setBorderStyle(@NonNull BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    public void setBorderEffect(@NonNull BorderEffect effect) {
        this.borderEffect = effect;
    }

    public void setDashArray(@NonNull List<Integer> dashArray) {
        this.dashArray = dashArray;
    }

    /**
     * Sets the border style properties from the preset.
     */
    public void applyPreset(@NonNull BorderStylePreset preset) {
        setBorderStyle(preset.getBorderStyle());
        setBorderEffect(preset.getBorderEffect());
        setBorderEffectIntensity(preset.getBorderEffectIntensity());
        setDashArray(preset.getDashArray());

        // The intensity setter recomputes only on change, so this call makes the cached values
        // follow the current matrix either way.
        onTransformChanged();
    }

    /**
     * Draws a string scaled by the given relative scale.
     *
     * @param canvas        {@link Canvas} to draw the outline to
     * @param relativeScale relative scale of canvas. If you want to draw shape in exactly the same size as it is currently drawn on screen provide value {@code 1.0f}.
     * @param string        {@link String} The string to draw
     * @param x             The xcoordinate (left) of where to draw the text
     * @param y             The ycoordinate (bottom) of where to draw the text
     */
    protected void drawScaledText(@NonNull Canvas canvas, float relativeScale, @NonNull String string, float x, float y) {
        // Scale is concatenated onto the canvas, so text size and position scale together. The
        // canvas stays scaled afterwards, so callers must save and restore it themselves.
        if (relativeScale != 1) {
            final Matrix drawerMatrix = new Matrix();
            drawerMatrix.setScale(relativeScale, relativeScale);
            canvas.concat(drawerMatrix);
        }
        canvas.drawText(string, x, y, textPaint);
    }
}
