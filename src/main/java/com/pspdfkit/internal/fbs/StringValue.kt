/*
 * Wraps one string in a FlatBuffers table, read through value and written by createStringValue.
 * The __assign method lets another table's accessor bind a reused instance to a position inside a
 * shared buffer.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * [StringValue] wraps a string.
 */
class StringValue : Table() {

  fun __init(_i: Int, _bb: ByteBuffer) {
    __reset(_i, _bb)
  }

  /**
   * Rebinds this instance and returns it, so a caller can reuse one object for many positions
   * instead of allocating per read.
   */
  fun __assign(_i: Int, _bb: ByteBuffer): StringValue {
    __init(_i, _bb)
    return this
  }

  /**
   * Returns null when the field was never written, which is distinct from an empty string.
   */
  fun value(): String? { val o = b(4); return if (o != 0) __string(o + a) else null }

  companion object {
    fun addValue(builder: FlatBufferBuilder, value: Int) = builder.b(0, value, 0)
    fun endStringValue(builder: FlatBufferBuilder): Int {
      return builder.a()
    }
    fun createStringValue(builder: FlatBufferBuilder, value: Int): Int {
      builder.h(1)
      addValue(builder, value)
      return endStringValue(builder)
    }
  }
}
