/*
 * Writes a FlatBuffers table describing a viewport on one page: a page index, a type code, left,
 * top, width, height and zoom under field indices 0 to 6. createPageViewport adds all seven fields
 * in one call. The class reads back only the page index.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Table

/**
 * Page viewport: page index, type, position, size and zoom.
 */
class PageViewport : Table() {
  /**
   * Offset 4 is field index 0 (4 + 2 × 0), the slot addPageIndex uses. An absent field reads as 0,
   * which matches that default.
   */
  fun pageIndex(): Long { val o = b(4); return if (o != 0) bb.getLong(o + a) else 0 }

  companion object {
    fun addPageIndex(builder: FlatBufferBuilder, pageIndex: Long) = builder.addLong(0, pageIndex, 0)
    fun addType(builder: FlatBufferBuilder, type: Short) = builder.addShort(1, type, 0)
    fun addLeft(builder: FlatBufferBuilder, left: Float) = builder.addFloat(2, left, 0.0)
    fun addTop(builder: FlatBufferBuilder, top: Float) = builder.addFloat(3, top, 0.0)
    fun addWidth(builder: FlatBufferBuilder, width: Float) = builder.addFloat(4, width, 0.0)
    fun addHeight(builder: FlatBufferBuilder, height: Float) = builder.addFloat(5, height, 0.0)
    fun addZoom(builder: FlatBufferBuilder, zoom: Float) = builder.addFloat(6, zoom, 0.0)
    fun endPageViewport(builder: FlatBufferBuilder): Int {
      return builder.a()
    }
    fun createPageViewport(builder: FlatBufferBuilder, pageIndex: Long, type: Short, left: Float, top: Float, width: Float, height: Float, zoom: Float): Int {
      builder.h(7)
      // As in the other table builders, the 8-byte long goes first and the 2-byte type last, so
      // larger values stay aligned with little padding.
      addPageIndex(builder, pageIndex)
      addZoom(builder, zoom)
      addHeight(builder, height)
      addWidth(builder, width)
      addTop(builder, top)
      addLeft(builder, left)
      addType(builder, type)
      return endPageViewport(builder)
    }
  }
}
