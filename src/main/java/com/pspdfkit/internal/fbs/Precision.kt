/*
 * Lays out an 8-byte FlatBuffers struct holding an Int precision and a Short type code. It is read
 * inline at the bound position and written by createPrecision.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Struct
import java.nio.ByteBuffer

/**
 * Precision given as a number in [precision] and a kind in [precisionType].
 */
class Precision : Struct() {

  fun __init(_i: Int, _bb: ByteBuffer) {
    __reset(_i, _bb)
  }

  fun __assign(_i: Int, _bb: ByteBuffer): Precision {
    __init(_i, _bb)
    return this
  }

  fun precision(): Int = bb.getInt(bb_pos + 0)
  /**
   * The short sits at offset 4; bytes 6 and 7 of the 8-byte struct are read by neither accessor.
   */
  fun precisionType(): Short = bb.getShort(bb_pos + 4)

  companion object {
    fun createPrecision(builder: FlatBufferBuilder, precision: Int, precisionType: Short): Int {
      builder.a(4, 8)
      builder.e(2)
      // The type is written before precision because FlatBuffers fills from the end, which leaves
      // precision at offset 0 and the type at 4.
      builder.b(precisionType)
      builder.f(precision)
      return builder.e()
    }
  }
}
