package com.pspdfkit.internal.utilities.jni;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for providing advanced paging access for JNI plumbing.
 *
 * @param <T> The base type of the underlying list.
 */
public class PagedList<T> {

    private final List<? extends T> items;

    public PagedList(@NonNull List<? extends T> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    /**
     * Items from start up to start + numberOfItems, clamped at the end; with size 10, slice(8, 5)
     * yields items 8 and 9, and a start at or past size yields an empty list.
     */
    public ArrayList<T> slice(int start, int numberOfItems) {

        ArrayList<T> subList = new ArrayList<>(numberOfItems);
        int size = size();

        for (int i = start; i < Math.min(start + numberOfItems, size); ++i) {
            subList.add(items.get(i));
        }

        return subList;
    }
}
