/*
 * Gives shape-drawing handlers a shared constructor and a border-style lookup in which the tool
 * variant wins over the controller's current border setting.
 */
package com.pspdfkit.internal.views.page.handler;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.annotations.shapes.annotations.AnnotationShapeSync;
import com.pspdfkit.internal.specialMode.handler.SpecialModeController;
import com.pspdfkit.ui.inspector.views.BorderStylePreset;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

/**
 * Base handler for shape annotation drawing.
 *
 * @param <T> annotation type.
 */
public abstract class BaseShapeHandler<T extends AnnotationShapeSync> extends ViewMatrixHelper<T> {

    BaseShapeHandler(@NonNull SpecialModeController modeHandler, @NonNull AnnotationToolVariant variant) {
        super(modeHandler, variant);
    }

    @NonNull
    BorderStylePreset resolveBorderStylePreset() {
        final AnnotationToolVariant variant = getVariant();
        // Variants are matched by equality with ones built from the cloudy and dashed presets, so
        // a DASHED variant always yields DASHED_3_3; any other variant falls back to the
        // controller's preset.
        if (variant.equals(AnnotationToolVariant.fromPreset(AnnotationToolVariant.Preset.CLOUDY))) {
            return BorderStylePreset.CLOUDY;
        } else if (variant.equals(AnnotationToolVariant.fromPreset(AnnotationToolVariant.Preset.DASHED))) {
            return BorderStylePreset.DASHED_3_3;
        }

        return modeHandler.getBorderStylePreset();
    }

}
