/*
 * Fans content-editing events out to two separate listener sets. Mode listeners get enter and exit
 * notifications carrying the controller. Content listeners get per-block start, change, selection,
 * style and finish notifications keyed by the block's UUID. Each notify method loops over its
 * ListenerList and forwards the arguments unchanged. No event is stored, so a listener added after
 * a notification never sees it.
 */
package com.pspdfkit.internal.views.document

import com.pspdfkit.internal.contentediting.models.StyleInfo
import com.pspdfkit.internal.contentediting.models.TextBlockStyleInfo
import com.pspdfkit.internal.specialMode.ContentEditingDispatcher
import com.pspdfkit.internal.utilities.ListenerList
import com.pspdfkit.ui.special_mode.controller.ContentEditingController
import com.pspdfkit.ui.special_mode.manager.ContentEditingManager.OnContentEditingContentChangeListener
import com.pspdfkit.ui.special_mode.manager.ContentEditingManager.OnContentEditingModeChangeListener
import java.util.UUID

internal class ContentEditingEventDispatcher : ContentEditingDispatcher {
    /**
     * Receives only the enter and exit notifications, never block-level events.
     */
    private val modeListeners = ListenerList<OnContentEditingModeChangeListener>()
    /**
     * Receives every notification keyed by a content block UUID and is managed independently of
     * modeListeners.
     */
    private val contentListeners = ListenerList<OnContentEditingContentChangeListener>()

    override fun notifyExitContentEditingMode(
        controller: ContentEditingController,
    ) {
        for (listener in modeListeners) {
            listener.onExitContentEditingMode(controller)
        }
    }

    override fun addOnContentEditingContentChangeListener(listener: OnContentEditingContentChangeListener) {
        contentListeners.add(listener)
    }

    override fun addOnContentEditingModeChangeListener(listener: OnContentEditingModeChangeListener) {
        modeListeners.add(listener)
    }

    override fun notifyEnterContentEditingMode(
        controller: ContentEditingController,
    ) {
        for (listener in modeListeners) {
            listener.onEnterContentEditingMode(controller)
        }
    }

    override fun notifyStartEditingContentBlock(contentId: UUID) {
        for (listener in contentListeners) {
            listener.onStartEditingContentBlock(contentId)
        }
    }

    override fun removeOnContentEditingContentChangeListener(listener: OnContentEditingContentChangeListener) {
        contentListeners.remove(listener)
    }

    override fun removeOnContentEditingModeChangeListener(listener: OnContentEditingModeChangeListener) {
        modeListeners.remove(listener)
    }

    /**
     * Every argument is forwarded as given. The dispatcher does not check that selectionStart and
     * selectionEnd are ordered or in range, so that rule rests with the caller.
     */
    override fun notifyContentSelectionChange(
        contentId: UUID,
        selectionStart: Int,
        selectionEnd: Int,
        styleInfo: StyleInfo,
        renderedNewStyle: Boolean,
    ) {
        for (listener in contentListeners) {
            listener.onContentSelectionChange(contentId, selectionStart, selectionEnd, styleInfo, renderedNewStyle)
        }
    }

    override fun notifyContentChange(contentId: UUID) {
        for (listener in contentListeners) {
            listener.onContentChange(contentId)
        }
    }

    override fun notifyFinishEditingContentBlock(contentId: UUID) {
        for (listener in contentListeners) {
            listener.onFinishEditingContentBlock(contentId)
        }
    }

    override fun notifyTextBlockStyleChange(contentId: UUID, textBlockStyleInfo: TextBlockStyleInfo) {
        for (listener in contentListeners) {
            listener.onTextBlockStyleChange(contentId, textBlockStyleInfo)
        }
    }

    /**
     * Empties both sets at once. Later notify calls reach nothing until listeners are added again.
     */
    fun clearListeners() {
        modeListeners.clear()
        contentListeners.clear()
    }
}
