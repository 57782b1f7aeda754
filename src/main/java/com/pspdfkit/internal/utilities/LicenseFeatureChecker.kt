package com.pspdfkit.internal.utilities

import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.configuration.annotations.AnnotationReplyFeatures
import com.pspdfkit.document.DocumentPermissions
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.internal.InternalEnvironment
import com.pspdfkit.internal.annotations.shapedetector.ShapeDetectorSupport
import com.pspdfkit.internal.audio.recording.AudioRecordingSupport
import com.pspdfkit.internal.jni.NativeLicense
import com.pspdfkit.internal.jni.NativeLicenseFeatures
import com.pspdfkit.internal.jni.NativeSignatureFeatureAvailability
import com.pspdfkit.internal.model.InternalDocument
import com.pspdfkit.ui.special_mode.controller.AnnotationTool
import java.util.EnumSet
import java.util.LinkedHashMap

/**
 * Used for retrieving the information about license features.
 *
 * Note that most of the methods here might do costly JNI calls. Therefore avoid calling methods of
 * this class in rendering routines.
 */
public open class LicenseFeatureChecker {
    /**
     * This is used for queried license features, so that the [NativeLicense.supportsFeatures]
     * method doesn't have to do a costly JNI call every time.
     */
    private val featureCache: MutableMap<NativeLicenseFeatures, Boolean> = LinkedHashMap()

    /** Returns `true` if the level currently in use supports the specified feature. */
    @Synchronized
    public open fun isFeatureSupported(feature: NativeLicenseFeatures): Boolean =
        featureCache.getOrPut(feature) { NativeLicense.license().supportsFeatures(EnumSet.of(feature)) }

    /**
     * @return true if the annotation replying features are present in the license and the
     *   configuration.
     */
    @Synchronized
    public fun isAnnotationReplyAllowed(configuration: PdfConfiguration): Boolean =
        isFeatureSupported(NativeLicenseFeatures.ANNOTATION_REPLIES) &&
            configuration.annotationReplyFeatures != AnnotationReplyFeatures.DISABLED

    /**
     * @return true if annotation editing is enabled in both the license and the configuration, use
     *   [isAnnotationEditingSupported] for a license-only check.
     */
    @Synchronized
    public fun isAnnotationEditingAllowed(configuration: PdfConfiguration): Boolean =
        isFeatureSupported(NativeLicenseFeatures.ANNOTATION_EDITING) &&
            configuration.isAnnotationEditingEnabled

    /** @return true if content editing is available in the license and the configuration. */
    public fun isContentEditingAllowed(configuration: PdfConfiguration): Boolean =
        isFeatureSupported(NativeLicenseFeatures.CONTENT_EDITING) &&
            configuration.isContentEditingEnabled

    /** @return true if form editing is enabled in both, the license and the configuration. */
    @Synchronized
    public fun isFormEditingAllowed(configuration: PdfConfiguration): Boolean =
        isFeatureSupported(NativeLicenseFeatures.ACRO_FORMS) && configuration.isFormEditingEnabled

    /** @return true if measurement is enabled in both, the license and the configuration. */
    @Synchronized
    public fun isMeasurementAllowed(configuration: PdfConfiguration): Boolean =
        isFeatureSupported(NativeLicenseFeatures.MEASUREMENT_TOOLS) && configuration.isMeasurementsEnabled

    /** Returns true if the application should behave as if it's in a legacy signature mode. */
    public fun isLegacySignatureMode(): Boolean =
        signatureFeatureAvailability == NativeSignatureFeatureAvailability.LEGACYSIGNATURES

    /** Clean the cached license feature values. */
    @Synchronized
    public fun clearFeatureCache() {
        // Cached answers persist until cleared. Afterwards, each feature is queried from
        // NativeLicense again on its next use.
        featureCache.clear()
    }

    /**
     * Determines what is the availability of the signature-related features, based on the license
     * used. Electronic signatures fall back to legacy signatures when the environment requires it.
     */
    @get:Synchronized
    public val signatureFeatureAvailability: NativeSignatureFeatureAvailability
        get() {
            // This property is not cached, so every read queries the native license, including
            // reads from hasAnySignatureFeature and isLegacySignatureMode.
            val nativeAvailability: NativeSignatureFeatureAvailability =
                NativeLicense.license().signatureFeatureAvailability()
            // Only ELECTRONICSIGNATURES is downgraded. LEGACYSIGNATURES and NONE pass through
            // unchanged.
            return if (nativeAvailability ==
                NativeSignatureFeatureAvailability.ELECTRONICSIGNATURES &&
                InternalEnvironment.current().requiresLegacySignatures()
            ) {
                NativeSignatureFeatureAvailability.LEGACYSIGNATURES
            } else {
                nativeAvailability
            }
        }

    /**
     * Returns `true` if the current license has a signature feature but does not support
     * annotation editing.
     */
    @Synchronized
    public fun isSignatureOnlyAvailable(): Boolean =
        !isFeatureSupported(NativeLicenseFeatures.ANNOTATION_EDITING) && hasAnySignatureFeature()

    /** Returns `true` if the current license level has full support for e-signatures. */
    @Synchronized
    public open fun isElectronicSignatureSupported(): Boolean =
        signatureFeatureAvailability == NativeSignatureFeatureAvailability.ELECTRONICSIGNATURES

    /** Returns `true` if the current license level has any signature feature. */
    public fun hasAnySignatureFeature(): Boolean =
        signatureFeatureAvailability != NativeSignatureFeatureAvailability.NONE

    /** @return true if the document is not restricted, allows form editing and form editing is allowed. */
    @Synchronized
    public fun canEditForms(configuration: PdfConfiguration, document: PdfDocument?): Boolean {
        var formEditingPermitted = false
        // A document that is not an InternalDocument cannot have its restriction checked, so it
        // never allows form editing here.
        val internalDocument = document as? InternalDocument
        if (document != null && internalDocument != null && !internalDocument.isEditingRestricted()) {
            // Either ANNOTATIONS_AND_FORMS or FILL_FORMS is enough for forms. canEditAnnotations
            // accepts only ANNOTATIONS_AND_FORMS.
            formEditingPermitted =
                document.hasPermission(DocumentPermissions.ANNOTATIONS_AND_FORMS) ||
                    document.hasPermission(DocumentPermissions.FILL_FORMS)
        }
        // A null or restricted document returns false without querying the license.
        return formEditingPermitted && isFormEditingAllowed(configuration)
    }

    /**
     * This is evaluated on every access, using the ContextHolder context.
     */
    private val isAudioRecordingAvailable: Boolean
        get() = AudioRecordingSupport.isSupported(ContextHolder.getContext())

    /** @return true if annotation editing is supported in the current license level. */
    @get:Synchronized
    public open val isAnnotationEditingSupported: Boolean
        get() = isFeatureSupported(NativeLicenseFeatures.ANNOTATION_EDITING) ||
            isFeatureSupported(NativeLicenseFeatures.ELECTRONIC_SIGNATURES)

    /**
     * @return true if an [Annotation] can be handled, e.g. because its type is supported by the
     *   kit.
     */
    @Synchronized
    public open fun isAnnotationAllowed(annotation: Annotation): Boolean {
        // With annotation editing licensed, everything is allowed except measurements without
        // MEASUREMENT_TOOLS and redactions without REDACTION.
        val isEditingSupported = isFeatureSupported(NativeLicenseFeatures.ANNOTATION_EDITING)
        if (isEditingSupported) {
            if (annotation.isMeasurement &&
                !isFeatureSupported(NativeLicenseFeatures.MEASUREMENT_TOOLS)
            ) {
                return false
            }

            if (annotation.type == AnnotationType.REDACT &&
                !isFeatureSupported(NativeLicenseFeatures.REDACTION)
            ) {
                return false
            }
        } else if (annotation.isSignature) {
            // Without annotation editing, only signature annotations can be allowed, and only with
            // ELECTRONIC_SIGNATURES licensed.
            return isFeatureSupported(NativeLicenseFeatures.ELECTRONIC_SIGNATURES)
        }

        // Without editing support, only non-signature annotations reach this line, so they return
        // false.
        return isEditingSupported
    }

    /**
     * @return true if annotation editing is supported in the license and the configuration, use
     *   [isAnnotationEditingSupported] for a license-only check.
     */
    @Synchronized
    public open fun isAnnotationEditingPermitted(configuration: PdfConfiguration): Boolean =
        isAnnotationEditingSupported && configuration.isAnnotationEditingEnabled

    /** @return true if the document is not restricted, allows annotation editing and annotation editing is permitted. */
    @Synchronized
    public fun canEditAnnotations(configuration: PdfConfiguration, document: PdfDocument?): Boolean {
        var annotationEditingPermitted = false
        val internalDocument = document as? InternalDocument
        // FILL_FORMS alone is not enough here. ANNOTATIONS_AND_FORMS is required.
        if (document != null &&
            document.hasPermission(DocumentPermissions.ANNOTATIONS_AND_FORMS) &&
            internalDocument != null &&
            !internalDocument.isEditingRestricted()
        ) {
            annotationEditingPermitted = true
        }

        return annotationEditingPermitted && isAnnotationEditingPermitted(configuration)
    }

    /**
     * @return true if the annotation type is editable by the user, false otherwise.
     * @see PdfConfiguration.getEditableAnnotationTypes for a list of editable annotations by the
     *   user.
     */
    @Synchronized
    public open fun isAnnotationTypeEditable(
        configuration: PdfConfiguration,
        annotationType: AnnotationType
    ): Boolean {
        // Passing requires either ANNOTATION_EDITING or ELECTRONIC_SIGNATURES in the license, plus
        // editing enabled in the configuration.
        if (!isAnnotationEditingPermitted(configuration)) {
            return false
        }

        if (annotationType == AnnotationType.REDACT &&
            !isFeatureSupported(NativeLicenseFeatures.REDACTION)
        ) {
            return false
        }

        val editableTypes: List<AnnotationType> = configuration.editableAnnotationTypes
        // An empty editableAnnotationTypes list makes every type editable. A non-empty list allows
        // only the listed types.
        return editableTypes.isEmpty() || editableTypes.contains(annotationType)
    }

    /** @return true if the annotation should be handled and is editable by the user. */
    @Synchronized
    public open fun isAnnotationEditable(
        configuration: PdfConfiguration,
        annotation: Annotation
    ): Boolean {
        // Per-annotation license rules for measurements, redactions and signatures come before the
        // type-level check.
        if (!isAnnotationAllowed(annotation)) {
            return false
        }

        val type = annotation.type
        return isAnnotationTypeEditable(configuration, type)
    }

    /**
     * @return true if the annotation tool should be handled by the user.
     * @see PdfConfiguration.getEditableAnnotationTypes for a list of editable annotations by the
     *   user.
     * @see PdfConfiguration.getEnabledAnnotationTools for a list of enabled annotation tools by the
     *   user.
     */
    public fun isAnnotationToolEnabled(
        configuration: PdfConfiguration,
        annotationTool: AnnotationTool,
    ): Boolean {
        // Even AnnotationTool.NONE is false when editing is not permitted. A signature-only
        // license passes this gate through ELECTRONIC_SIGNATURES.
        if (!isAnnotationEditingPermitted(configuration)) {
            return false
        }

        // NONE ignores the enabled-tool and editable-type lists.
        if (annotationTool == AnnotationTool.NONE) {
            return true
        }

        val editableTypes = configuration.editableAnnotationTypes
        val allowedTools = configuration.enabledAnnotationTools
        val annotationType = annotationTool.toAnnotationType()

        // An empty enabledAnnotationTools list enables every tool. Otherwise the tool must be
        // listed.
        val isAnnotationToolEnabledInConfig =
            !(allowedTools.isNotEmpty() && !allowedTools.contains(annotationTool))

        // These two tools ignore editableAnnotationTypes and need no feature beyond editing.
        if (annotationTool == AnnotationTool.ERASER ||
            annotationTool == AnnotationTool.ANNOTATION_MULTI_SELECTION
        ) {
            return isAnnotationToolEnabledInConfig
        }

        // Signature ignores editableAnnotationTypes but needs some signature feature in the
        // license.
        if (annotationTool == AnnotationTool.SIGNATURE) {
            return hasAnySignatureFeature() && isAnnotationToolEnabledInConfig
        }

        // As with tools, an empty editableAnnotationTypes list allows every type.
        if (editableTypes.isNotEmpty() && !editableTypes.contains(annotationType)) {
            return false
        }

        return when (annotationTool) {
            AnnotationTool.REDACTION ->
                isAnnotationToolEnabledInConfig && isFeatureSupported(NativeLicenseFeatures.REDACTION)
            AnnotationTool.MAGIC_INK ->
                isAnnotationToolEnabledInConfig && ShapeDetectorSupport.isSupported()
            AnnotationTool.SOUND ->
                isAnnotationToolEnabledInConfig && isAudioRecordingAvailable
            AnnotationTool.MEASUREMENT_DISTANCE,
            AnnotationTool.MEASUREMENT_PERIMETER,
            AnnotationTool.MEASUREMENT_AREA_POLYGON,
            AnnotationTool.MEASUREMENT_AREA_ELLIPSE,
            AnnotationTool.MEASUREMENT_AREA_RECT ->
                isAnnotationToolEnabledInConfig && isMeasurementAllowed(configuration)
            // Calibration ignores enabledAnnotationTools. It still needs its type editable and
            // measurement allowed by both the license and the configuration.
            AnnotationTool.MEASUREMENT_SCALE_CALIBRATION -> isMeasurementAllowed(configuration)
            else -> isAnnotationToolEnabledInConfig
        }
    }
}
