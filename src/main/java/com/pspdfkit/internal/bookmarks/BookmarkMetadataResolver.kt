/*
 * Supplies a bookmark's title and subtitle directly, and its resolved title and a thumbnail of the
 * requested size as Maybe results, which may complete empty.
 */
package com.pspdfkit.internal.bookmarks

import android.graphics.Bitmap
import com.pspdfkit.bookmarks.Bookmark
import com.pspdfkit.utils.Size
import io.reactivex.rxjava3.core.Maybe

internal interface BookmarkMetadataResolver {
    fun getTitle(bookmark: Bookmark): String?

    fun getSubtitle(bookmark: Bookmark): String?

    fun resolveTitle(bookmark: Bookmark): Maybe<String>

    fun renderThumbnail(
        bookmark: Bookmark,
        thumbnailSize: Size,
    ): Maybe<Bitmap>
}
