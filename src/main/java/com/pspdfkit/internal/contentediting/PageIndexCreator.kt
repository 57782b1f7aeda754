/*
 * Rebuilds PageIndex objects from a Parcel through its Parcel constructor, which reads back the
 * single int that writeToParcel wrote.
 */
package com.pspdfkit.internal.contentediting

import android.os.Parcel
import android.os.Parcelable

class PageIndexCreator : Parcelable.Creator<PageIndex> {
    override fun createFromParcel(parcel: Parcel): PageIndex {
        val pageIndex = PageIndex(parcel)
        return pageIndex
    }

    override fun newArray(size: Int): Array<PageIndex?> {
        return arrayOfNulls(size)
    }
}
