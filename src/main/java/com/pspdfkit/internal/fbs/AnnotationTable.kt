/*
 * Reads and writes one annotation record stored as a FlatBuffers table. Each getter passes a
 * vtable offset to the Table base. It gets back the field's position relative to the table start
 * at bb_pos, or 0 when the field is absent, in which case it returns 0, false or null. Strings,
 * nested tables and vectors go through the base helpers __string, __indirect and __vector, while
 * inline structs are bound by handing the absolute field position to a wrapper the caller supplies
 * or the getter creates. The companion object is the write side: add* calls place one field each
 * into the table being built on a FlatBufferBuilder, vector helpers build arrays beforehand, and
 * getRootAsAnnotationTable binds a reader to a finished buffer, which must happen, as must init or
 * initAt, before any getter runs.
 */
package com.pspdfkit.internal.fbs

import com.pspdfkit.internal.vendor.flatbuffers.FlatBufferBuilder
import com.pspdfkit.internal.vendor.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Getters keep no cached values and recompute each field position on every call, so the only state
 * is the buffer and table position inherited from Table, and one instance can be rebound to
 * another table with init.
 */
class AnnotationTable : Table() {

    fun getFreeTextIntent(): Byte {
        // __offset returns 0 when the vtable has no entry for this field, which is why every
        // getter branches on o != 0; a vtable offset equals 4 + 2 × slot, so 114 is slot 55, the
        // slot addFreeTextIntent writes.
        val o = __offset(114)
        return if (o != 0) {
            // o is relative to the table start, so bb_pos is added to get an absolute index into
            // bb.
            this.bb.get(o + this.bb_pos)
        } else {
            // The add* calls pass 0 as the default and FlatBufferBuilder normally leaves out a
            // value equal to its default, so a stored 0 and a missing field both read back as 0
            // here.
            0
        }
    }

    fun getGroup(): String? {
        // Offset 86 is slot 41, the slot addGroup fills with a string offset; __string follows
        // that stored offset to the length-prefixed UTF-8 bytes and decodes them.
        val o = __offset(86)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            // An absent string field gives null, not an empty string.
            null
        }
    }

    fun getIconName(): String? {
        val o = __offset(32)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            null
        }
    }

    fun getInReplyTo(): Int {
        // Offset 138 is slot 67, the slot addInReplyTo writes; the int is read in place in bb's
        // current byte order.
        val o = __offset(138)
        return if (o != 0) {
            bb.getInt(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getInReplyToUuid(): String? {
        // Offset 136 is slot 66, matching addInReplyToUuid.
        val o = __offset(136)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            null
        }
    }

    fun getModificationDate(): AnnotationDate? {
        // Allocates a new AnnotationDate on every call; getLastModifiedDate binds it to the inline
        // struct at vtable offset 104 (slot 50, the slot addLastModifiedDate writes).
        return getLastModifiedDate(AnnotationDate())
    }

    fun getLineEndCount(): Int {
        // __vector_len reads the element count stored just before the vector data, so the result
        // counts elements rather than bytes; 0 covers both an absent and an empty vector, and it
        // bounds the index for getLineEndAt.
        val o = __offset(76)
        return if (o != 0) {
            __vector_len(o)
        } else {
            0
        }
    }

    fun getLineIntent(): Byte {
        val o = __offset(80)
        return if (o != 0) {
            this.bb.get(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getLineWidth(): Float {
        // Offset 44 is slot 20, written by addLineWidth with the same 0.0 default that an absent
        // field reads as here.
        val o = __offset(44)
        return if (o != 0) {
            bb.getFloat(o + this.bb_pos)
        } else {
            0.0f
        }
    }

    fun getLinesCount(): Int {
        // Offset 26 is slot 11, matching addLines; this count bounds the index passed to getAction
        // and getActionAt, which read the same vector.
        val o = __offset(26)
        return if (o != 0) {
            __vector_len(o)
        } else {
            0
        }
    }

    fun getLinesTable(): Precision? {
        // A fresh Precision is created on every call and bound by getLinesTableRef to the inline
        // struct at vtable offset 152.
        return getLinesTableRef(Precision())
    }

    fun getPointsTable(): UnitRange? {
        return getPointsTableRef(UnitRange())
    }

    fun getMediaOptions(): Int {
        // Offset 132 is slot 64, matching addMediaOptions.
        val o = __offset(132)
        return if (o != 0) {
            bb.getInt(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getMediaWindowType(): Int {
        val o = __offset(130)
        return if (o != 0) {
            bb.getInt(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getStampTitle(): String? {
        val o = __offset(100)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            null
        }
    }

    fun isNoteOpen(): Boolean {
        // Offset 116 is slot 56, the slot addNoteIsOpen writes.
        val o = __offset(116)
        return if (o != 0) {
            // Any nonzero byte counts as true, so a stored 2 reads as open just like 1.
            this.bb.get(o + this.bb_pos).toInt() != 0
        } else {
            false
        }
    }

    fun getOutlineColor(): ColorTable? {
        return getOutlineColorStruct(ColorTable())
    }

    fun getOverlayText(): String? {
        // Offset 146 is slot 71, matching addOverlayText.
        val o = __offset(146)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            null
        }
    }

    fun getPageIndex(): Int {
        // Offset 6 is slot 1, the field right after the one getVersion reads at offset 4.
        val o = __offset(6)
        return if (o != 0) {
            bb.getInt(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getFlags(): ULong {
        val o = __offset(10)
        return if (o != 0) {
            // The signed long is reinterpreted bit for bit rather than range-checked, so a stored
            // -1L comes back as 18446744073709551615u.
            bb.getLong(o + this.bb_pos).toULong()
        } else {
            0u
        }
    }

    fun getPointsCount(): Int {
        // Offset 24 is slot 10, matching addPoints; this count bounds the index for getPoint and
        // getPointAt.
        val o = __offset(24)
        return if (o != 0) {
            __vector_len(o)
        } else {
            0
        }
    }

    fun getTextJustification(): Byte {
        val o = __offset(82)
        return if (o != 0) {
            this.bb.get(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getQuadrilateralsCount(): Int {
        // Offset 22 is slot 9, matching addQuadrilaterals; this count bounds the index for
        // getQuadrilateral and getQuadrilateralAt.
        val o = __offset(22)
        return if (o != 0) {
            __vector_len(o)
        } else {
            0
        }
    }

    fun isRepeatOverlayText(): Boolean {
        // Offset 148 is slot 72, written by addRepeatOverlayText; false is its default, so false
        // is never stored and an absent field reads as false.
        val o = __offset(148)
        return if (o != 0) {
            this.bb.get(o + this.bb_pos).toInt() != 0
        } else {
            false
        }
    }

    fun getSubText(): String? {
        val o = __offset(92)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            null
        }
    }

    fun getContentSize(): Int {
        val o = __offset(8)
        return if (o != 0) {
            bb.getInt(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getBbox(obj: StringValue): StringValue? {
        // The field at offset 14 holds an offset to a separate table, so __indirect adds the
        // stored value to the field's own position before obj is bound there.
        val o = __offset(14)
        return if (o != 0) {
            // The caller's obj is the object __assign rebinds, so one wrapper can be reused across
            // many reads.
            obj.__assign(__indirect(this.bb_pos + o), this.bb)
        } else {
            null
        }
    }

    fun getAssetNameOffset(): Int {
        val o = __offset(122)
        return if (o != 0) {
            bb.getInt(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getPoints(obj: Color2): Color2? {
        // The field at offset 20 is an inline struct, so obj is bound straight at the field
        // position without __indirect.
        val o = __offset(20)
        return if (o != 0) {
            obj.__assign(o + this.bb_pos, this.bb)
        } else {
            null
        }
    }

    fun getSoundEncoding(): Int {
        val o = __offset(120)
        return if (o != 0) {
            bb.getInt(o + this.bb_pos)
        } else {
            0
        }
    }

    /**
     * Returns this so getRootAsAnnotationTable can bind a reader and return it in one expression.
     */
    fun initAt(_i: Int, _bb: ByteBuffer): AnnotationTable {
        init(_i, _bb)
        return this
    }

    fun getAssetResourceReference(): Int {
        val o = __offset(124)
        return if (o != 0) {
            bb.getInt(o + this.bb_pos)
        } else {
            0
        }
    }

    fun init(_i: Int, _bb: ByteBuffer) {
        // __reset binds this reader to table position _i inside _bb; every getter then resolves
        // offsets against that position until init is called again.
        this.__reset(_i, _bb)
    }

    fun getSoundChannels(): Int {
        val o = __offset(118)
        return if (o != 0) {
            bb.getInt(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getAssetResource(): String? {
        val o = __offset(128)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            null
        }
    }

    fun getSubjectText(): String? {
        val o = __offset(96)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            null
        }
    }

    /**
     * index is passed through as given; callers keep it in 0 until getAdditionalActionsCount().
     */
    fun getAdditionalAction(index: Int): AdditionalActions? {
        return getAdditionalActionAt(AdditionalActions(), index)
    }

    fun getName(): String? {
        val o = __offset(98)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            null
        }
    }

    fun getContents(): Color2? {
        return getContentsRef(Color2())
    }

    fun getSubject(): String? {
        val o = __offset(94)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            null
        }
    }

    fun getBlendMode(): Short {
        val o = __offset(48)
        return if (o != 0) {
            bb.getShort(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getLineEnds(): FloatRect? {
        return getLineEndsList(FloatRect())
    }

    fun getActionAt(index: Int): DrawingPointList? {
        // index must stay below getLinesCount(), since getAction reads the vector at that same
        // offset 26.
        return getAction(DrawingPointList(), index)
    }

    fun getAuthorStateByte(): Byte {
        val o = __offset(68)
        return if (o != 0) {
            this.bb.get(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getPointAt(index: Int): PointRef? {
        // index must stay below getPointsCount(); a new PointRef is created on every call.
        return getPoint(PointRef(), index)
    }

    fun getTextVerticalAlignment(): Byte {
        val o = __offset(66)
        return if (o != 0) {
            this.bb.get(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getQuadrilateralAt(index: Int): QuadPointsTable? {
        // index must stay below getQuadrilateralsCount().
        return getQuadrilateral(QuadPointsTable(), index)
    }

    fun getVersion(): Short {
        // Offset 4 is slot 0, the first entry after the vtable's two size fields.
        val o = __offset(4)
        return if (o != 0) {
            bb.getShort(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getBorderStyle(): Short {
        val o = __offset(52)
        return if (o != 0) {
            bb.getShort(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getUuid(): String? {
        // Offset 12 is slot 4, matching addUuid.
        val o = __offset(12)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            null
        }
    }

    fun getStrokeColor(): ColorTable? {
        return getStrokeColorStruct(ColorTable())
    }

    fun getCustomData(): String? {
        val o = __offset(84)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            null
        }
    }

    fun getDashArray(): Color2? {
        return getPoints(Color2())
    }

    fun isLocked(): Boolean {
        val o = __offset(112)
        return if (o != 0) {
            this.bb.get(o + this.bb_pos).toInt() != 0
        } else {
            false
        }
    }

    fun getRichTextContents(): String? {
        val o = __offset(90)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            null
        }
    }

    fun getCreationDate(): AnnotationDate? {
        return getCreationDateRef(AnnotationDate())
    }

    fun getCreator(): String? {
        val o = __offset(108)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            null
        }
    }

    fun getBorderEffect(): StringValue? {
        return getBbox(StringValue())
    }

    fun getDashArrayCount(): Int {
        val o = __offset(50)
        return if (o != 0) {
            __vector_len(o)
        } else {
            0
        }
    }

    fun getAppearanceData(): FloatValue? {
        return getExtGstateAlphaStrokeTable(FloatValue())
    }

    fun getExtGstateAlphaFill(): FloatValue? {
        return getExtGstateAlphaFillTable(FloatValue())
    }

    fun getLineColor(): ColorTable? {
        return getLineColorStruct(ColorTable())
    }

    fun getLastModified(): ULong {
        val o = __offset(106)
        return if (o != 0) {
            bb.getLong(o + this.bb_pos).toULong()
        } else {
            0u
        }
    }

    fun getFontName(): String? {
        // Offset 62 is slot 29, matching addFontName.
        val o = __offset(62)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            null
        }
    }

    fun getFontSize(): Float {
        // Offset 64 is slot 30, matching addFontSize.
        val o = __offset(64)
        return if (o != 0) {
            bb.getFloat(o + this.bb_pos)
        } else {
            0.0f
        }
    }

    fun getLineIntentColor(): ColorTable? {
        return getFontStrokeColor(ColorTable())
    }

    fun getLineEndsTable(): FloatValue? {
        return getLineEndsBox(FloatValue())
    }

    fun getLineColorStruct(obj: ColorTable): ColorTable? {
        val o = __offset(38)
        return if (o != 0) {
            obj.__assign(o + this.bb_pos, this.bb)
        } else {
            null
        }
    }

    fun getFontStrokeColor(obj: ColorTable): ColorTable? {
        val o = __offset(42)
        return if (o != 0) {
            obj.__assign(o + this.bb_pos, this.bb)
        } else {
            null
        }
    }

    fun getOutlineColorStruct(obj: ColorTable): ColorTable? {
        val o = __offset(144)
        return if (o != 0) {
            obj.__assign(o + this.bb_pos, this.bb)
        } else {
            null
        }
    }

    fun getDashArrayAt(index: Int): Int {
        // __vector gives the absolute start of the vector data, so element index lies index × 4
        // bytes in; index 3 is read 12 bytes past the start, and index must stay below
        // getDashArrayCount().
        val o = __offset(50)
        return if (o != 0) {
            bb.getInt(__vector(o) + index * 4)
        } else {
            0
        }
    }

    fun getAuthorState(): Short {
        // Offset 140 is slot 68, the slot addAuthorState writes.
        val o = __offset(140)
        return if (o != 0) {
            bb.getShort(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getBorderColor(): ColorTable? {
        return getLineIntentColorRef(ColorTable())
    }

    fun getBorderEffectType(): Short {
        val o = __offset(54)
        return if (o != 0) {
            bb.getShort(o + this.bb_pos)
        } else {
            0
        }
    }

    fun getBorderEffectIntensity(): Float {
        val o = __offset(56)
        return if (o != 0) {
            bb.getFloat(o + this.bb_pos)
        } else {
            0.0f
        }
    }

    fun getLineEndAt(index: Int): Short {
        // Elements are 2-byte shorts, so index 5 is read 10 bytes past the vector start; index
        // must stay below getLineEndCount().
        val o = __offset(76)
        return if (o != 0) {
            bb.getShort(__vector(o) + index * 2)
        } else {
            0
        }
    }

    fun getLinesTableRef(obj: Precision): Precision? {
        val o = __offset(152)
        return if (o != 0) {
            obj.__assign(o + this.bb_pos, this.bb)
        } else {
            null
        }
    }

    fun getPointsTableRef(obj: UnitRange): UnitRange? {
        val o = __offset(150)
        return if (o != 0) {
            obj.__assign(o + this.bb_pos, this.bb)
        } else {
            null
        }
    }

    fun getLineEndsList(obj: FloatRect): FloatRect? {
        val o = __offset(74)
        return if (o != 0) {
            obj.__assign(o + this.bb_pos, this.bb)
        } else {
            null
        }
    }

    fun getPoint(obj: PointRef, index: Int): PointRef? {
        // Elements are 8-byte inline structs, the element size startPointsVector declares, so
        // index 2 binds obj 16 bytes past the vector start.
        val o = __offset(24)
        return if (o != 0) {
            obj.__assign(__vector(o) + index * 8, this.bb)
        } else {
            null
        }
    }

    fun getQuadrilateral(obj: QuadPointsTable, index: Int): QuadPointsTable? {
        // Elements are 32-byte inline structs, matching startQuadrilateralsVector, so index 1
        // binds obj 32 bytes past the vector start.
        val o = __offset(22)
        return if (o != 0) {
            obj.__assign(__vector(o) + index * 32, this.bb)
        } else {
            null
        }
    }

    fun getAction(obj: DrawingPointList, index: Int): DrawingPointList? {
        val o = __offset(26)
        return if (o != 0) {
            // This is a vector of tables: each 4-byte slot holds an offset relative to itself, and
            // __indirect resolves it to the table that obj is bound to; index 1 reads the slot 4
            // bytes in.
            obj.__assign(__indirect(__vector(o) + index * 4), this.bb)
        } else {
            null
        }
    }

    fun getActionRef(obj: Action2): Action2? {
        // Offset 28 is slot 12, matching addAction; the field holds an offset to a separate table,
        // hence __indirect.
        val o = __offset(28)
        return if (o != 0) {
            obj.__assign(__indirect(this.bb_pos + o), this.bb)
        } else {
            null
        }
    }

    fun getAdditionalActionAt(obj: AdditionalActions, index: Int): AdditionalActions? {
        // Offset 30 is slot 13, matching addAdditionalActions; like getAction, each element is an
        // offset to a table.
        val o = __offset(30)
        return if (o != 0) {
            obj.__assign(__indirect(__vector(o) + index * 4), this.bb)
        } else {
            null
        }
    }

    fun getActionTable(): Action2? {
        return getActionRef(Action2())
    }

    fun getLineIntentColorRef(obj: ColorTable): ColorTable? {
        val o = __offset(36)
        return if (o != 0) {
            obj.__assign(o + this.bb_pos, this.bb)
        } else {
            null
        }
    }

    fun getCreationDateRef(obj: AnnotationDate): AnnotationDate? {
        val o = __offset(102)
        return if (o != 0) {
            obj.__assign(o + this.bb_pos, this.bb)
        } else {
            null
        }
    }

    fun getStrokeColorStruct(obj: ColorTable): ColorTable? {
        val o = __offset(34)
        return if (o != 0) {
            obj.__assign(o + this.bb_pos, this.bb)
        } else {
            null
        }
    }

    fun getLastModifiedDate(obj: AnnotationDate): AnnotationDate? {
        val o = __offset(104)
        return if (o != 0) {
            obj.__assign(o + this.bb_pos, this.bb)
        } else {
            null
        }
    }

    fun getExtGstateAlphaStrokeTable(obj: FloatValue): FloatValue? {
        val o = __offset(156)
        return if (o != 0) {
            obj.__assign(o + this.bb_pos, this.bb)
        } else {
            null
        }
    }

    fun getAdditionalActionsCount(): Int {
        val o = __offset(30)
        return if (o != 0) {
            __vector_len(o)
        } else {
            0
        }
    }

    fun getAssetName(): String? {
        // Offset 126 is slot 61, matching addAssetName.
        val o = __offset(126)
        return if (o != 0) {
            __string(o + this.bb_pos)
        } else {
            null
        }
    }

    fun getContentsRef(obj: Color2): Color2? {
        val o = __offset(18)
        return if (o != 0) {
            obj.__assign(o + this.bb_pos, this.bb)
        } else {
            null
        }
    }

    fun getExtGstateAlphaFillTable(obj: FloatValue): FloatValue? {
        val o = __offset(154)
        return if (o != 0) {
            obj.__assign(o + this.bb_pos, this.bb)
        } else {
            null
        }
    }

    fun getLineEndsBox(obj: FloatValue): FloatValue? {
        val o = __offset(46)
        return if (o != 0) {
            obj.__assign(o + this.bb_pos, this.bb)
        } else {
            null
        }
    }

    companion object {
        /**
         * Allocates a new reader each time; the two-argument overload lets a caller reuse one.
         */
        fun getRootAsAnnotationTable(_bb: ByteBuffer): AnnotationTable {
            return getRootAsAnnotationTable(_bb, AnnotationTable())
        }

        fun addMeasurementPrecision(builder: FlatBufferBuilder, measurementPrecision: Int) {
            // Slot 74 is vtable offset 4 + 2 × 74 = 152, the offset getLinesTableRef reads; with
            // addStruct the struct must be the last thing written to the builder just before this
            // call, since structs are stored inline in the table.
            builder.addStruct(74, measurementPrecision, 0)
        }

        fun addMeasurementScale(builder: FlatBufferBuilder, measurementScale: Int) {
            builder.addStruct(73, measurementScale, 0)
        }

        fun addMediaOptions(builder: FlatBufferBuilder, mediaOptions: Int) {
            // Slot 64 maps to vtable offset 132, read by getMediaOptions; passing 0 equals the
            // default, so nothing is stored and the getter falls back to 0.
            builder.addInt(64, mediaOptions, 0)
        }

        fun addMediaWindowType(builder: FlatBufferBuilder, mediaWindowType: Int) {
            builder.addInt(63, mediaWindowType, 0)
        }

        fun addName(builder: FlatBufferBuilder, name: Int) {
            builder.addOffset(48, name, 0)
        }

        fun addOutlineColor(builder: FlatBufferBuilder, outlineColor: Int) {
            builder.addStruct(70, outlineColor, 0)
        }

        fun addOverlayText(builder: FlatBufferBuilder, overlayText: Int) {
            builder.addOffset(71, overlayText, 0)
        }

        fun addPoints(builder: FlatBufferBuilder, points: Int) {
            // points must be an offset returned by endVector for a vector opened with
            // startPointsVector, built before the table is started, because FlatBufferBuilder does
            // not allow creating nested objects while a table is open.
            builder.addOffset(10, points, 0)
        }

        fun addQuadrilaterals(builder: FlatBufferBuilder, quadrilaterals: Int) {
            builder.addOffset(9, quadrilaterals, 0)
        }

        fun addRichTextContents(builder: FlatBufferBuilder, richTextContents: Int) {
            builder.addOffset(44, richTextContents, 0)
        }

        fun addRotation(builder: FlatBufferBuilder, rotation: Int) {
            builder.addInt(2, rotation, 0)
        }

        fun addSoundBits(builder: FlatBufferBuilder, soundBits: Int) {
            builder.addInt(59, soundBits, 0)
        }

        fun addSoundChannels(builder: FlatBufferBuilder, soundChannels: Int) {
            builder.addInt(58, soundChannels, 0)
        }

        fun addSoundEncoding(builder: FlatBufferBuilder, soundEncoding: Int) {
            builder.addInt(60, soundEncoding, 0)
        }

        fun addSoundRate(builder: FlatBufferBuilder, soundRate: Int) {
            builder.addInt(57, soundRate, 0)
        }

        fun addStampTitle(builder: FlatBufferBuilder, stampTitle: Int) {
            builder.addOffset(46, stampTitle, 0)
        }

        fun addSubText(builder: FlatBufferBuilder, subText: Int) {
            builder.addOffset(47, subText, 0)
        }

        fun addSubject(builder: FlatBufferBuilder, subject: Int) {
            builder.addOffset(45, subject, 0)
        }

        fun addTextEdgeInsets(builder: FlatBufferBuilder, textEdgeInsets: Int) {
            builder.addStruct(35, textEdgeInsets, 0)
        }

        fun addUuid(builder: FlatBufferBuilder, uuid: Int) {
            // Slot 4 maps to vtable offset 12, read by getUuid; uuid must be the offset of a
            // string created before the table was started.
            builder.addOffset(4, uuid, 0)
        }

        fun addVariant(builder: FlatBufferBuilder, variant: Int) {
            builder.addOffset(40, variant, 0)
        }

        fun startPointsVector(builder: FlatBufferBuilder, numElems: Int) {
            // Each element is 8 bytes and the data is aligned to 4; the caller then writes
            // numElems structs last to first and closes the vector with builder.endVector().
            builder.startVector(8, numElems, 4)
        }

        fun startQuadrilateralsVector(builder: FlatBufferBuilder, numElems: Int) {
            // Each element is 32 bytes, matching the stride getQuadrilateral uses when reading.
            builder.startVector(32, numElems, 4)
        }

        fun getRootAsAnnotationTable(_bb: ByteBuffer, obj: AnnotationTable): AnnotationTable {
            // FlatBuffers data is little-endian; order() changes the byte order of the caller's
            // buffer object itself, which later reads through the same buffer also use.
            _bb.order(ByteOrder.LITTLE_ENDIAN)
            // The int at the buffer's current position is the root offset relative to that
            // position: position 0 holding 24 puts the table at byte 24, and position() is not
            // advanced.
            return obj.initAt(_bb.getInt(_bb.position()) + _bb.position(), _bb)
        }

        fun endAnnotationTable(builder: FlatBufferBuilder) {
            builder.startTable(77)
        }

        fun createIntVector(builder: FlatBufferBuilder, data: IntArray): Int {
            // Elements are 4 bytes with 4-byte alignment, and FlatBufferBuilder writes from the
            // back, so looping from the last index leaves data[0] first in the finished vector.
            builder.startVector(4, data.size, 4)
            for (i in data.indices.reversed()) {
                builder.addOffset(data[i])
            }
            return builder.endVector()
        }

        fun addPolylineIntent(builder: FlatBufferBuilder, polylineIntent: Byte) {
            builder.addByte(39, polylineIntent, 0)
        }

        fun addBorderStyle(builder: FlatBufferBuilder, borderStyle: Short) {
            builder.addShort(24, borderStyle, 0)
        }

        fun addTextVerticalAlignment(builder: FlatBufferBuilder, textVerticalAlignment: Byte) {
            builder.addByte(31, textVerticalAlignment, 0)
        }

        fun addBbox(builder: FlatBufferBuilder, bbox: Int) {
            builder.addStruct(7, bbox, 0)
        }

        fun addBorderColor(builder: FlatBufferBuilder, borderColor: Int) {
            builder.addStruct(16, borderColor, 0)
        }

        fun addColor(builder: FlatBufferBuilder, color: Int) {
            builder.addStruct(15, color, 0)
        }

        fun addContentSize(builder: FlatBufferBuilder, contentSize: Int) {
            builder.addStruct(8, contentSize, 0)
        }

        fun addContents(builder: FlatBufferBuilder, contents: Int) {
            builder.addOffset(43, contents, 0)
        }

        fun addCreationDate(builder: FlatBufferBuilder, creationDate: Int) {
            builder.addStruct(49, creationDate, 0)
        }

        fun addCreator(builder: FlatBufferBuilder, creator: Int) {
            builder.addOffset(52, creator, 0)
        }

        fun addCustomData(builder: FlatBufferBuilder, customData: Int) {
            builder.addOffset(5, customData, 0)
        }

        fun addDashArray(builder: FlatBufferBuilder, dashArray: Int) {
            builder.addOffset(23, dashArray, 0)
        }

        fun addExtGstateAlphaFill(builder: FlatBufferBuilder, extGstateAlphaFill: Int) {
            builder.addStruct(76, extGstateAlphaFill, 0)
        }

        fun addExtGstateAlphaStroke(builder: FlatBufferBuilder, extGstateAlphaStroke: Int) {
            builder.addStruct(75, extGstateAlphaStroke, 0)
        }

        fun addFillColor(builder: FlatBufferBuilder, fillColor: Int) {
            builder.addStruct(17, fillColor, 0)
        }

        fun addFontName(builder: FlatBufferBuilder, fontName: Int) {
            builder.addOffset(29, fontName, 0)
        }

        fun addFontStrokeColor(builder: FlatBufferBuilder, fontStrokeColor: Int) {
            builder.addStruct(19, fontStrokeColor, 0)
        }

        fun addGroup(builder: FlatBufferBuilder, group: Int) {
            builder.addOffset(41, group, 0)
        }

        fun addIconName(builder: FlatBufferBuilder, iconName: Int) {
            builder.addOffset(14, iconName, 0)
        }

        fun addInReplyTo(builder: FlatBufferBuilder, inReplyTo: Int) {
            builder.addInt(67, inReplyTo, 0)
        }

        fun addInReplyToUuid(builder: FlatBufferBuilder, inReplyToUuid: Int) {
            builder.addOffset(66, inReplyToUuid, 0)
        }

        fun addLastModifiedDate(builder: FlatBufferBuilder, lastModifiedDate: Int) {
            builder.addStruct(50, lastModifiedDate, 0)
        }

        fun addLineEnds(builder: FlatBufferBuilder, lineEnds: Int) {
            builder.addOffset(36, lineEnds, 0)
        }

        fun addLines(builder: FlatBufferBuilder, lines: Int) {
            builder.addOffset(11, lines, 0)
        }

        fun addAdditionalActions(builder: FlatBufferBuilder, additionalActions: Int) {
            builder.addOffset(13, additionalActions, 0)
        }

        fun addTextJustification(builder: FlatBufferBuilder, textJustification: Byte) {
            builder.addByte(32, textJustification, 0)
        }

        fun addAssetResourceReference(builder: FlatBufferBuilder, assetResourceReference: Int) {
            builder.addOffset(62, assetResourceReference, 0)
        }

        fun addBlendMode(builder: FlatBufferBuilder, blendMode: Short) {
            builder.addShort(22, blendMode, 0)
        }

        fun addAssetName(builder: FlatBufferBuilder, assetName: Int) {
            builder.addOffset(61, assetName, 0)
        }

        fun addAction(builder: FlatBufferBuilder, action: Int) {
            builder.addOffset(12, action, 0)
        }

        fun createIntVectorOfOffsets(builder: FlatBufferBuilder, data: IntArray): Int {
            // Same reverse loop as createIntVector, so the vector keeps data's order; here addInt
            // writes each value as it stands.
            builder.startVector(4, data.size, 4)
            for (i in data.indices.reversed()) {
                builder.addInt(data[i])
            }
            return builder.endVector()
        }

        fun createIntVectorOfStructs(builder: FlatBufferBuilder, data: IntArray): Int {
            builder.startVector(4, data.size, 4)
            for (i in data.indices.reversed()) {
                builder.addOffset(data[i])
            }
            return builder.endVector()
        }

        fun addLineWidth(builder: FlatBufferBuilder, lineWidth: Float) {
            // Slot 20 maps to vtable offset 44, read by getLineWidth.
            builder.addFloat(20, lineWidth, 0.0)
        }

        fun addAlpha(builder: FlatBufferBuilder, alpha: Int) {
            builder.addStruct(21, alpha, 0)
        }

        fun addBorderEffect(builder: FlatBufferBuilder, borderEffect: Short) {
            builder.addShort(25, borderEffect, 0)
        }

        fun addFontSize(builder: FlatBufferBuilder, fontSize: Float) {
            builder.addFloat(30, fontSize, 0.0)
        }

        fun addBorderEffectIntensity(builder: FlatBufferBuilder, borderEffectIntensity: Float) {
            builder.addFloat(26, borderEffectIntensity, 0.0)
        }

        fun addLineIntent(builder: FlatBufferBuilder, lineIntent: Byte) {
            builder.addByte(38, lineIntent, 0)
        }

        fun addRepeatOverlayText(builder: FlatBufferBuilder, repeatOverlayText: Boolean) {
            // Slot 72 maps to vtable offset 148, read by isRepeatOverlayText; false equals the
            // default and is left out of the buffer.
            builder.addBoolean(72, repeatOverlayText, false)
        }

        fun createShortVector(builder: FlatBufferBuilder, data: ShortArray): Int {
            // Elements are 2 bytes with 2-byte alignment; the reverse loop keeps data[0] first,
            // the element getLineEndAt(0) would return for such a vector.
            builder.startVector(2, data.size, 2)
            for (i in data.indices.reversed()) {
                builder.addShort(data[i])
            }
            return builder.endVector()
        }

        fun addNoteIsOpen(builder: FlatBufferBuilder, noteIsOpen: Boolean) {
            // Slot 56 maps to vtable offset 116, read by isNoteOpen.
            builder.addBoolean(56, noteIsOpen, false)
        }

        fun addFlags(builder: FlatBufferBuilder, flags: Long) {
            builder.addLong(51, flags, 0L)
        }

        fun addIsSignature(builder: FlatBufferBuilder, isSignature: Boolean) {
            builder.addBoolean(54, isSignature, false)
        }

        fun addFreeTextIntent(builder: FlatBufferBuilder, freeTextIntent: Byte) {
            // Slot 55 maps to vtable offset 114, read by getFreeTextIntent.
            builder.addByte(55, freeTextIntent, 0)
        }

        fun addAuthorState(builder: FlatBufferBuilder, authorState: Short) {
            // Slot 68 maps to vtable offset 140, read by getAuthorState.
            builder.addShort(68, authorState, 0)
        }

        fun endObject(builder: FlatBufferBuilder): Int {
            // Closes the table currently open on builder and returns its offset, which can then be
            // passed to a parent's addOffset or to the builder's finish call; every add* call for
            // this table must come before it.
            return builder.endTable()
        }
    }
}
