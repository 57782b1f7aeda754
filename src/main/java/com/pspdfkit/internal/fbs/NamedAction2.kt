/*
 * Holds a named action as a FlatBuffers table with a name string at field 0 and a short type code
 * at field 1. The name string must already be in the builder before createNamedAction2 begins the
 * table and adds both fields.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Table

/**
 * Named action together with its type.
 */
class NamedAction2 : Table() {

  fun namedAction(): String? { val o = b(4); return if (o != 0) __string(o + a) else null }

  companion object {
    fun addNamedAction(builder: FlatBufferBuilder, namedAction: Int) = builder.b(0, namedAction, 0)
    /**
     * Type has default 0, so a type of 0 is not written unless defaults are forced. No reader on
     * this class returns the type.
     */
    fun addNamedActionType(builder: FlatBufferBuilder, namedActionType: Short) = builder.addShort(1, namedActionType, 0)
    fun endNamedAction2(builder: FlatBufferBuilder): Int {
      return builder.a()
    }
    fun createNamedAction2(builder: FlatBufferBuilder, namedAction: Int, namedActionType: Short): Int {
      builder.h(2)
      addNamedAction(builder, namedAction)
      addNamedActionType(builder, namedActionType)
      return endNamedAction2(builder)
    }
  }
}
