/*
 * Lays out a 12-byte FlatBuffers struct with two short unit codes followed by two float bounds. It
 * is read inline at the bound position and written by createUnitRange.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Struct
import java.nio.ByteBuffer

/**
 * Range between two values, each with its unit.
 */
class UnitRange : Struct() {

  fun __init(_i: Int, _bb: ByteBuffer) {
    __reset(_i, _bb)
  }

  fun __assign(_i: Int, _bb: ByteBuffer): UnitRange {
    __init(_i, _bb)
    return this
  }

  fun unitFrom(): Short = bb.getShort(bb_pos + 0)
  fun unitTo(): Short = bb.getShort(bb_pos + 2)
  /**
   * The floats start at offset 4, right after the two 2-byte shorts at 0 and 2, so the struct
   * totals 2 + 2 + 4 + 4 = 12 bytes.
   */
  fun from(): Float = bb.getFloat(bb_pos + 4)
  fun to(): Float = bb.getFloat(bb_pos + 8)

  companion object {
    fun createUnitRange(
        builder: FlatBufferBuilder,
        unitFrom: Short,
        unitTo: Short,
        from: Float,
        to: Float
    ): Int {
      builder.a(4, 12)
      // Fields are written from to back to unitFrom because FlatBuffers fills from the end, which
      // puts unitFrom at offset 0 and to at 8.
      builder.b(to)
      builder.b(from)
      builder.b(unitTo)
      builder.b(unitFrom)
      return builder.e()
    }
  }
}
