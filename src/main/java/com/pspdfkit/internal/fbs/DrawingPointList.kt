/*
 * Gives read access to a FlatBuffers table whose one field is a vector of DrawingPoint structs,
 * and writes such a table through the companion. A reader binds an instance to a ByteBuffer
 * position with __assign and then fetches points by index. drawingPoint can fill a caller's
 * DrawingPoint so one view can be reused across a loop.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * Drawing list of points (drawing).
 */
class DrawingPointList : Table() {

  fun __init(_i: Int, _bb: ByteBuffer) {
    __reset(_i, _bb)
  }

  fun __assign(_i: Int, _bb: ByteBuffer): DrawingPointList {
    __init(_i, _bb)
    return this
  }

  fun drawingPoint(j: Int): DrawingPoint? = drawingPoint(DrawingPoint(), j)
  fun drawingPoint(obj: DrawingPoint, j: Int): DrawingPoint? {
    val o = b(4)
    return if (o != 0) {
      // Points sit inline at a 12-byte stride, so index 2 starts 24 bytes past the position d(o)
      // gives. Nothing checks j, so callers must keep it below drawingPointLength.
      obj.__assign(d(o) + j * 12, bb)
    } else {
      null
    }
  }
  /**
   * Gives 0 when the vector field is absent, which is the same case in which drawingPoint returns
   * null.
   */
  val drawingPointLength: Int get() { val o = b(4); return if (o != 0) e(o) else 0 }

  companion object {
    fun startDrawingPointList(builder: FlatBufferBuilder) = builder.h(1)
    fun addDrawingPoints(builder: FlatBufferBuilder, drawingPoints: Int) =
        builder.b(0, drawingPoints, 0)
    fun startDrawingPointVector(builder: FlatBufferBuilder, numElems: Int) =
        builder.d(12, numElems, 4)
    fun endDrawingPointList(builder: FlatBufferBuilder): Int {
      return builder.a()
    }
  }
}
