/*
 * Converts BiometricSignatureData to and from a JSONObject with the keys pressurePoints,
 * timePoints, inputMethod and touchRadius. A null input gives a null output in both directions. A
 * JSONException is logged and then rethrown unchecked through RxJava's Exceptions.propagate, so
 * callers see a RuntimeException rather than a checked exception. When reading, every key is
 * optional, and a missing key becomes null in the constructed object.
 */
package com.pspdfkit.internal.db.signatures;

import androidx.annotation.Nullable;

import com.pspdfkit.signatures.BiometricSignatureData;
import com.pspdfkit.utils.PdfLog;

import io.reactivex.rxjava3.exceptions.Exceptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class BiometricSignatureJsonSerializer {

    private final String logTag = "PSPDF.BioSignDatJsonSer";

    @Nullable
    public JSONObject serialize(@Nullable final BiometricSignatureData data) {
        if (data == null) {
            return null;
        }

        final JSONObject result = new JSONObject();
        try {
            result.put("pressurePoints", com.pspdfkit.internal.utilities.serialization.JsonSerializationUtils.toJsonArray(data.getPressurePoints()));
            result.put("timePoints", com.pspdfkit.internal.utilities.serialization.JsonSerializationUtils.toJsonArray(data.getTimePoints()));
            // The enum is stored by name() so that valueOf in deserialize can restore it; putting
            // null removes the key from the JSONObject, so deserialize then treats inputMethod as
            // absent.
            result.put("inputMethod", data.getInputMethod() != null ? data.getInputMethod().name() : null);
            result.put("touchRadius", data.getTouchRadius());

            return result;
        } catch (JSONException e) {
            PdfLog.e(logTag, e, "Error while serializing biometric signature data.");
            throw Exceptions.propagate(e);
        }

    }

    @Nullable
    public BiometricSignatureData deserialize(@Nullable final JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            final List<Float> pressurePoints = jsonObject.has("pressurePoints") ? com.pspdfkit.internal.utilities.serialization.JsonSerializationUtils.toFloatList(jsonObject.getJSONArray("pressurePoints")) : null;
            // Time points are passed through BiometricSignatureData's normalizeTimePoints after
            // parsing, while pressure points are used exactly as parsed.
            final List<Long> timePoints = jsonObject.has("timePoints") ? BiometricSignatureData.Companion.normalizeTimePoints(com.pspdfkit.internal.utilities.serialization.JsonSerializationUtils.toLongList(jsonObject.getJSONArray("timePoints"))) : null;
            // JSON keeps the radius as a double, and it is narrowed to float here.
            final Float touchRadius = jsonObject.has("touchRadius") ? (float) jsonObject.getDouble("touchRadius") : null;
            // An unknown inputMethod name makes valueOf throw IllegalArgumentException, which the
            // JSONException handler below does not catch.
            final BiometricSignatureData.InputMethod inputMethod = jsonObject.has("inputMethod") ? BiometricSignatureData.InputMethod.valueOf(jsonObject.getString("inputMethod")) : null;
            return new BiometricSignatureData(pressurePoints, timePoints, touchRadius, inputMethod);
        } catch (JSONException e) {
            PdfLog.e(logTag, e, "Error while deserializing biometric signature data.");
            throw Exceptions.propagate(e);
        }
    }
}
