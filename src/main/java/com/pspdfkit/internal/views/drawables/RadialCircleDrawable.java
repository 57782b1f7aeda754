/*
 * Paints a round face in layers: a black radial gradient that fades out at the edge, a solid fill
 * circle inset inside it, an optional centered content drawable and an optional outline ring drawn
 * last. All geometry comes from onBoundsChange, which stores the center and the radius of the
 * largest circle that fits the bounds. draw and setContentDrawable read those fields, so content
 * is placed correctly only once bounds are set.
 */
package com.pspdfkit.internal.views.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.utilities.ViewUtils;

/**
 * A drawable that creates a circle,
 * with fill color and some transparency at the edge. The drawable has a default drawable
 * that is displayed in its center.
 */
public class RadialCircleDrawable extends Drawable {

    /**
     * The stops run from opaque black at the center, through half-alpha black midway, to
     * transparent at the radius. With null positions they are spread evenly. Only the outer band
     * not covered by the fill circle stays visible.
     */
    private static final int[] GRADIENT_COLORS = new int[] {
            //A - R - G - B
            0xFF000000, 0x80000000, 0x00000000
    };
    private final Paint strokePaint;
    private final int strokeInset;

    @NonNull private final Paint fillPaint;
    @NonNull private final Paint gradientPaint;
    private final int innerInset;
    private final int contentInset;

    private int centerX;
    private int centerY;
    private float radius;
    @Nullable
    private Drawable contentDrawable;

    /**
     * @param context used to convert dp measures to px.
     */
    public RadialCircleDrawable(@NonNull Context context, @ColorInt int fillColor) {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);

        gradientPaint = new Paint();
        gradientPaint.setStyle(Paint.Style.FILL);
        gradientPaint.setAntiAlias(true);
        gradientPaint.setDither(true);

        // At 1 px per dp, the fill is inset 4 from the outer radius, the stroke 8 and the content
        // 16. For example, a 56 px square gives radii of 28, 24 and 20 and a 24 px content box.
        innerInset = ViewUtils.dpToPx(context, 4);
        contentInset = ViewUtils.dpToPx(context, 12) + innerInset;

        strokeInset = innerInset + ViewUtils.dpToPx(context, 4);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStrokeWidth(ViewUtils.dpToPx(context, 3));
        // A transparent color means no stroke: draw skips the ring until setStrokeColor sets
        // another color.
        strokePaint.setColor(Color.TRANSPARENT);
    }

    public void setContentDrawable(@NonNull Drawable defaultDrawable) {
        this.contentDrawable = defaultDrawable;
        // Before any bounds are set, radius is 0, so this gives -contentInset. onBoundsChange
        // recomputes the box once real bounds arrive.
        int contentRadius = (int)(radius - contentInset);
        contentDrawable.setBounds(
                centerX - contentRadius, centerY - contentRadius, centerX + contentRadius,
                centerY + contentRadius);
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, gradientPaint);
        canvas.drawCircle(centerX, centerY, radius - innerInset, fillPaint);
        if (contentDrawable != null) {
            contentDrawable.draw(canvas);
        }
        if (strokePaint.getColor() != Color.TRANSPARENT) {
            canvas.drawCircle(centerX, centerY, radius - strokeInset, strokePaint);
        }
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        centerX = bounds.centerX();
        centerY = bounds.centerY();
        // Taking the smaller half-side keeps the circle inside non-square bounds; for example,
        // 80x56 gives a radius of 28.
        radius = Math.min(bounds.width() / 2f, bounds.height() / 2f);

        // The shader is tied to the center and radius, so it is rebuilt on every bounds change.
        gradientPaint.setShader(new RadialGradient(
                centerX, centerY, radius, GRADIENT_COLORS, null, Shader.TileMode.CLAMP));

        if (contentDrawable != null) {
            int contentRadius = (int)(radius - contentInset);
            contentDrawable.setBounds(
                    centerX - contentRadius, centerY - contentRadius, centerX + contentRadius,
                    centerY + contentRadius);

        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Not supported.
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Not supported.
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setStrokeColor(@ColorInt int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidateSelf();
    }
}
