/*
 * Reads and writes a FlatBuffers table whose single field holds a file path string. createFilePath
 * builds the whole table in one call from the offset of a string already written to the same
 * builder.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Table

/**
 * Wraps a [String] file path.
 */
class FilePath : Table() {

  /**
   * Returns null when the path field was never written into the table.
   */
  fun filePath(): String? { val o = b(4); return if (o != 0) __string(o + a) else null }

  companion object {
    fun addFilePath(builder: FlatBufferBuilder, filePath: Int) = builder.b(0, filePath, 0)
    fun endFilePath(builder: FlatBufferBuilder): Int {
      return builder.a()
    }
    /**
     * The filePath offset must come from a string created before this table is begun, because
     * FlatBuffers does not allow objects to nest while one is open.
     */
    fun createFilePath(builder: FlatBufferBuilder, filePath: Int): Int {
      builder.h(1)
      addFilePath(builder, filePath)
      return endFilePath(builder)
    }
  }
}
