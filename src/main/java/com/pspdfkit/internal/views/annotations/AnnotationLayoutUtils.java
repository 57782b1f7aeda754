/*
 * Computes where annotation views sit on a page overlay and maps annotation blend modes to Android
 * drawing modes. createLayoutParams is the core: applyLayoutParams and updateBoundsRect both call
 * it, and it edits the view's existing OverlayLayoutParams in place when there are any. Single
 * views take their annotation's bounding box and no-zoom placement, while collection views take
 * the union of all their annotations' boxes. The blend-mode helpers are independent of layout and
 * are used when preparing a Paint.
 */
package com.pspdfkit.internal.views.annotations;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationFlags;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.BlendMode;
import com.pspdfkit.internal.utilities.MathUtils;
import com.pspdfkit.ui.overlay.OverlayLayoutParams;
import com.pspdfkit.utils.PageRect;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** Common utilities for AnnotationView layouting. */
public class AnnotationLayoutUtils {

    // Set of annotation types that should be centered in the screen as opposed to top-left aligned when their NoZoom flag is enabled.
    // Meaning the flag that is used to keep annotations from being zoomed in.
    private static final EnumSet<AnnotationType> centeredAnnotationTypes = EnumSet.of(
        AnnotationType.NOTE,
        AnnotationType.FILE,
        AnnotationType.SOUND,
        AnnotationType.STAMP,
        AnnotationType.FREETEXT
    );

    /**
     * Passes forceNoZoom as false, so placement follows the annotation's own NOZOOM flag; setting
     * the params again makes the view pick up the changes.
     */
    public static void applyLayoutParams(final AnnotationView annotationView) {
        OverlayLayoutParams layoutParams = createLayoutParams(annotationView, false);
        annotationView.getView().setLayoutParams(layoutParams);
    }

    /**
     * MULTIPLY and SCREEN swap with each other; every other mode maps to itself.
     */
    public static BlendMode getInverseBlendMode(@NonNull final BlendMode blendMode) {
        if (blendMode == BlendMode.MULTIPLY) {
            return BlendMode.SCREEN;
        } else if (blendMode == BlendMode.SCREEN) {
            return BlendMode.MULTIPLY;
        }
        return blendMode;
    }

    public static PorterDuff.Mode toPorterDuffMode(@NonNull final BlendMode blendMode) {
        switch (blendMode) {
            case MULTIPLY:
                return PorterDuff.Mode.MULTIPLY;
            case SCREEN:
                return PorterDuff.Mode.SCREEN;
            case OVERLAY:
                return PorterDuff.Mode.OVERLAY;
            case DARKEN:
                return PorterDuff.Mode.DARKEN;
            case LIGHTEN:
                return PorterDuff.Mode.LIGHTEN;
            // NORMAL and any mode not listed fall back to SRC.
            default:
                return PorterDuff.Mode.SRC;
        }
    }

    /**
     * Because createLayoutParams edits the view's own params object when it already has one, this
     * call also refreshes that view's noZoom, layoutPosition and page rect, not just out.
     */
    public static void updateBoundsRect(final AnnotationView annotationView,
                                        final PageRect out) {
        OverlayLayoutParams newLayoutParams = createLayoutParams(annotationView, false);
        out.set(newLayoutParams.pageRect);
    }

    public static OverlayLayoutParams createLayoutParams(AnnotationView annotationView, boolean forceNoZoom) {
        final OverlayLayoutParams layoutParams;

        // Reusing the attached object keeps the edits below on the view itself; a new instance
        // only takes effect once it is set on the view.
        if (annotationView.getView().getLayoutParams() instanceof OverlayLayoutParams) {
            layoutParams = (OverlayLayoutParams) annotationView.getView().getLayoutParams();
        } else {
            layoutParams = new OverlayLayoutParams();
        }

        final RectF boundingBox;
        // For collections, noZoom and layoutPosition are left as they were, and only the page rect
        // is updated.
        if (annotationView instanceof AnnotationCollectionView) {
            AnnotationCollectionView<?> collectionView = (AnnotationCollectionView<?>) annotationView;
            boundingBox = AnnotationLayoutUtils.computeBoundingBox(collectionView.getAnnotations());
        } else {
            Annotation annotation = annotationView.getAnnotation();
            if (annotation != null) {
                boundingBox = annotation.getBoundingBox();
                boolean isCenteredType = isCenteredType(annotation);
                boolean hasNoZoomFlag = forceNoZoom || annotation.hasFlag(AnnotationFlags.NOZOOM);
                // Both conditions are needed: a NOTE with NOZOOM gets CENTER placement, while an
                // INK annotation with NOZOOM stays TOP_LEFT and is zoomed.
                layoutParams.noZoom = isCenteredType && hasNoZoomFlag;
                layoutParams.layoutPosition = layoutParams.noZoom ? OverlayLayoutParams.LayoutPosition.CENTER : OverlayLayoutParams.LayoutPosition.TOP_LEFT;
            } else {
                boundingBox = null;
            }
        }

        // When the view has no annotation, the page rect keeps its previous value.
        if (boundingBox != null) {
            layoutParams.pageRect.set(boundingBox);
        }
        return layoutParams;
    }

    @NonNull
    private static RectF computeBoundingBox(@NonNull List<? extends Annotation> annotations) {
        // An empty collection gives a zero-sized rect instead of calling unionRects with an empty
        // list.
        if (annotations.isEmpty()) {
            return new RectF();
        }
        final List<RectF> rects = new ArrayList<>(annotations.size());
        for (Annotation annotation : annotations) {
            rects.add(annotation.getBoundingBox());
        }
        return MathUtils.unionRects(rects);
    }

    private static boolean isCenteredType(@NonNull Annotation annotation) {
        return centeredAnnotationTypes.contains(annotation.getType());
    }

    @NonNull
    public static Paint preparePaint(@Nullable final Paint paint, @NonNull final BlendMode blendMode) {
        final Paint ret;
        if (paint == null) {
            ret = new Paint();
        } else {
            ret = paint;
            // Resetting a reused paint clears any xfermode and other settings left over from
            // earlier use.
            ret.reset();
        }
        // NORMAL leaves the xfermode unset, so drawing uses the default compositing.
        if (blendMode != BlendMode.NORMAL) {
            ret.setXfermode(new PorterDuffXfermode(AnnotationLayoutUtils.toPorterDuffMode(blendMode)));
        }
        return ret;
    }

    /**
     * Returns a colour that leaves the backdrop unchanged under that mode: multiplying by white or
     * screening with black is an identity.
     */
    public static int getBlendModeColor(@NonNull BlendMode blendMode) {
        switch (blendMode) {
            case MULTIPLY:
                return Color.WHITE;
            case SCREEN:
                return Color.BLACK;
            default:
                return Color.TRANSPARENT;
        }
    }
}
