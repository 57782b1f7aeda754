/*
 * Draws up to two resource icons as one Drawable: a primary icon and a badge, each loaded only
 * when its flag is set. Appearance calls (tint, tint list, tint mode, color filter and the enabled
 * alpha) go to whichever children exist. draw paints the primary first, so the badge lands on top
 * of it. The children are positioned only in setBounds, and the intrinsic size adds a quarter of
 * the badge's size to the primary's.
 */
package com.pspdfkit.internal.views.drawables;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

/**
 * A Drawable that combines a primary Drawable and a badge Drawable, both loaded from resource Ids.
 * The badge Drawable is drawn on top of the primary Drawable, centered on the bottom right corner of the bounds.
 */
public class DualIconDrawable extends Drawable {

    @Nullable private Drawable primaryDrawable;

    @Nullable private Drawable badgeDrawable;

    /**
     * Constructs a DualIconDrawable from a resource Ids.
     * @param primaryIconRes resource Id of primary drawable
     * @param badgeIconRes resource Id of badge drawable
     */
    public DualIconDrawable(@NonNull final Context context, final boolean hasPrimaryDrawable, final boolean hasBadgeDrawable,
            @DrawableRes int primaryIconRes, @DrawableRes int badgeIconRes) {
        if (hasPrimaryDrawable) {
            Drawable primary = AppCompatResources.getDrawable(context, primaryIconRes);
            // A null result leaves the field null, so the rest of the class behaves as if that
            // flag were false.
            if (primary != null) {
                // mutate() gives this instance its own drawable state, so alpha and tint changes
                // made here do not affect other drawables loaded from the same resource.
                primaryDrawable = primary.mutate();
            }
        }

        if (hasBadgeDrawable) {
            Drawable badge = AppCompatResources.getDrawable(context, badgeIconRes);
            if (badge != null) {
                badgeDrawable = badge.mutate();
            }
        }
    }

    public void setBadgeEnabled(boolean enabled) {
        if (badgeDrawable != null) {
            // A disabled badge is shown at half opacity (128 of 255). If no badge was loaded,
            // nothing changes and no redraw is requested.
            badgeDrawable.setAlpha(enabled ? 255 : 128);
            invalidateSelf();
        }
    }

    public void setPrimaryEnabled(boolean enabled) {
        if (primaryDrawable != null) {
            primaryDrawable.setAlpha(enabled ? 255 : 128);
            invalidateSelf();
        }
    }

    @Override
    public void draw(@NonNull final Canvas canvas) {
        if (primaryDrawable != null) {
            primaryDrawable.draw(canvas);
        }
        if (badgeDrawable != null) {
            badgeDrawable.draw(canvas);
        }
    }

    /**
     * Overall alpha is ignored; only setBadgeEnabled and setPrimaryEnabled change the children's
     * alpha.
     */
    @Override
    public void setAlpha(int alpha) {
        // Not supported.
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (primaryDrawable != null) {
            primaryDrawable.setColorFilter(cf);
        }
        if (badgeDrawable != null) {
            badgeDrawable.setColorFilter(cf);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        if (primaryDrawable != null) {
            // Example: a 24 px primary with a 16 px badge gives 24 + 16/4 = 28. Integer division
            // drops the remainder, so a 15 px badge adds 3.
            return primaryDrawable.getIntrinsicHeight() + ((badgeDrawable == null) ? 0 : (badgeDrawable.getIntrinsicHeight() / 4));
        } else if (badgeDrawable != null) {
            return badgeDrawable.getIntrinsicHeight();
        }
        // With neither child loaded, Drawable's default of -1 is returned, which means no
        // intrinsic size.
        return super.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        if (primaryDrawable != null) {
            return primaryDrawable.getIntrinsicWidth() + ((badgeDrawable == null) ? 0 : (badgeDrawable.getIntrinsicWidth() / 4));
        } else if (badgeDrawable != null) {
            return badgeDrawable.getIntrinsicWidth();
        }
        return super.getIntrinsicWidth();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        if (primaryDrawable != null && badgeDrawable != null) {
            // With both children present, the primary keeps its intrinsic size from the top-left
            // and ignores right and bottom. The badge gets a box half its intrinsic size that ends
            // at the bottom-right corner. Example: bounds (0,0,28,28) with a 24 px primary and a
            // 16 px badge give primary (0,0,24,24) and badge (20,20,28,28).
            primaryDrawable.setBounds(left, top, left + primaryDrawable.getIntrinsicWidth(), top + primaryDrawable.getIntrinsicHeight());
            badgeDrawable.setBounds(right - badgeDrawable.getIntrinsicWidth() / 2, bottom - badgeDrawable.getIntrinsicHeight() / 2, right, bottom);
        } else if (primaryDrawable != null) {
            // A lone child is stretched to the full bounds.
            primaryDrawable.setBounds(left, top, right, bottom);
        } else if (badgeDrawable != null) {
            badgeDrawable.setBounds(left, top, right, bottom);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setTint(int tintColor) {
        if (primaryDrawable != null) {
            primaryDrawable.setTint(tintColor);
        }
        if (badgeDrawable != null) {
            badgeDrawable.setTint(tintColor);
        }
    }

    @Override
    public void setTintList(@Nullable ColorStateList tint) {
        if (primaryDrawable != null) {
            primaryDrawable.setTintList(tint);
        }
        if (badgeDrawable != null) {
            badgeDrawable.setTintList(tint);
        }
    }

    @Override
    public void setTintMode(@NonNull PorterDuff.Mode tintMode) {
        if (primaryDrawable != null) {
            primaryDrawable.setTintMode(tintMode);
        }
        if (badgeDrawable != null) {
            badgeDrawable.setTintMode(tintMode);
        }
    }
}
