package com.pspdfkit.internal.views.page.helpers;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.internal.utilities.AnnotationUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Helper class for performing hit detection queries depending of the type of the hit.
 */
public class AnnotationHitQuery {

    /**
     * The AnnotationFilter field is named hitTester; the hit testing itself is done by
     * hitDetector.
     */
    private final AnnotationHitTester hitDetector;
    /**
     * Defaults to all types; must not be set to null, because isAllowedType calls contains on it.
     */
    private EnumSet<AnnotationType> allowedTypes = EnumSet.allOf(AnnotationType.class);
    private AnnotationFilter hitTester;

    public AnnotationHitQuery(final AnnotationHitTester hitDetector) {
        this.hitDetector = hitDetector;
    }

    /**
     * Returns the first match in the hit tester's sort order, or null if no hit passes matches.
     */
    @Nullable
    public Annotation getFirstMatchingAnnotation(final MotionEvent event, final Matrix transformation, final boolean skipAllowedAnnotationTypes) {
        final List<Annotation> hits = hitDetector.findAnnotationsAt(event, transformation);

        for (final Annotation a : hits) {
            if (matches(a, skipAllowedAnnotationTypes)) {
                return a;
            }
        }
        return null;
    }

    @NonNull
    public List<Annotation> getMatchingAnnotations(
        final MotionEvent event,
        final Matrix transformation,
        final boolean skipAllowedAnnotationTypes) {
        // Copied into a new list so the caller gets a result independent of the hit tester's
        // cache, which the next query overwrites.
        final List<Annotation> hits = hitDetector.findAnnotationsAt(event, transformation);
        final List<Annotation> result = new ArrayList<>(hits.size());

        for (final Annotation a : hits) {
            if (matches(a, skipAllowedAnnotationTypes)) {
                result.add(a);
            }
        }

        return result;
    }

    /**
     * Use this method to check whether a given annotation would pass the hit tester.
     *
     * @param annotation The annotation to check.
     * @return {@code true} if the annotation passes the check.
     */
    public boolean passesHitFilter(final Annotation annotation) {
        return hitDetector.isHittable(annotation);
    }

    /** Returns all annotations in the group of the given annotation or null if only a single annotation is in that group. */
    @Nullable
    public List<Annotation> getGroupAnnotations(final Annotation sourceAnnotation) {
        if (sourceAnnotation == null) {
            return null;
        }

        return findGroupAnnotations(sourceAnnotation.getGroup());
    }

    /** Returns all annotations in the given group or null if only a single annotation is in that group. */
    @Nullable
    public List<Annotation> findGroupAnnotations(final String group) {
        return hitDetector.findAnnotationsInGroup(group);
    }

    /**
     * Returns {@code true} if the given annotations is allowed to be edited or selected on this page view.
     */
    public boolean isAllowedAnnotation(final Annotation annotation) {
        // Check basic properties
        if (!isAllowedType(annotation.getType()) || !AnnotationUtils.isEditable(annotation) || !annotation.isAttached()) {
            return false;
        }

        return true;
    }

    @NonNull
    public List<Annotation> getMatchingAnnotationsInRect(final RectF rect, final boolean skipAllowedAnnotationTypes) {
        // Uses the rect as given in PDF coordinates, with no touch padding.
        final List<Annotation> hits = hitDetector.findAnnotationsInRect(rect);
        final List<Annotation> result = new ArrayList<>(hits.size());

        for (final Annotation a : hits) {
            if (matches(a, skipAllowedAnnotationTypes)) {
                result.add(a);
            }
        }

        return result;
    }

    /**
     * Stored by reference; later changes to the caller's set change which types are allowed.
     */
    public void setAllowedTypes(final EnumSet<AnnotationType> allowedTypes) {
        this.allowedTypes = allowedTypes;
    }

    private boolean isAllowedType(final AnnotationType type) {
        return allowedTypes.contains(type);
    }

    public interface AnnotationFilter {
        boolean accept(final Annotation annotation);
    }

    public void setFilter(final AnnotationFilter hitTester) {
        this.hitTester = hitTester;
    }

    /**
     * Order: custom filter, then the tester's excluded types and interactivity, then, unless
     * bypassed, the allowed type, editable and attached checks. A null filter accepts everything.
     */
    private boolean matches(final Annotation a, final boolean bypassAnnotationTypeFilter) {
        return (hitTester == null || hitTester.accept(a)) && passesHitFilter(a) && (bypassAnnotationTypeFilter || isAllowedAnnotation(a));
    }
}
