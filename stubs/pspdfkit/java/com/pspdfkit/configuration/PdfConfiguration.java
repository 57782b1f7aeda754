// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.configuration;

import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;

import java.io.Serializable;

/** How a PdfFragment shows and edits its document. Built with a Builder; never changed after. */
public class PdfConfiguration implements Serializable {
    private PageScrollDirection _scrollDirection = PageScrollDirection.HORIZONTAL;
    private PageScrollMode _scrollMode = PageScrollMode.PER_PAGE;
    private PageFitMode _fitMode = PageFitMode.FIT_TO_WIDTH;
    private PageLayoutMode _layoutMode = PageLayoutMode.AUTO;
    private boolean _invertColors;
    private boolean _autosaveEnabled = true;
    private boolean _undoEnabled = true;
    private boolean _redoEnabled = true;
    private boolean _copyPasteEnabled = true;
    private boolean _formEditingEnabled = true;
    private boolean _automaticallyGenerateLinks = true;
    private boolean _multithreadedRendering = true;
    private boolean _textSelectionPopupToolbarEnabled = true;
    private float _maxZoomScale = 10f;

    private PdfConfiguration() {
    }

    private PdfConfiguration copy() {
        PdfConfiguration c = new PdfConfiguration();
        c._scrollDirection = _scrollDirection;
        c._scrollMode = _scrollMode;
        c._fitMode = _fitMode;
        c._layoutMode = _layoutMode;
        c._invertColors = _invertColors;
        c._autosaveEnabled = _autosaveEnabled;
        c._undoEnabled = _undoEnabled;
        c._redoEnabled = _redoEnabled;
        c._copyPasteEnabled = _copyPasteEnabled;
        c._formEditingEnabled = _formEditingEnabled;
        c._automaticallyGenerateLinks = _automaticallyGenerateLinks;
        c._multithreadedRendering = _multithreadedRendering;
        c._textSelectionPopupToolbarEnabled = _textSelectionPopupToolbarEnabled;
        c._maxZoomScale = _maxZoomScale;
        return c;
    }

    public PageScrollDirection getScrollDirection() {
        return _scrollDirection;
    }

    public PageScrollMode getScrollMode() {
        return _scrollMode;
    }

    public PageFitMode getFitMode() {
        return _fitMode;
    }

    public boolean isInvertColors() {
        return _invertColors;
    }

    public boolean isAutosaveEnabled() {
        return _autosaveEnabled;
    }

    public float getMaxZoomScale() {
        return _maxZoomScale;
    }

    public static class Builder {
        private final PdfConfiguration _c;

        public Builder() {
            _c = new PdfConfiguration();
        }

        /** Starts from the values of another configuration. */
        public Builder(PdfConfiguration configuration) {
            _c = configuration.copy();
        }

        public Builder scrollDirection(PageScrollDirection direction) {
            _c._scrollDirection = direction;
            return this;
        }

        public Builder scrollMode(PageScrollMode mode) {
            _c._scrollMode = mode;
            return this;
        }

        public Builder fitMode(PageFitMode mode) {
            _c._fitMode = mode;
            return this;
        }

        public Builder layoutMode(PageLayoutMode mode) {
            _c._layoutMode = mode;
            return this;
        }

        public Builder invertColors(boolean invert) {
            _c._invertColors = invert;
            return this;
        }

        /** Whether the fragment saves a modified document when it stops. */
        public Builder autosaveEnabled(boolean enabled) {
            _c._autosaveEnabled = enabled;
            return this;
        }

        public Builder undoEnabled(boolean enabled) {
            _c._undoEnabled = enabled;
            return this;
        }

        public Builder redoEnabled(boolean enabled) {
            _c._redoEnabled = enabled;
            return this;
        }

        public Builder disableCopyPaste() {
            _c._copyPasteEnabled = false;
            return this;
        }

        public Builder disableFormEditing() {
            _c._formEditingEnabled = false;
            return this;
        }

        public Builder automaticallyGenerateLinks(boolean enabled) {
            _c._automaticallyGenerateLinks = enabled;
            return this;
        }

        public Builder setMultithreadedRenderingEnabled(boolean enabled) {
            _c._multithreadedRendering = enabled;
            return this;
        }

        public Builder textSelectionPopupToolbarEnabled(boolean enabled) {
            _c._textSelectionPopupToolbarEnabled = enabled;
            return this;
        }

        /** The greatest zoom factor, 1 being the fitted page. */
        public Builder maxZoomScale(float scale) {
            _c._maxZoomScale = scale;
            return this;
        }

        public PdfConfiguration build() {
            return _c.copy();
        }
    }
}
