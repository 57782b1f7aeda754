package com.pspdfkit.internal.ui.thumbnail

import com.pspdfkit.utils.Size

/**
 * Contains the information of a thumbnail within a layout containing multiple thumbnails.
 *
 * @param pageIndex Referenced by this item, thumbnail will be loaded for this page index.
 * @param thumbnailPositionX Start position of the view space given to the thumbnail.
 * @param thumbnailSize Size of the view space to be given to the thumbnail.
 */
internal data class ThumbnailPosition(
    val pageIndex: Int,
    val thumbnailPositionX: Int,
    val thumbnailSize: Size
)
