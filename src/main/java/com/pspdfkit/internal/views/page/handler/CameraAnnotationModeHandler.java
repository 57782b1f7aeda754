/*
 * Camera tool handler: it builds on AbstractStampModeHandler and supplies the camera-specific
 * steps. These are starting image capture through the image picker, deleting the picker's
 * temporary file, and a fragment tag for each page.
 */
package com.pspdfkit.internal.views.page.handler;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pspdfkit.document.image.ImagePicker;
import com.pspdfkit.internal.specialMode.handler.SpecialModeController;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

public class CameraAnnotationModeHandler extends AbstractStampModeHandler {

    public CameraAnnotationModeHandler(@NonNull final SpecialModeController modeHandler,
            @NonNull final AnnotationToolVariant variant) {
        super(modeHandler, variant);
    }

    @Override
    protected void startImageCapture() {
        // Nothing happens while imagePicker is null.
        if (imagePicker != null) {
            imagePicker.startImageCapture();
        }
    }

    @Override
    protected void deleteTemporaryUri(@NonNull final Uri imagePickerTemporaryFileUri) {
        // Deletion goes through the picker's static helper with this handler's context.
        ImagePicker.deleteTemporaryFile(context, imagePickerTemporaryFileUri);
    }

    @NonNull
    @Override
    public AnnotationTool getAnnotationTool() {
        return AnnotationTool.CAMERA;
    }

    @NonNull
    @Override
    public AnnotationHandlerType getAnnotationToolType() {
        return AnnotationHandlerType.CAMERA_ANNOTATIONS;
    }

    @NonNull
    @Override
    protected String getFragmentTag() {
        // The page index is appended so each page gets its own tag. For page 3 the tag ends in
        // ".3".
        return "com.pspdfkit.ui.CameraImageStampAnnotationModeHandler.FRAGMENT_TAG." + pageIndex;
    }

}
