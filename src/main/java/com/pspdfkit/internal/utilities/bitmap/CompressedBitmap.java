package com.pspdfkit.internal.utilities.bitmap;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/** A data class that holds an array of bytes and information about the format of the compressed image. */
public class CompressedBitmap {

    /** An encoded data bytes. */
    private final byte[] data;

    /**
     * The data is a compressed bitmap, but the particular format that is used is
     * indicated by the value of format, which must be one of Bitmap.CompressFormat.
     */
    private final Bitmap.CompressFormat format;
    /** The width of the decompressed bitmap. */
    private final int width;
    /** The height of the decompressed bitmap. */
    private final int height;

    /** Create a new CompressedBitmap instance. */
    public CompressedBitmap(@NonNull byte[] data, int width, int height, Bitmap.CompressFormat format) {
        // The array is stored as given, so later writes by the caller change this bitmap's data.
        this.data = data;
        this.width = width;
        this.height = height;
        this.format = format;
    }

    @NonNull
    public Bitmap.CompressFormat getFormat() {
        return format;
    }

    @NonNull
    public byte[] getData() {
        return data;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Width and height describe the decoded image, not the byte array, whose length follows from
     * the compression.
     */
    public int getWidth() {
        return width;
    }
}
