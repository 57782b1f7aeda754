/*
 * Wraps one script string in a FlatBuffers table with a single field, which createScript writes in
 * one call from a string offset already in the builder.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Table

/**
 * Wraps a script string.
 */
class Script : Table() {

  /**
   * Returns null when the table carries no script field.
   */
  fun script(): String? { val o = b(4); return if (o != 0) __string(o + a) else null }

  companion object {
    fun addScript(builder: FlatBufferBuilder, script: Int) = builder.b(0, script, 0)
    fun endScript(builder: FlatBufferBuilder): Int {
      return builder.a()
    }
    fun createScript(builder: FlatBufferBuilder, script: Int): Int {
      builder.h(1)
      addScript(builder, script)
      return endScript(builder)
    }
  }
}
