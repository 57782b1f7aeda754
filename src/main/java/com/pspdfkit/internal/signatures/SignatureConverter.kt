/*
 * Converts between the public signing types and their native JNI counterparts, in both directions.
 * Certificates go through parseNativeCertificates, which passes each certificate's encoded bytes
 * to the native parser together with an option set that decides whether CA certificates are
 * accepted. The two public certificate methods throw CertificateEncodingException when parsing
 * produces nothing. Native certificate, key and timestamp objects are read back into public data
 * classes. toNativeMetadata builds a native metadata object field by field and hands graphics,
 * hash algorithms and biometric data to MeasurementScaleConverter. The object keeps no state, so
 * its methods can be called in any order.
 */
package com.pspdfkit.internal.signatures

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import com.pspdfkit.internal.core.MeasurementScaleConverter
import com.pspdfkit.internal.jni.NativeDigitalSignatureMetadata
import com.pspdfkit.internal.jni.NativeDigitalSignatureType
import com.pspdfkit.internal.jni.NativePublicKey
import com.pspdfkit.internal.jni.NativeSignatureAppearance
import com.pspdfkit.internal.jni.NativeSignatureAppearanceMode
import com.pspdfkit.internal.jni.NativeTimestampInformation
import com.pspdfkit.internal.jni.NativeX509Certificate
import com.pspdfkit.internal.jni.NativeX509ParseOptions
import com.pspdfkit.signatures.DigitalSignatureMetadata
import com.pspdfkit.signatures.DigitalSignatureType
import com.pspdfkit.signatures.PublicKey
import com.pspdfkit.signatures.SignatureAppearance
import com.pspdfkit.signatures.SignatureAppearance.SignatureAppearanceMode
import com.pspdfkit.signatures.X509CertificateData
import com.pspdfkit.signatures.timestamp.TimestampInformation
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate
import java.util.EnumSet

object SignatureConverter {

    @JvmStatic
    @Throws(CertificateEncodingException::class)
    fun toNativeCertificate(certificate: X509Certificate, allowCACertificates: Boolean): NativeX509Certificate {
        // One encoded certificate can parse into several native certificates, and only the first
        // one is returned.
        val nativeCertificates = parseNativeCertificates(certificate, allowCACertificates)
        if (nativeCertificates.isEmpty()) {
            throw CertificateEncodingException("Couldn't convert certificate!")
        }
        return nativeCertificates[0]
    }

    @Throws(CertificateEncodingException::class)
    private fun parseNativeCertificates(
        certificate: X509Certificate,
        allowCACertificates: Boolean
    ): ArrayList<NativeX509Certificate> = NativeX509Certificate.createFromData(
        certificate.encoded,
        if (allowCACertificates) {
            // With this flag set, the native parser accepts CA certificates. With an empty set it
            // gets no parse options at all.
            EnumSet.of(NativeX509ParseOptions.ALLOWCACERTIFICATES)
        } else {
            EnumSet.noneOf(NativeX509ParseOptions::class.java)
        }
    )

    @JvmStatic
    @Throws(CertificateEncodingException::class)
    fun toNativeCertificates(
        certificates: List<X509Certificate>,
        allowCACertificates: Boolean
    ): List<NativeX509Certificate> {
        // The results for all input certificates are flattened into one list, in input order. An
        // input that parses to nothing adds nothing, and the method only fails if the combined
        // list ends up empty, which includes the case of an empty input list.
        val nativeCertificates: ArrayList<NativeX509Certificate> = ArrayList()
        for (certificate in certificates) {
            nativeCertificates.addAll(parseNativeCertificates(certificate, allowCACertificates))
        }
        if (nativeCertificates.isEmpty()) {
            throw CertificateEncodingException("Couldn't convert certificates!")
        }
        return nativeCertificates
    }

    /** Bounding rect anchored at the origin, spanning up to the largest x and y of all points (top is the largest y). */
    @JvmStatic
    fun computeBoundingRect(lines: List<List<PointF>>): RectF {
        val rectF: RectF
        if (lines.isNotEmpty()) {
            // Both maxima start at 0, so points with negative coordinates never extend the rect
            // below the origin.
            var hiX = 0f
            var hiY = 0f
            for (line in lines) {
                for (point in line) {
                    if (point.x > hiX) hiX = point.x
                    if (point.y > hiY) hiY = point.y
                }
            }
            // For example, the points (3,5) and (7,2) give RectF(0, 5, 7, 0). Its width() (right −
            // left) is 7 and its height() (bottom − top) is −5.
            rectF = RectF(0f, hiY, hiX, 0f)
        } else {
            // With no lines, the rect starts as all zeros, and the two checks below turn it into
            // RectF(0, 1, 1, 0).
            rectF = RectF()
        }
        // A zero extent happens when there are no lines or when every x (or every y) is at most 0.
        // Such a side is forced to 1 so the rect always has a non-zero size on both axes.
        if (rectF.width() == 0f) {
            rectF.right = 1f
        }
        if (rectF.height() == 0f) {
            // height() here is bottom − top, so setting top to 1 gives a height of −1, which
            // matches the sign a non-empty result has.
            rectF.top = 1f
        }
        return rectF
    }

    @JvmStatic
    fun toNativeSignatureType(digitalSignatureType: DigitalSignatureType): NativeDigitalSignatureType {
        // The when is exhaustive with no else branch, so adding a new DigitalSignatureType will
        // fail to compile here until it is mapped.
        return when (digitalSignatureType) {
            DigitalSignatureType.CADES -> NativeDigitalSignatureType.CADES
            DigitalSignatureType.BASIC -> NativeDigitalSignatureType.BASIC
        }
    }

    @JvmStatic
    fun toCertificateData(nativeX509Certificate: NativeX509Certificate): X509CertificateData {
        // The public key may be null and is passed on as null. The serial number comes from native
        // code as bytes and is decoded as UTF-8 text.
        return X509CertificateData(
            toPublicKey(nativeX509Certificate.getPublicKey()),
            nativeX509Certificate.getIssuerCN(),
            nativeX509Certificate.getIssuerDN(),
            nativeX509Certificate.getSubjectCN(),
            nativeX509Certificate.getSubjectDN(),
            String(nativeX509Certificate.getSerialNumber(), StandardCharsets.UTF_8),
            nativeX509Certificate.isSelfSigned(),
            nativeX509Certificate.isCACertificate(),
            nativeX509Certificate.getValidFrom(),
            nativeX509Certificate.getValidUntil()
        )
    }

    @JvmStatic
    fun toPublicKey(nativePublicKey: NativePublicKey?): PublicKey? {
        if (nativePublicKey == null) {
            return null
        }
        // Only the key scheme and key length are carried over into the public PublicKey.
        return PublicKey(nativePublicKey.publicKeyScheme(), nativePublicKey.keyLength())
    }

    @JvmStatic
    fun toTimestampInformation(
        nativeTimestampInformation: NativeTimestampInformation?
    ): TimestampInformation? {
        if (nativeTimestampInformation == null) {
            return null
        }
        // The signing certificate is passed directly to toCertificateData, which takes a non-null
        // NativeX509Certificate.
        val certificateData = toCertificateData(nativeTimestampInformation.getSigningCertificate())
        return TimestampInformation(certificateData, nativeTimestampInformation.getTrustedDate())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun toNativeMetadata(
        context: Context,
        digitalSignatureMetadata: DigitalSignatureMetadata
    ): NativeDigitalSignatureMetadata {
        val nativeDigitalSignatureMetadata: NativeDigitalSignatureMetadata = NativeDigitalSignatureMetadata.create()
        // When no appearance is given, a default SignatureAppearance is used, so the native
        // metadata always gets an appearance object.
        var signatureAppearance = digitalSignatureMetadata.signatureAppearance
        if (signatureAppearance == null) {
            signatureAppearance = SignatureAppearance()
        }
        val nativeSignatureAppearance = NativeSignatureAppearance.create(toNativeAppearanceMode(signatureAppearance.signatureAppearanceMode))
        // The display flags are copied unconditionally. Only the graphic and watermark below are
        // set when present.
        nativeSignatureAppearance.setReuseExistingSignatureAppearanceStream(signatureAppearance.reuseExistingSignatureAppearanceStream)
        nativeSignatureAppearance.setShowSignatureReason(signatureAppearance.showSignatureReason)
        nativeSignatureAppearance.setShowSignDate(signatureAppearance.showSignDate)
        nativeSignatureAppearance.setShowSignerName(signatureAppearance.showSignerName)
        nativeSignatureAppearance.setShowWatermark(signatureAppearance.showWatermark)
        val signatureGraphic = signatureAppearance.signatureGraphic
        if (signatureGraphic != null) {
            // The graphic and the watermark use the same converter, and both need the Context to
            // be turned into native graphics.
            nativeSignatureAppearance.setSignatureGraphic(MeasurementScaleConverter.toNativeSignatureGraphic(context, signatureGraphic))
        }
        val signatureWatermark = signatureAppearance.signatureWatermark
        if (signatureWatermark != null) {
            nativeSignatureAppearance.setSignatureWatermark(MeasurementScaleConverter.toNativeSignatureGraphic(context, signatureWatermark))
        }
        nativeDigitalSignatureMetadata.setAppearance(nativeSignatureAppearance)
        // This optional field and the ones after it are set only when non-null, so a missing value
        // leaves whatever the native object was created with. The estimated size is converted to
        // Int before it is passed on.
        val estimatedSize = digitalSignatureMetadata.estimatedSize
        if (estimatedSize != null) {
            nativeDigitalSignatureMetadata.setEstimatedSize(estimatedSize.toInt())
        }
        val hashAlgorithm = digitalSignatureMetadata.hashAlgorithm
        if (hashAlgorithm != null) {
            nativeDigitalSignatureMetadata.setHashAlgorithm(MeasurementScaleConverter.toNativeHashAlgorithm(hashAlgorithm))
        }
        val reason = digitalSignatureMetadata.reason
        if (reason != null) {
            nativeDigitalSignatureMetadata.setReason(reason)
        }
        val location = digitalSignatureMetadata.location
        if (location != null) {
            nativeDigitalSignatureMetadata.setLocation(location)
        }
        val biometricData = digitalSignatureMetadata.biometricData
        if (biometricData != null) {
            // Biometric data is converted by MeasurementScaleConverter before being attached to
            // the native metadata.
            nativeDigitalSignatureMetadata.setBiometricProperties(MeasurementScaleConverter.toNativeBiometricProperties(biometricData))
        }
        return nativeDigitalSignatureMetadata
    }

    @JvmStatic
    fun toNativeAppearanceMode(
        signatureAppearanceMode: SignatureAppearanceMode
    ): NativeSignatureAppearanceMode {
        // This is a one-to-one mapping of each public appearance mode to the native mode with the
        // same name. It is exhaustive with no else branch.
        return when (signatureAppearanceMode) {
            SignatureAppearanceMode.DESCRIPTION_ONLY -> NativeSignatureAppearanceMode.DESCRIPTION_ONLY
            SignatureAppearanceMode.SIGNATURE_AND_DESCRIPTION -> NativeSignatureAppearanceMode.SIGNATURE_AND_DESCRIPTION
            SignatureAppearanceMode.SIGNATURE_ONLY -> NativeSignatureAppearanceMode.SIGNATURE_ONLY
        }
    }
}
