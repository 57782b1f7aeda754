/*
 * Lists the five states an asset can take, as plain enum constants.
 */
package com.pspdfkit.internal.instant.assets;

/** Asset state. */
public enum AssetState {
  LOCAL_ONLY,
  UPLOADING,
  REMOTE_ONLY,
  DOWNLOADING,
  LOADED
}
