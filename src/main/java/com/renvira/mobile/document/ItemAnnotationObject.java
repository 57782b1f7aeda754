/*
 * Represents one annotation (highlight, underline, strikethrough, note or freehand) kept through
 * the SyncedObject base against the annotation table, built either by loading a stored row or by
 * parsing a sync payload. Both paths copy the stored "item_id" into itemId, which parentId then
 * splits on a colon. The description, note, clipboard and bounding-box helpers all branch on the
 * stored "type" and read only that type's fields. wipeAnnot deletes a row by id and clears its
 * "annot" marks in both sync tables.
 */
package com.renvira.mobile.document;

import android.graphics.RectF;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.sqldb2.SQLDB;

import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class ItemAnnotationObject extends SyncedObject {
    /**
     * Keys the base class syncs and diffWith compares; the constructor installs them only when the
     * base left syncKeys null.
     */
    static private final String[] _syncKeys = new String[] {
        "text", "type", "preceeding_text",
        "color_id", "note", "paths",
        "has_note", "stroke_width",
        "stroke_opacity", "rects", "position"
    };

    public String itemId;

    public ItemAnnotationObject() {
        super(SQLDB.annots(), "annot");
        if (syncKeys == null)
            syncKeys = _syncKeys;
    }

    /**
     * Returns null instead of a partly filled object when the load fails.
     */
    static public ItemAnnotationObject annotationForId(String annotId, int opts) {
        ItemAnnotationObject obj = new ItemAnnotationObject();
        if (obj.load(annotId, opts))
            return obj;
        return null;
    }

    static public ItemAnnotationObject annotationFromData(RCJSONObject data) {
        ItemAnnotationObject obj = new ItemAnnotationObject();
        // Parses with overwrite on, so a successful result has already been saved with its
        // payload; null means no id could be built.
        if (obj.parseSyncData(data, true, null)) {
            return obj;
        }
        return null;
    }

    public boolean load(String rowId, int opts) {
        boolean isLoaded = super.load(rowId, opts);
        if (isLoaded) {
            // The field is only refreshed when the base load succeeds, so a failed load leaves
            // itemId unchanged.
            itemId = getObjectValue("item_id");
        }
        return isLoaded;
    }

    public void setItemId(String id, String collId) {
        collectionId = collId;
        itemId = id;
        // The stored value is what localId derives from both ids, while the field keeps the id as
        // passed; after a later load the field holds the stored form instead.
        addData(localId(itemId, collectionId), "item_id");
    }

    public boolean parseSyncData(RCJSONObject obj, boolean isOverwrite, AtomicBoolean isComplete) {
        // An empty or null id rejects the payload before any state on this object is changed.
        String annId = buildId(obj);
        if (annId == null || annId.length() == 0)
            return false;
        syncSeq = obj.numberForKey("seq");
        collectionId = obj.stringForKey("collection_id");
        objectId = annId;
        // Clearing rowId keeps any earlier loaded row from staying attached to the new objectId.
        rowId = null;

        // The id, collection and whole payload are wrapped and set before the base parse runs, so
        // the base sees them already in place.
        RCJSONObject extraData = new RCJSONObject();

        extraData.setObjectForKey(objectId, "id");
        extraData.setObjectForKey(collectionId, "collection_id");
        extraData.setObjectForKey(obj, "json");

        setObjectData(extraData);

        // The base result is ignored; once an id was built this method reports true.
        super.parseSyncData(obj, isOverwrite, isComplete);

        if (isOverwrite) {
            // Without overwrite the parsed values are not saved by this method.
            saveWithJson(obj);
        }

        return true;
    }

    public boolean hasSameModifyDate(String modDate) {
        return Helpers.dateSame(getObjectValue("modified"), modDate);
    }

    public boolean hasPriority(String modDate) {
        // True exactly when Helpers.datePriority is false for the stored "modified" date against
        // modDate.
        return !Helpers.datePriority(getObjectValue("modified"), modDate);
    }

    public boolean parseLocalData(RCJSONObject obj) {
        boolean isLocal = super.parseLocalData(obj);
        if (isLocal) {
            itemId = getObjectValue("item_id");
        }
        return isLocal;
    }

    public String parentId() {
        Vector<String> vec;
        // For "a:b" or "a:b:c" the second part "b" is returned; an id without a colon is returned
        // whole.
        vec = Helpers.components(itemId, ":");
        if (vec.size() > 1)
            return vec.get(1);
        else
            return vec.get(0);
    }

    static public boolean wipeAnnot(String annId) {
        if (annId == null || annId.length() == 0)
            return false;
        // The row and both sync marks are cleared, so the annotation is neither kept nor queued
        // for sync.
        SQLDB.annots().remove(annId);
        SQLDB.tosync().unmark(annId, "annot");
        SQLDB.sync().unmark(annId, "annot");
        return true;
    }

    public RCJSONObject diffWith(RCJSONObject newData) {
        // Rects and both text keys are removed from both sides, so changes to the marked text or
        // its geometry never appear in the diff; the new data is passed first.
        RCJSONObject aData = RCJSONObject.create(jsonData());
        aData.removeObjectForKey("rects");
        aData.removeObjectForKey("preceeding_text");
        aData.removeObjectForKey("text");

        RCJSONObject bData = RCJSONObject.create(newData);
        bData.removeObjectForKey("rects");
        bData.removeObjectForKey("preceeding_text");
        bData.removeObjectForKey("text");

        return Helpers.dictionaryDiff(bData, aData, syncKeys);
    }

    public String getDescription(int maxLength) {
        String text = "";
        String type = getObjectValue("type");
        if (type == null)
            return "";

        // Text-marking types show their marked text, a note shows nothing, freehand shows a path
        // count, and an unknown type falls through with the empty string.
        if (type.equals("highlight")) {
            text = getObjectValue("text");

        } else if (type.equals("underline")) {
            text = getObjectValue("text");

        } else if (type.equals("strikethrough")) {
            text = getObjectValue("text");

        } else if (type.equals("note")) {
            return "";

        } else if (type.equals("freehand")) {
            RCJSONArray pathArray = getObjectValueArray("paths");
            if (pathArray == null)
                return "";
            int pathCount = pathArray.length();
            if (pathCount == 0)
                return "";
            // One path uses the singular label, any larger count the plural.
            if (pathCount == 1)
                return String.format(Locale.ENGLISH, "%d %s", pathCount, MainActivity.main().getString(R.string.pdfannotation_line));
            else
                return String.format(Locale.ENGLISH, "%d %s", pathCount, MainActivity.main().getString(R.string.pdfannotation_lines));

        }
        // A missing text value yields null, not the empty string.
        if (text == null)
            return null;
        // Line breaks go before truncation, so maxLength counts the joined text: "ab\ncd" with
        // maxLength 3 gives "abc...".
        text = text.replace("\n", "");
        text = text.replace("\r", "");
        if (text.length() > maxLength)
            text = text.substring(0, maxLength) + "...";
        return text;
    }

    public String getNote(int maxLength) {
        String note = "";
        String type = getObjectValue("type");
        if (type == null)
            return "";

        // Freehand and unknown types give the empty string; every other known type returns its
        // "note" value, which may be null.
        if (type.equals("highlight")) {
            note = getObjectValue("note");

        } else if (type.equals("underline")) {
            note = getObjectValue("note");

        } else if (type.equals("strikethrough")) {
            note = getObjectValue("note");

        } else if (type.equals("note")) {
            note = getObjectValue("note");

        } else if (type.equals("freehand")) {
            return "";

        }
        // Unlike getDescription, line breaks are kept: "hello world" with maxLength 5 gives
        // "hello...".
        if (note != null && note.length() > maxLength)
            return note.substring(0, maxLength) + "...";
        return note;
    }

    public String getClipboardData() {
        String type = getObjectValue("type");
        if (type == null || type.length() == 0)
            return "";

        // Only the marked text or the note body is copied; freehand and unknown types give the
        // empty string.
        if (type.equals("highlight")) {
            return getObjectValue("text");

        } else if (type.equals("underline")) {
            return getObjectValue("text");

        } else if (type.equals("strikethrough")) {
            return getObjectValue("text");

        } else if (type.equals("note")) {
            return getObjectValue("note");

        } else if (type.equals("freehand")) {

        }
        return "";
    }

    public RectF boundingBox(double pad) {
        RectF bounds = new RectF();
        float left, right, bottom, top;
        // Extremes start at opposite sentinels so the first valid point sets both bounds; with no
        // valid entries they stay, making width negative.
        float minx = 1E10F;
        float miny = 1E10F;
        float maxx = -1E10F;
        float maxy = -1E10F;

        String type = getObjectValue("type");
        if (type == null)
            return bounds;

        if (type.equals("highlight") || type.equals("underline") || type.equals("strikethrough")) {
            RCJSONArray rects = getObjectValueArray("rects");
            if (rects == null)
                return bounds;
            for (int i = 0; i < rects.length(); i++) {
                RCJSONArray rectArray = rects.getObjectJSONArray(i);
                if (rectArray == null || !rectArray.valid() || rectArray.length() < 4)
                    continue;
                // Each rect is x, y, width, height; top holds the larger y, so height is top minus
                // bottom.
                left = rectArray.floatAtIndex(0);
                right = rectArray.floatAtIndex(0) + rectArray.floatAtIndex(2);
                bottom = rectArray.floatAtIndex(1);
                top = rectArray.floatAtIndex(1) + rectArray.floatAtIndex(3);
                if (minx > left)
                    minx = left;
                if (maxx < right)
                    maxx = right;
                if (miny > bottom)
                    miny = bottom;
                if (maxy < top)
                    maxy = top;
            }
            bounds.left = minx;
            bounds.right = maxx;
            bounds.bottom = miny;
            bounds.top = maxy;

        } else if (type.equals("note")) {
            RCJSONArray pos = getObjectValueArray("position");
            if (pos == null || !pos.valid() || pos.length() < 2)
                return bounds;
            // A note is a fixed 32 by 32 box starting at its position.
            minx = pos.floatAtIndex(0);
            miny = pos.floatAtIndex(1);
            bounds.left = minx;
            bounds.right = minx+32;
            bounds.bottom = miny;
            bounds.top = miny+32;

        } else if (type.equals("freehand")) {
            RCJSONArray paths = getObjectValueArray("paths");
            if (paths == null)
                return bounds;
            RCJSONArray pathArray, pathItem;
            for (int i = 0; i < paths.length(); i++) {
                pathArray = paths.getObjectJSONArray(i);
                if (pathArray == null || !pathArray.valid() || pathArray.length() == 0)
                    continue;
                for (int j = 0; j < pathArray.length(); j++) {
                    pathItem = pathArray.getObjectJSONArray(j);
                    // Only exact x, y pairs count, and each point widens the box on its own.
                    if (pathItem == null || !pathItem.valid() || pathItem.length() != 2)
                        continue;
                    left = pathItem.floatAtIndex(0);
                    bottom = pathItem.floatAtIndex(1);
                    if (minx > left)
                        minx = left;
                    if (maxx < left)
                        maxx = left;
                    if (miny > bottom)
                        miny = bottom;
                    if (maxy < bottom)
                        maxy = bottom;
                }
            }
            bounds.left = minx;
            bounds.right = maxx;
            bounds.bottom = miny;
            bounds.top = maxy;
        }

        float width = bounds.right - bounds.left;
        float height = bounds.top - bounds.bottom;
        // Padding scales the box about its centre: width 100 with pad 1.2 gives xpad 10 and a
        // width of 120; pad below 1 shrinks it, and a zero or negative width skips padding even
        // when height is positive.
        if (width > 0) {
            double xpad = (pad * width - width)/2.0;
            double ypad = (pad * height - height)/2.0;
            bounds.left -= xpad;
            bounds.bottom -= ypad;
            bounds.right += xpad;
            bounds.top += ypad;
        }

        return bounds;
    }
}
