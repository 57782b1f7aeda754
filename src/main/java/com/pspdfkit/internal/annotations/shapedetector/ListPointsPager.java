/*
 * Serves a list of points to the native points pager in pages: the list is wrapped once in a
 * PagedList, and each request for an offset and count returns that slice of it.
 */
package com.pspdfkit.internal.annotations.shapedetector;

import android.graphics.PointF;

import com.pspdfkit.internal.jni.NativePointsPager;
import com.pspdfkit.internal.utilities.jni.PagedList;

import java.util.ArrayList;
import java.util.List;

public class ListPointsPager extends NativePointsPager {

    private final PagedList<PointF> pointsPager;

    public ListPointsPager(List<PointF> dataset) {
        pointsPager = new PagedList<>(dataset);
    }

    @Override
    public ArrayList<PointF> get(int offset, int count) {
        return pointsPager.slice(offset, count);
    }

    @Override
    public int size() {
        return pointsPager.size();
    }
}
