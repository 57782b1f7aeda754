/*
 * Declares callbacks for asset events on a server document layer: a completed download carrying
 * the asset itself, and progress or error updates identified only by asset id.
 */
package com.pspdfkit.internal.instant.assets;

import com.pspdfkit.instant.internal.jni.NativeAsset;
import com.pspdfkit.instant.internal.jni.NativeInstantError;
import com.pspdfkit.instant.internal.jni.NativeProgressReporter;
import com.pspdfkit.instant.internal.jni.NativeServerDocumentLayer;

public interface AssetCallback {

    public void onAssetDownloaded(NativeServerDocumentLayer layer, NativeAsset asset);

    public void onAssetProgress(NativeServerDocumentLayer layer, String assetId, NativeProgressReporter progressReporter);

    public void onAssetError(NativeServerDocumentLayer layer, String assetId, NativeInstantError error);

}
