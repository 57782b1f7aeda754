package com.pspdfkit.internal.contentediting

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents the index of a page.
 *
 * @param pageIndex The index of the page.
 */
@Suppress("unused")
class PageIndex(private val pageIndex: Int) : Parcelable {

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable mechanism looks
         * up by name.
         */
        @JvmField
        val CREATOR = PageIndexCreator()
    }

    /**
     * Reads the single int written by writeToParcel, so both must stay in the same order.
     */
    constructor(parcel: Parcel) : this(parcel.readInt())

    fun getPageIndex(): Int {
        return pageIndex
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pageIndex)
    }

    override fun describeContents(): Int {
        return 0
    }
}
