/*
 * Stores a link's open action as a FlatBuffers table with ten field indices covering where to
 * open, a relative path, a page index, a type code, a left, top, width and height rectangle, zoom
 * and a target type. The companion writes each field by index, or all of them at once through
 * createLinkOpenAction. The class reads back where to open, the path and the page index.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Table

class LinkOpenAction : Table() {
  fun openWhere(): Byte { val o = b(4); return if (o != 0) bb.get(o + a) else 0 }
  /**
   * Vtable offset 8 is field index 2 (4 + 2 × 2), which is the index addPageIndex writes. An
   * absent field reads as 0, the same default passed there, so a zero page index comes back
   * correctly whether stored or not.
   */
  fun pageIndex(): Long { val o = b(8); return if (o != 0) bb.getLong(o + a) else 0 }

  /**
   * Offset 6 is field index 1, the one addRelativePath writes; null means no path was added.
   */
  fun relativePath(): String? { val o = b(6); return if (o != 0) __string(o + a) else null }

  companion object {
    fun addOpenWhere(builder: FlatBufferBuilder, openWhere: Byte) = builder.addByte(0, openWhere, 0)
    fun addRelativePath(builder: FlatBufferBuilder, relativePath: Int) = builder.b(1, relativePath, 0)
    fun addPageIndex(builder: FlatBufferBuilder, pageIndex: Long) = builder.addLong(2, pageIndex, 0)
    fun addType(builder: FlatBufferBuilder, type: Short) = builder.addShort(3, type, 0)
    /**
     * A default of 0.0 means a zero coordinate is left out of the buffer unless the builder forces
     * defaults.
     */
    fun addLeft(builder: FlatBufferBuilder, left: Float) = builder.addFloat(4, left, 0.0)
    fun addTop(builder: FlatBufferBuilder, top: Float) = builder.addFloat(5, top, 0.0)
    fun addWidth(builder: FlatBufferBuilder, width: Float) = builder.addFloat(6, width, 0.0)
    fun addHeight(builder: FlatBufferBuilder, height: Float) = builder.addFloat(7, height, 0.0)
    fun addZoom(builder: FlatBufferBuilder, zoom: Float) = builder.addFloat(8, zoom, 0.0)
    fun addTargetType(builder: FlatBufferBuilder, targetType: Byte) = builder.addByte(9, targetType, 0)
    fun endLinkOpenAction(builder: FlatBufferBuilder): Int {
      return builder.a()
    }
    fun createLinkOpenAction(builder: FlatBufferBuilder, openWhere: Byte, relativePath: Int, pageIndex: Long, type: Short, left: Float, top: Float, width: Float, height: Float, zoom: Float, targetType: Byte): Int {
      builder.h(10)
      // Fields go in from widest to narrowest: the 8-byte page index, then the 4-byte floats and
      // path offset, then the 2-byte type, then the 1-byte values. This keeps alignment padding
      // small, and field indices come from the add functions rather than from this order.
      addPageIndex(builder, pageIndex)
      addZoom(builder, zoom)
      addHeight(builder, height)
      addWidth(builder, width)
      addTop(builder, top)
      addLeft(builder, left)
      addRelativePath(builder, relativePath)
      addType(builder, type)
      addTargetType(builder, targetType)
      addOpenWhere(builder, openWhere)
      return endLinkOpenAction(builder)
    }
  }
}
