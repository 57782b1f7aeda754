/*
 * Places stamp annotations on a page in response to taps while the stamp tool is active. A tap
 * records the PDF point, then either places the single configured stamp at once or opens a stamp
 * picker dialog whose request is passed through an activity-scoped view model. The dialog reports
 * its choice back through onStampSelected, which places the stamp at the stored touch point.
 * touchPoint and stampDialog are shared across these calls and are restored from an open dialog
 * when the page is reattached.
 */
package com.pspdfkit.internal.views.page.handler;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.StampAnnotation;
import com.pspdfkit.annotations.configuration.AnnotationConfigurationRegistry;
import com.pspdfkit.annotations.configuration.StampAnnotationConfiguration;
import com.pspdfkit.annotations.stamps.PredefinedStampType;
import com.pspdfkit.annotations.stamps.StampPickerItem;
import com.pspdfkit.internal.specialMode.handler.SpecialModeController;
import com.pspdfkit.internal.ui.dialog.stamps.StampPickerDialog;
import com.pspdfkit.internal.ui.dialog.stamps.StampPickerRequest;
import com.pspdfkit.internal.ui.dialog.stamps.StampPickerViewModel;
import com.pspdfkit.internal.utilities.MathUtils;
import com.pspdfkit.internal.utilities.MatrixUtils;
import com.pspdfkit.internal.utilities.RectUtils;
import com.pspdfkit.internal.views.page.PageLayout;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;
import com.pspdfkit.utils.Size;

import java.util.Collections;
import java.util.List;

/**
 * Handles stamp placement: when the user taps the page while the stamp tool is active, the only configured
 * stamp is placed directly, otherwise a stamp picker is shown and the selected stamp is placed at the tapped point.
 */
public class StampPlacementHandler extends AbstractPageModeHandler implements StampPickerDialog.StampSelectionListener {

    @NonNull
    private final AnnotationConfigurationRegistry annotationConfiguration;
    @NonNull
    private final StampPickerViewModel stampsViewModel;
    @Nullable
    private StampPickerDialog stampDialog;
    @Nullable
    private PointF touchPoint;

    /**
     * The view model is scoped to the activity, so context must be a ComponentActivity or the cast
     * fails; the dialog reads the request from the same instance.
     */
    public StampPlacementHandler(@NonNull SpecialModeController modeHandler, @NonNull AnnotationToolVariant variant) {
        super(modeHandler, variant);
        this.annotationConfiguration = modeHandler.getFragment().getAnnotationConfiguration();
        this.stampsViewModel = new ViewModelProvider((ComponentActivity) context, StampPickerViewModel.Companion.getFactory())
            .get(StampPickerViewModel.class);
    }

    /**
     * Returns an empty list when no stamp configuration is registered; that empty list then
     * reaches the picker because only a size of exactly one skips the dialog.
     */
    @NonNull
    private List<StampPickerItem> loadStampItems() {
        StampAnnotationConfiguration annotationConfig =
            annotationConfiguration.get(AnnotationType.STAMP, StampAnnotationConfiguration.class);
        if (annotationConfig == null) {
            // No stamp configuration registered.
            return Collections.emptyList();
        }
        return annotationConfig.getStampsForPicker();
    }

    private void showStampPicker() {
        List<StampPickerItem> stampItems = loadStampItems();
        // A single stamp goes straight to placement as if picked outside the editor, using the
        // touchPoint just set by onTapAt.
        if (stampItems.size() == 1) {
            // Only one stamp, immediately place it on the page.
            onStampSelected(stampItems.get(0), false);
            return;
        }

        // The request carries the touch point and page index so a reopened dialog can report where
        // and on which page it belongs.
        StampPickerRequest request = new StampPickerRequest(stampItems, touchPoint, pageIndex, false);
        stampsViewModel.setRequest(request);
        stampDialog = StampPickerDialog.showWithListener(modeHandler.getFragment().getParentFragmentManager(), this);
    }

    /**
     * When the page view is rebuilt while a picker is still showing for this page, the handler
     * becomes its listener again and takes the touch point back from the dialog. Without this, a
     * later selection would find touchPoint null and place nothing.
     */
    @Override
    public void onPageAttached(@NonNull PageLayout pageView) {
        super.onPageAttached(pageView);
        // Reattach this handler as listener if an open picker dialog belongs to this page.
        StampPickerDialog dialogFromFragmentManager =
            StampPickerDialog.findByTag(modeHandler.getFragment().getParentFragmentManager());
        if (dialogFromFragmentManager != null && dialogFromFragmentManager.getPageIndex() == pageIndex) {
            stampDialog =
                StampPickerDialog.findAndSetListener(modeHandler.getFragment().getParentFragmentManager(), this);
            if (stampDialog != null) {
                touchPoint = stampDialog.getPosition();
            }
        }
    }

    @NonNull
    @Override
    public AnnotationTool getAnnotationTool() {
        return AnnotationTool.STAMP;
    }

    @Override
    public AnnotationHandlerType getHandlerType() {
        return AnnotationHandlerType.STAMP_ANNOTATIONS;
    }

    /**
     * Taps are ignored unless the active tool is the stamp tool, since this handler can stay
     * attached under another tool.
     */
    @Override
    public void onTapAt(float xPdf, float yPdf) {
        if (modeHandler.getActiveAnnotationTool() != AnnotationTool.STAMP) {
            return;
        }
        touchPoint = new PointF(xPdf, yPdf);
        // The tap point is transformed in place using the page's PDF-to-view matrix before it is
        // stored for placement.
        MatrixUtils.toPdfPoint(touchPoint, pageView.getPdfToViewMatrix((Matrix) null));
        showStampPicker();
    }

    /**
     * Any change of the active state, on or off, dismisses an open picker; the reference itself is
     * kept.
     */
    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        if (stampDialog != null) {
            stampDialog.dismiss();
        }
    }

    /**
     * Does nothing when no dialog is open; otherwise hands the item to the dialog and closes the
     * picker part of it.
     */
    private void pickStampInDialog(@NonNull final StampPickerItem item) {
        if (stampDialog != null) {
            stampDialog.selectCustomStamp(item);
            stampDialog.dismissStampPicker();
        }
    }

    @Override
    public void onStampSelected(@NonNull StampPickerItem item, boolean isFromStampEditor) {
        // A stamp coming from the stamp editor is not placed here; it is rebuilt as a custom stamp
        // with an empty title, the editor's subtitle and size and a fixed text color, then handed
        // back to the open dialog. Other selections are placed only when a touch point is known.
        if (isFromStampEditor) {
            StampPickerItem customStampItem =
                StampPickerItem.fromPredefinedType(context, PredefinedStampType.CUSTOM).withTitle("")
                    .withSubtitle(item.getSubtitle())
                    .withSize(item.getDefaultPdfWidth(), item.getDefaultPdfHeight())
                    .withTextColor(0xFF141B4F).build();
            pickStampInDialog(customStampItem);
        } else if (touchPoint != null) {
            placeStamp(touchPoint, item);
        }
    }

    private void placeStamp(@NonNull PointF touchPoint, @NonNull StampPickerItem selectedItem) {
        final Size pdfPageSize = document.getPageSize(pageIndex);

        // Each side is clamped between 32 points and the page size; on a 612 by 792 page, a
        // default width of 20 becomes 32 and a width of 800 becomes 612.
        final float pdfWidth =
            MathUtils.clamp(selectedItem.getDefaultPdfWidth(), 32.0F, pdfPageSize.width);
        final float pdfHeight =
            MathUtils.clamp(selectedItem.getDefaultPdfHeight(), 32.0F, pdfPageSize.height);

        final RectF stampArea = RectUtils.createRect(touchPoint.x, touchPoint.y, pdfWidth, pdfHeight);
        // The bounds have top at the page height and bottom at zero, matching PDF coordinates
        // where y grows upward; constraining keeps the stamp area within the page.
        final RectF pageDisplayBounds = new RectF(0, pdfPageSize.height, pdfPageSize.width, 0);
        RectUtils.constrainToBounds(stampArea, pageDisplayBounds);

        final StampAnnotation stampAnnotation = selectedItem.createStampAnnotation(pageIndex);
        stampAnnotation.setBoundingBox(stampArea);
        // Rotation is reset to zero with the final area's size, so the stamp keeps the clamped
        // dimensions.
        stampAnnotation.setRotation(0, new Size(stampArea.width(), stampArea.height()));

        // The annotation is passed to the mode controller and then to the base handler's
        // addStampAnnotation, in that order.
        this.modeHandler.addAnnotation(stampAnnotation);
        addStampAnnotation(stampAnnotation);
    }

}
