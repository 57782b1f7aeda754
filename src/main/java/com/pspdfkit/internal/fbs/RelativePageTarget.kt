/*
 * Stores a relative path together with a page index, a type code, and a left, top, width, height
 * and zoom rectangle as a FlatBuffers table. createRelativePageTarget writes all eight fields. The
 * class reads back the path and the page index.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Table

class RelativePageTarget : Table() {

  fun relativePath(): String? { val o = b(4); return if (o != 0) __string(o + a) else null }
  /**
   * Offset 6 is field index 1 (4 + 2 × 1), which addPageIndex writes, and an absent field reads as
   * 0. Here the path is field 0 and the page index field 1, the reverse of LinkOpenAction's order,
   * so the two tables cannot be read through each other's accessors.
   */
  fun pageIndex(): Long { val o = b(6); return if (o != 0) bb.getLong(o + a) else 0 }

  companion object {
    fun addRelativePath(builder: FlatBufferBuilder, relativePath: Int) =
        builder.b(0, relativePath, 0)
    fun addPageIndex(builder: FlatBufferBuilder, pageIndex: Long) = builder.addLong(1, pageIndex, 0)
    fun addType(builder: FlatBufferBuilder, type: Short) = builder.addShort(2, type, 0)
    fun addLeft(builder: FlatBufferBuilder, left: Float) = builder.addFloat(3, left, 0.0)
    fun addTop(builder: FlatBufferBuilder, top: Float) = builder.addFloat(4, top, 0.0)
    fun addWidth(builder: FlatBufferBuilder, width: Float) = builder.addFloat(5, width, 0.0)
    fun addHeight(builder: FlatBufferBuilder, height: Float) = builder.addFloat(6, height, 0.0)
    fun addZoom(builder: FlatBufferBuilder, zoom: Float) = builder.addFloat(7, zoom, 0.0)
    fun endRelativePageTarget(builder: FlatBufferBuilder): Int {
      return builder.a()
    }
    fun createRelativePageTarget(builder: FlatBufferBuilder, relativePath: Int, pageIndex: Long, type: Short, left: Float, top: Float, width: Float, height: Float, zoom: Float): Int {
      builder.h(8)
      // The widest field goes first: the 8-byte page index, then the 4-byte floats and path
      // offset, and the 2-byte type last.
      addPageIndex(builder, pageIndex)
      addZoom(builder, zoom)
      addHeight(builder, height)
      addWidth(builder, width)
      addTop(builder, top)
      addLeft(builder, left)
      // The relativePath offset must point to a string created before this table was begun.
      addRelativePath(builder, relativePath)
      addType(builder, type)
      return endRelativePageTarget(builder)
    }
  }
}
