/*
 * Describes a command that inserts content referenced from a source text block, at a given version
 * and cluster range, into a destination text block. It supplies TextBlockCommand with the native
 * INSERT_CONTENT_REF command id, an Input payload and that payload's serializer.
 */
package com.pspdfkit.internal.contentediting.command

import com.pspdfkit.internal.contentediting.customserializer.UuidSerializer
import com.pspdfkit.internal.contentediting.models.ClusterRange
import com.pspdfkit.internal.contentediting.models.ContentRef
import com.pspdfkit.internal.contentediting.models.ExternalControlState
import com.pspdfkit.internal.contentediting.models.TextBlock2
import com.pspdfkit.internal.jni.NativeContentEditingCommand
import com.pspdfkit.utils.Size
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Inserts the content from a content ref into a text block.
 */
internal class InsertContentRef private constructor(
    destTextBlock: TextBlock2,
    size: Size?,
    insertAtCluster: Int?,
    srcTextBlockId: UUID,
    srcVersion: Int,
    srcRange: ClusterRange?
) : TextBlockCommand<InsertContentRef.Input>(destTextBlock, size) {
    /**
     * Fetched once per instance and handed out by inputSerializer.
     */
    private val serializer: KSerializer<Input> = Input.serializer()

    override val command: NativeContentEditingCommand
        get() = NativeContentEditingCommand.INSERT_CONTENT_REF

    /**
     * Built once at construction from the destination block's id and control state.
     * insertAtCluster becomes the cursor, which may be null.
     */
    override val input: Input = Input(
        destTextBlock.id,
        destTextBlock.externalControlState,
        ContentRef(
            srcTextBlockId,
            srcVersion,
            srcRange,
            null
        ),
        insertAtCluster
    )

    override val inputSerializer: KSerializer<Input>
        get() = serializer

    /**
     * java.util.UUID needs UuidSerializer, since kotlinx.serialization has no built-in serializer
     * for it.
     */
    @Serializable
    internal class Input(
        @Serializable(with = UuidSerializer::class) private val textBlockId: UUID,
        private val externalControlState: ExternalControlState,
        private val contentRef: ContentRef,
        private val cursor: Int? = null
    )
}
