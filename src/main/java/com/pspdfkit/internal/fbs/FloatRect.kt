/*
 * Maps a 16-byte FlatBuffers struct of four floats onto a ByteBuffer, reading top, left, bottom
 * and right at offsets 0, 4, 8 and 12. createFloatRect writes the same layout inline.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Struct
import java.nio.ByteBuffer

/**
 * Float rect stored as top, left, bottom and right.
 */
class FloatRect : Struct() {

  fun __init(_i: Int, _bb: ByteBuffer) {
    __reset(_i, _bb)
  }

  fun __assign(_i: Int, _bb: ByteBuffer): FloatRect {
    __init(_i, _bb)
    return this
  }

  fun top(): Float = bb.getFloat(bb_pos + 0)
  fun left(): Float = bb.getFloat(bb_pos + 4)
  fun bottom(): Float = bb.getFloat(bb_pos + 8)
  fun right(): Float = bb.getFloat(bb_pos + 12)

  companion object {
    fun createFloatRect(builder: FlatBufferBuilder, top: Float, left: Float, bottom: Float, right: Float): Int {
      builder.a(4, 16)
      // Values go in from right back to top because FlatBuffers fills its buffer from the end, so
      // top lands at offset 0 and right at 12, matching the readers; 16 is four 4-byte floats.
      builder.b(right)
      builder.b(bottom)
      builder.b(left)
      builder.b(top)
      return builder.e()
    }
  }
}
