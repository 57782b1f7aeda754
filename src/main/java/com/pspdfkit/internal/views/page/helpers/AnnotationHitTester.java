package com.pspdfkit.internal.views.page.helpers;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.internal.core.MeasurementScaleConverter;
import com.pspdfkit.internal.jni.NativeAnnotationHitDetectionOptions;
import com.pspdfkit.internal.jni.NativeAnnotationType;
import com.pspdfkit.internal.model.InternalDocument;
import com.pspdfkit.internal.utilities.AnnotationUtils;
import com.pspdfkit.internal.utilities.MatrixUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Handles matching annotations on a specific page based on the touch position and current zoom.
 */
public class AnnotationHitTester {

    /**
     * Passed as the type list in the hit detection options of every native rect query made by this
     * tester.
     */
    private static final ArrayList<NativeAnnotationType> SUPPORTED_HIT_TYPES = new ArrayList<>();

    /** The original model. */
    private final InternalDocument model;

    /**
     * In view pixels; converted to PDF units per query so the touch target keeps its on-screen
     * size at every zoom level.
     */
    private final int minTouchSize;

    /**
     * Kept by reference, not copied; starts empty so every query returns an empty list until
     * setAnnotations is called.
     */
    private List<? extends Annotation> annotations = Collections.emptyList();

    /**
     * Handed to the native-to-Java conversion so hit results come back as the annotation objects
     * given to setAnnotations. Only annotations with a native counterpart get an entry, and
     * entries are only ever added.
     */
    private final LongSparseArray<Annotation> annotationsByNativeId = new LongSparseArray<>();

    /**
     * Guarded by this, together with cachedHits: a repeated query at the same PDF point reuses the
     * previous result.
     */
    private final PointF lastQueryPoint = new PointF();
    private final List<Annotation> cachedHits = new ArrayList<>();

    private final EnumSet<AnnotationType> excludedTypes;

    /**
     * Reads the minimum touch size from resources, in pixels.
     */
    public AnnotationHitTester(final Context context, final InternalDocument doc, final EnumSet<AnnotationType> excludedTypes) {
        this(doc, context.getResources().getDimensionPixelSize(R.dimen.pspdf__min_editable_annotation_touch_size), excludedTypes);
    }

    private float scaledTouchSize(final Matrix transform) {
        return MatrixUtils.viewToPdfLength(minTouchSize, transform);
    }

    /**
     * Both an empty annotation list and a null document give an empty result without touching
     * native code.
     */
    private boolean canHitTest() {
        return !annotations.isEmpty() && model != null;
    }

    public AnnotationHitTester(final InternalDocument doc, final int minTouchSize, final EnumSet<AnnotationType> excludedTypes) {
        this.model = doc;
        this.minTouchSize = minTouchSize;
        // Copies the caller's set so later changes to it don't alter hit results; null means
        // nothing is excluded.
        this.excludedTypes = (excludedTypes == null) ? EnumSet.noneOf(AnnotationType.class) : EnumSet.copyOf(excludedTypes);
    }

    /**
     * Type exclusion is checked first, then interactivity; both must pass.
     */
    public boolean isHittable(final Annotation annotation) {
        return !excludedTypes.contains(annotation.getType()) && AnnotationUtils.isInteractive(annotation);
    }

    public void setAnnotations(final List<? extends Annotation> annotations) {
        this.annotations = annotations;

        for (Annotation annotation : annotations) {
            if (annotation.getInternal().getNativeAnnotation() != null) {
                annotationsByNativeId.put(annotation.getInternal().getNativeAnnotation().getIdentifier(), annotation);
            }
        }

        // Drops hits computed against the previous list so the next point query goes to native
        // code again.
        synchronized (this) {
            lastQueryPoint.set(0, 0);
            cachedHits.clear();
        }
    }

    /**
     * Finds the annotations at the given location and transformation.
     */
    @NonNull
    public List<Annotation> findAnnotationsAt(final MotionEvent event, final Matrix transform) {
        return findAnnotationsAtPoint(event.getX(), event.getY(), transform);
    }

    /**
     * Finds all annotations in the given rect.
     */
    @NonNull
    public List<Annotation> findAnnotationsInRect(final RectF pdfRect) {
        // A rect query uses no touch padding (size 0): only annotations meeting the given PDF rect
        // are returned.
        if (!canHitTest()) {
            return Collections.emptyList();
        }

        return queryNativeAnnotationsInRect(pdfRect, 0);
    }

    /**
     * Finds the annotations at the given location and transformation.
     */
    @NonNull
    public List<Annotation> findAnnotationsAtPoint(final float x, final float y, final Matrix transform) {
        // The returned list is a copy of the shared cache, so later queries do not change it.
        if (!canHitTest()) {
            return Collections.emptyList();
        }

        // The event position is in view coordinates; the query runs in PDF coordinates, e.g. view
        // point (100, 200) becomes a 1x1 rect at its PDF position.
        final PointF queryPoint = new PointF(x, y);
        MatrixUtils.viewToPdfPoint(queryPoint, transform);

        // Use a 1x1 pt rect for hit testing.
        final RectF queryRect = new RectF(queryPoint.x, queryPoint.y, queryPoint.x + 1, queryPoint.y + 1);

        // The lock covers only the cache. The native query below runs unlocked, so concurrent
        // queries may both run it, and the last to finish fills the cache.
        synchronized (this) {
            // Return cached hits if the point has not been changed.
            if (lastQueryPoint.equals(queryPoint)) {
                return new ArrayList<>(cachedHits);
            }
        }

        final List<Annotation> annotations = queryNativeAnnotationsInRect(queryRect, scaledTouchSize(transform));

        synchronized (this) {
            lastQueryPoint.set(queryPoint);
            cachedHits.clear();
            cachedHits.addAll(annotations);
            return new ArrayList<>(cachedHits);
        }
    }

    @NonNull
    private List<Annotation> getAttachedAnnotations() {
        // Rebuilt on every query, so changes to an annotation's attached state or excluded types
        // take effect without calling setAnnotations again.
        List<Annotation> matches = new ArrayList<>(annotations.size());
        for (Annotation a : annotations) {
            if (isHittable(a) && a.isAttached()) {
                matches.add(a);
            }
        }

        return matches;
    }

    /** Returns all annotations in the given group or null if only a single annotation is in that group. */
    @Nullable
    List<Annotation> findAnnotationsInGroup(final String group) {
        // A null group returns null. A group with no matching annotations returns an empty list,
        // not null.
        if (group == null) {
            return null;
        }

        List<Annotation> annotations = getAttachedAnnotations();

        final ArrayList<Annotation> result = new ArrayList<>(annotations.size());
        for (Annotation annotation : annotations) {
            if (group.equals(annotation.getGroup())) {
                result.add(annotation);
            }
        }

        // Only 1 result, this is not a group.
        if (result.size() == 1) {
            return null;
        }

        return result;
    }

    /**
     * Queries the annotations.
     *
     * @param rect  The rect to check.
     * @param clickableRectSize    The clickable rect size for the annotations.
     * @return A list with the annotations that were hit.
     */
    private List<Annotation> queryNativeAnnotationsInRect(final RectF rect, final float clickableRectSize) {

        List<Annotation> annotations = getAttachedAnnotations();

        // Skips the native call when nothing on the page is hittable.
        if (annotations.isEmpty()) {
            return Collections.emptyList();
        }

        // Candidates go to the native manager, which filters them to the rect and sorts them. The
        // order of the result is the order callers treat as priority.
        return MeasurementScaleConverter.toAnnotations(
            model.getNativeAnnotationManager().filterAndSortAnnotationsAtPdfRect(
                MeasurementScaleConverter.toNativeAnnotations(annotations),
                rect,
                new NativeAnnotationHitDetectionOptions(SUPPORTED_HIT_TYPES, clickableRectSize, true)),
            annotationsByNativeId);
    }

}
