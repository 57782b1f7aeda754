/*
 * Wraps a single float stored inline as a 4-byte FlatBuffers struct, which is read at the bound
 * position and written by createFloatValue.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Struct
import java.nio.ByteBuffer

class FloatValue : Struct() {

  fun __init(_i: Int, _bb: ByteBuffer) {
    __reset(_i, _bb)
  }

  fun __assign(_i: Int, _bb: ByteBuffer): FloatValue {
    __init(_i, _bb)
    return this
  }

  /**
   * The struct consists of this one float, so offset 0 is its only field.
   */
  fun value(): Float { return bb.getFloat(bb_pos + 0) }

  companion object {

    fun createFloatValue(builder: FlatBufferBuilder, value: Float): Int {
      builder.a(4, 4)
      builder.b(value)
      return builder.e()
    }
  }
}
