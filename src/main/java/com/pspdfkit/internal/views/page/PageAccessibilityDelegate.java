/*
 * Exposes one page of a document view to accessibility services. It fills accessibility events
 * with the page's extracted text and offers page-scroll actions based on the document view's
 * current page and page count. It performs those scroll actions by scrolling the document view to
 * the next or previous page. Node info and action handling use the same bounds checks, so an
 * action is only performed when its bounds check holds at that moment.
 */
package com.pspdfkit.internal.views.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.pspdfkit.internal.model.InternalDocument;
import com.pspdfkit.internal.views.document.DocumentView;
import com.pspdfkit.utils.PdfLog;

import java.util.concurrent.locks.Lock;

public class PageAccessibilityDelegate extends AccessibilityDelegateCompat {
    @NonNull private final DocumentView documentView;
    @NonNull private final InternalDocument documentModel;
    /**
     * Used only to pick the page whose text is extracted; scroll checks use the document view's
     * current page instead.
     */
    private final int pageIndex;

    /**
     * Create a new instance of accessibility delegate.
     *
     * @param documentView  Document view this page resides in.
     * @param documentModel A document model to use for text extraction.
     * @param pageIndex     Index of the page this delegate works on.
     */
    public PageAccessibilityDelegate(@NonNull DocumentView documentView, @NonNull InternalDocument documentModel, int pageIndex) {
        this.documentView = documentView;
        this.documentModel = documentModel;
        this.pageIndex = pageIndex;
    }

    private int getCurrentPage() {
        return documentView.getPage();
    }

    private int getPageCount() {
        return documentView.getPageCount();
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);

        // Events carry the page view's class name, while node info below reports the document
        // view's class.
        event.setClassName(PageView2.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info);

        info.setClassName(DocumentView.class.getName());

        // Doc view
        info.setScrollable(getPageCount() > 1);

        // With 3 pages, page 2 gets no forward action and page 0 no backward action; a current
        // page of -1 gets neither.
        if (getCurrentPage() >= 0 && getCurrentPage() < getPageCount() - 1) {
            info.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD);
        }
        if (getCurrentPage() > 0 && getCurrentPage() < getPageCount()) {
            info.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD);
        }
    }

    @Override
    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(host, event);

        PdfLog.d("PSPDF.PVAccessibilityDel", "[POPULATE] %s", event.toString());

        // Acquire document text lock before grabbing page text.
        final Lock textReadLock = documentModel.getTextLock();
        // tryLock is used instead of lock, so if another holder has the text lock the event is
        // left without page text and this call does not block.
        if (!textReadLock.tryLock()) return;
        try {
            String text = documentModel.getPageText(pageIndex);
            // Null or empty page text adds nothing to the event.
            if (!TextUtils.isEmpty(text)) {
                event.getText().add(text);
            }
        } finally {
            textReadLock.unlock();
        }
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // Actions handled by the default delegate take precedence and stop here.
        if (super.performAccessibilityAction(host, action, args)) {
            return true;
        }

        switch (action) {
            case AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD:
                // Bounds are checked again at action time; if out of range the case breaks and the
                // method returns false.
                if (getCurrentPage() >= 0 && getCurrentPage() < getPageCount() - 1) {
                    documentView.scrollToNextPage(true);
                    return true;
                }
                break;
            case AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD:
                if (getCurrentPage() > 0 && getCurrentPage() < getPageCount()) {
                    documentView.scrollToPreviousPage(true);
                    return true;
                }
                break;
            default:
                // NOOP
        }

        // Reports that the action was not handled.
        return false;
    }
}
