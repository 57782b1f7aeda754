package com.pspdfkit.internal.views.page.helpers;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.internal.InternalEnvironment;
import com.pspdfkit.internal.jni.NativeLicenseFeatures;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * License-dependent checks of which annotation types are supported and which can be created
 * programmatically.
 */
public class AnnotationTypeUtils {

    /**
     * Types outside this set are never supported, whatever the license, e.g. LINK.
     */
    public static final EnumSet<AnnotationType> SUPPORTED_TYPES = EnumSet.of(
        AnnotationType.HIGHLIGHT,
        AnnotationType.STRIKEOUT,
        AnnotationType.UNDERLINE,
        AnnotationType.SQUIGGLY,
        AnnotationType.FREETEXT,
        AnnotationType.NOTE,
        AnnotationType.STAMP,
        AnnotationType.INK,
        AnnotationType.LINE,
        AnnotationType.SQUARE,
        AnnotationType.CIRCLE,
        AnnotationType.POLYGON,
        AnnotationType.POLYLINE,
        AnnotationType.FILE,
        AnnotationType.SOUND,
        AnnotationType.WIDGET,
        AnnotationType.REDACT
    );

    /** Annotation types that should always be supported, regardless of the SDK license. */
    public static final EnumSet<AnnotationType> ALWAYS_SUPPORTED_TYPES = EnumSet.of(
        AnnotationType.NOTE,
        AnnotationType.FILE,
        AnnotationType.SOUND);

    /**
     * @param annotations A list of annotations.
     * @return The list of the annotations from {@code annotations} that are supported.
     * @see #isSupported(Annotation)
     */
    @NonNull
    public static List<Annotation> filterSupported(@NonNull final List<Annotation> annotations) {
        // Keeps the input order; the input list is not modified.
        final List<Annotation> supportedAnnotations = new ArrayList<>(annotations.size());
        for (final Annotation annotation : annotations) {
            if (isSupported(annotation)) {
                supportedAnnotations.add(annotation);
            }
        }
        return supportedAnnotations;
    }

    /**
     * @param annotationTypes The annotation types from which we would like to get only the supported ones.
     * @return {@link EnumSet} containing the annotation types from {@code annotationTypes} that are supported,
     * together with {@link #ALWAYS_SUPPORTED_TYPES}.
     */
    @NonNull
    public static EnumSet<AnnotationType> supportedTypesOf(@NonNull final EnumSet<AnnotationType> annotationTypes) {
        // The always-supported types are added even if absent from the input. For example, {INK}
        // without an annotation editing license gives {NOTE, FILE, SOUND}.
        final EnumSet<AnnotationType> result = EnumSet.noneOf(AnnotationType.class);
        for (AnnotationType type : annotationTypes) {
            if (isTypeSupported(type)) {
                result.add(type);
            }
        }
        result.addAll(ALWAYS_SUPPORTED_TYPES);

        return result;
    }

    /**
     * Checks whether the type of the given {@link Annotation} is supported.
     *
     * @param annotation The {@link Annotation} that is being checked.
     * @return True if the type of the given {@link Annotation} is supported, false otherwise.
     * @see #isTypeSupported(AnnotationType)
     */
    public static boolean isSupported(@NonNull Annotation annotation) {
        return isTypeSupported(annotation.getType());
    }

    /**
     * Obtains the annotation types of the given input that can not be created programmatically.
     *
     * @param types Input list of annotation types.
     * @return Annotation types from supplied input list that are not creatable (see {@link #isCreatableType(AnnotationType)}).
     */
    public static EnumSet<AnnotationType> getUnsupportedTypes(final EnumSet<AnnotationType> types) {
        // Despite the name, this returns the non-creatable types. For example, {INK, NOTE,
        // FREETEXT} gives {NOTE, FREETEXT}.
        EnumSet<AnnotationType> result = EnumSet.noneOf(AnnotationType.class);
        for (final AnnotationType type : types) {
            if (!isCreatableType(type)) {
                result.add(type);
            }
        }
        return result;
    }

    /**
     * Checks whether the given {@link AnnotationType} is supported by the current license.
     *
     * @param type to be checked.
     * @return true if {@code type} is supported, false otherwise.
     */
    public static boolean isTypeSupported(@NonNull final AnnotationType type) {
        if (!SUPPORTED_TYPES.contains(type)) {
            return false;
        }

        // These types need no license check.
        if (ALWAYS_SUPPORTED_TYPES.contains(type)) {
            return true;
        }

        // WIDGET depends on the forms feature, not on the annotation editing license.
        if (type == AnnotationType.WIDGET) {
            return InternalEnvironment.getLicense().hasLicenseFeature(NativeLicenseFeatures.ACRO_FORMS);
        }

        return InternalEnvironment.getLicense().isAnnotationEditingLicensed(); // The type is supported, so only the license is left to check.
    }

    /**
     * Checks whether is possible to create annotation of the given {@link AnnotationType} programmatically.
     *
     * @param type to be checked.
     * @return true if {@code type} is creatable type.
     */
    public static boolean isCreatableType(@NonNull final AnnotationType type) {
        // These four types are never creatable; every other type is, including unsupported ones.
        return !(type == AnnotationType.NOTE || type == AnnotationType.FILE || type == AnnotationType.FREETEXT || type == AnnotationType.SOUND);
    }

    /**
     * Returns {@code true} if the given annotations is supported but may not be created programmatically.
     */
    public static boolean isUnsupportedAnnotation(@NonNull final Annotation annotation) {
        // For example, NOTE is always true; FREETEXT is true only with an annotation editing
        // license.
        return isSupported(annotation) && !isCreatableType(annotation.getType());
    }

}
