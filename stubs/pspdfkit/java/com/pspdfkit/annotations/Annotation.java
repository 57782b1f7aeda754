// Stand-in for the commercial PDF SDK (com.pspdfkit): a plain replacement holding only what the app calls.
package com.pspdfkit.annotations;

import android.graphics.RectF;

import org.json.JSONObject;

import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;

/**
 * An annotation on one page: its properties only. Rects are in PDF coordinates of the page (top
 * greater than bottom). Once added to a document, its provider is kept so that changes mark the
 * document as modified.
 */
public abstract class Annotation {
    private final AnnotationType _type;
    private final int _pageIndex;
    private final String _uuid = UUID.randomUUID().toString();
    private String _name;
    private String _creator;
    private String _contents;
    private int _color;
    private int _fillColor;
    private float _alpha = 1f;
    private float _borderWidth;
    private Date _modifiedDate;
    private EnumSet<AnnotationFlags> _flags = EnumSet.noneOf(AnnotationFlags.class);
    private JSONObject _customData;
    protected final RectF _boundingBox = new RectF();
    /** Set while the annotation belongs to a document. */
    DocumentAnnotationProvider _provider;

    protected Annotation(AnnotationType type, int pageIndex) {
        _type = type;
        _pageIndex = pageIndex;
    }

    /** Marks the owning document as modified. */
    protected void changed() {
        if (_provider != null) _provider.markModified();
    }

    public AnnotationType getType() {
        return _type;
    }

    public int getPageIndex() {
        return _pageIndex;
    }

    public String getUuid() {
        return _uuid;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
        changed();
    }

    public String getCreator() {
        return _creator;
    }

    public void setCreator(String creator) {
        _creator = creator;
        changed();
    }

    public String getContents() {
        return _contents;
    }

    public void setContents(String contents) {
        _contents = contents;
        changed();
    }

    public int getColor() {
        return _color;
    }

    public void setColor(int color) {
        _color = color;
        changed();
    }

    public int getFillColor() {
        return _fillColor;
    }

    public void setFillColor(int color) {
        _fillColor = color;
        changed();
    }

    public float getAlpha() {
        return _alpha;
    }

    public void setAlpha(float alpha) {
        _alpha = alpha;
        changed();
    }

    public float getBorderWidth() {
        return _borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        _borderWidth = borderWidth;
        changed();
    }

    public Date getModifiedDate() {
        return _modifiedDate;
    }

    public void setModifiedDate(Date date) {
        _modifiedDate = date;
        changed();
    }

    /** A copy: changing it changes nothing until setFlags. */
    public EnumSet<AnnotationFlags> getFlags() {
        return EnumSet.copyOf(_flags);
    }

    public void setFlags(EnumSet<AnnotationFlags> flags) {
        _flags = EnumSet.noneOf(AnnotationFlags.class);
        _flags.addAll(flags);
        changed();
    }

    public JSONObject getCustomData() {
        return _customData;
    }

    public void setCustomData(JSONObject customData) {
        _customData = customData;
        changed();
    }

    /** A copy of the bounding box in PDF coordinates. */
    public RectF getBoundingBox() {
        return new RectF(_boundingBox);
    }

    public void setBoundingBox(RectF boundingBox) {
        _boundingBox.set(boundingBox);
        changed();
    }

    /** The union of rects in PDF coordinates: left, top (the greatest y), right, bottom. */
    static RectF unionOf(Iterable<RectF> rects) {
        RectF union = null;
        for (RectF r : rects) {
            float left = Math.min(r.left, r.right), right = Math.max(r.left, r.right);
            float bottom = Math.min(r.top, r.bottom), top = Math.max(r.top, r.bottom);
            if (union == null) {
                union = new RectF(left, top, right, bottom);
            } else {
                union.left = Math.min(union.left, left);
                union.right = Math.max(union.right, right);
                union.top = Math.max(union.top, top);
                union.bottom = Math.min(union.bottom, bottom);
            }
        }
        return union != null ? union : new RectF();
    }
}
