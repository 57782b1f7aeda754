/*
 * Converts between the public PdfValue type and the native PDF object and XMP record types,
 * recursing through arrays and dictionaries so that nested structures are converted element by
 * element. A null input gives null. Going to native, each PdfValue type maps to a NativePDFObject
 * factory. Coming from native, each native type maps to a PdfValue constructor, and unlisted types
 * become an empty PdfValue. An XMP record becomes either a single value or an array of string
 * dictionaries.
 */
package com.pspdfkit.internal.document;

import androidx.annotation.Nullable;

import com.pspdfkit.document.PdfValue;
import com.pspdfkit.internal.jni.NativePDFObject;
import com.pspdfkit.internal.jni.NativeXMPMetadataRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A utility class for handling conversions between {@link PdfValue}s and corresponding JNI classes.
 */
public class PdfValueConverter {

    /**
     * Converts JNI {@link NativePDFObject} to public {@link PdfValue}.
     *
     * @param nativeObject JNI {@link NativePDFObject} to convert.
     * @return New instance of {@link PdfValue}.
     */
    @Nullable
    public static PdfValue fromNativeObject(@Nullable NativePDFObject nativeObject) {
        if (nativeObject == null) {
            return null;
        }

        // STRING and NAME both become a string PdfValue, so the difference is lost, and
        // toNativeObject then recreates a NAME as a string through createString.
        switch (nativeObject.type()) {
            case STRING:
            case NAME:
                String string = nativeObject.stringValue();
                if (string == null) {
                    // A missing string yields an empty PdfValue, whereas a missing array or
                    // dictionary below returns null.
                    return new PdfValue();
                }
                return new PdfValue(string);
            case INTEGER:
                return new PdfValue(nativeObject.integerValue());
            case DOUBLE:
                return new PdfValue(nativeObject.doubleValue());
            case BOOLEAN:
                return new PdfValue(nativeObject.booleanValue());
            case ARRAY:
                List<NativePDFObject> nativeArray = nativeObject.arrayValue();
                if (nativeArray == null) {
                    return null;
                }
                List<PdfValue> array = new ArrayList<>();
                for (NativePDFObject nativeArrayElement : nativeArray) {
                    // Each element is converted recursively and kept in the same position; a null
                    // element is added as null, so the list length matches the native array.
                    array.add(PdfValueConverter.fromNativeObject(nativeArrayElement));
                }
                return new PdfValue(array);
            case DICTIONARY:
                HashMap<String, NativePDFObject> nativeDict = nativeObject.dictionaryValue();
                if (nativeDict == null) {
                    return null;
                }
                HashMap<String, PdfValue> dict = new HashMap<>();
                for (Map.Entry<String, NativePDFObject> nativeArrayElement : nativeDict.entrySet()) {
                    // Keys are copied as they are, and each value is converted recursively, so
                    // dictionaries nested to any depth are translated.
                    dict.put(nativeArrayElement.getKey(), PdfValueConverter.fromNativeObject(nativeArrayElement.getValue()));
                }
                return new PdfValue(dict);
            default:
                // Any native type without a case here becomes an empty PdfValue rather than
                // raising an error.
                return new PdfValue();
        }
    }

    /**
     * Converts a public {@link PdfValue} to JNI {@link NativePDFObject}.
     *
     * @param pdfValue A {@link PdfValue} to convert.
     * @return New instance of {@link NativePDFObject}.
     */
    @Nullable
    public static NativePDFObject toNativeObject(@Nullable final PdfValue pdfValue) {
        if (pdfValue == null) {
            return null;
        }

        switch (pdfValue.getType()) {
            case BOOLEAN:
                return NativePDFObject.createBool(pdfValue.getBoolean());
            case DOUBLE:
                return NativePDFObject.createDouble(pdfValue.getDouble());
            case INTEGER:
                // Integers are read as long, so values wider than int pass through unchanged.
                return NativePDFObject.createInteger(pdfValue.getLong());
            case STRING:
                return NativePDFObject.createString(pdfValue.getString());
            case ARRAY:
                ArrayList<NativePDFObject> array = new ArrayList<>();
                for (PdfValue value : pdfValue.getArray()) {
                    // An element that converts to null, such as a NULLOBJ value, is added to the
                    // native array as null.
                    array.add(PdfValueConverter.toNativeObject(value));
                }
                return NativePDFObject.createArray(array);
            case DICTIONARY:
                HashMap<String, NativePDFObject> dict = new HashMap<>();
                for (Map.Entry<String, PdfValue> value : pdfValue.getDictionary().entrySet()) {
                    dict.put(value.getKey(), PdfValueConverter.toNativeObject(value.getValue()));
                }
                return NativePDFObject.createDictionary(dict);
            // NULLOBJ maps to Java null rather than to a native object, so a top-level null
            // PdfValue converts to null.
            case NULLOBJ:
                return null;
            default:
                // Any type without a case fails immediately instead of producing a partial native
                // object.
                throw new IllegalArgumentException("PdfValue type " + pdfValue.getType() + " cannot be serialized to native!");
        }
    }

    /**
     * Translates JNI {@link NativeXMPMetadataRecord} into a public {@link PdfValue}.
     *
     * @param record JNI {@link NativeXMPMetadataRecord} to convert.
     * @return A {@link PdfValue} instance translated from the {@link NativeXMPMetadataRecord}.
     */
    @Nullable
    public static PdfValue fromXmpRecord(@Nullable final NativeXMPMetadataRecord record) {
        if (record == null) {
            return null;
        }

        // A single value takes precedence, so if a record has both kinds of value, its multiple
        // values are ignored.
        if (record.getSingleValue() != null) {
            return new PdfValue(record.getSingleValue());
        } else if (record.getMultipleValues() != null) {
            final ArrayList<HashMap<String, String>> recordValues = record.getMultipleValues();
            final List<PdfValue> pdfValues = new ArrayList<>();
            for (final HashMap<String, String> hashMap : recordValues) {
                final Map<String, PdfValue> pdfValueMap = new HashMap<>();
                for (final Map.Entry<String, String> entry : hashMap.entrySet()) {
                    // Each field string becomes a string PdfValue, so a record with the values
                    // [{a:"1"},{b:"2"}] becomes an array of two one-entry dictionaries.
                    pdfValueMap.put(entry.getKey(), new PdfValue(entry.getValue()));
                }
                pdfValues.add(new PdfValue(pdfValueMap));
            }
            return new PdfValue(pdfValues);
        }

        // A record with neither a single value nor multiple values gives null, the same result as
        // a null record.
        return null;
    }
}
