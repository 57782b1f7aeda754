/*
 * Reads and writes a FlatBuffers table pairing a vector of AnnotationReference tables with a hide
 * flag. Writers first build the vector with createAnnotationReferenceVector and then pass its
 * offset, with the flag, to createHiddenAnnotationList. Readers walk the vector by index up to
 * annotationReferenceLength.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Table

/**
 * List of annotation references together with a hide flag.
 */
class HiddenAnnotationList : Table() {

  fun annotationReference(j: Int): AnnotationReference? = annotationReference(AnnotationReference(), j)
  fun annotationReference(obj: AnnotationReference, j: Int): AnnotationReference? {
    val o = b(4)
    return if (o != 0) {
      // Each vector slot is 4 bytes, so index 3 starts 12 bytes in. The slot's content goes
      // through a before __assign, whereas DrawingPointList assigns its slot position directly.
      obj.__assign(a(d(o) + j * 4), bb)
    } else {
      null
    }
  }
  val annotationReferenceLength: Int get() { val o = b(4); return if (o != 0) e(o) else 0 }
  /**
   * An absent field (o == 0) reads as true, which matches the true default given to addBoolean, so
   * a true flag that was never stored still comes back true. Only a stored zero byte gives false.
   */
  fun hide(): Boolean { val o = b(6); return o == 0 || 0.toByte() != bb.get(o + a) }

  companion object {
    fun addAnnotationReference(builder: FlatBufferBuilder, annotationReference: Int) =
        builder.b(0, annotationReference, 0)
    fun createAnnotationReferenceVector(builder: FlatBufferBuilder, data: IntArray): Int {
      builder.d(4, data.size, 4)
      // Offsets are added from the last index to the first because FlatBuffers writes back to
      // front, which leaves data[0] first in the finished vector.
      for (i in data.indices.reversed()) {
        builder.c(data[i])
      }
      return builder.b()
    }
    fun addHide(builder: FlatBufferBuilder, hide: Boolean) =
        builder.addBoolean(1, hide, true)
    fun endHiddenAnnotationList(builder: FlatBufferBuilder): Int {
      return builder.a()
    }
    fun createHiddenAnnotationList(builder: FlatBufferBuilder, annotationReference: Int, hide: Boolean): Int {
      builder.h(2)
      addAnnotationReference(builder, annotationReference)
      addHide(builder, hide)
      return endHiddenAnnotationList(builder)
    }
  }
}
