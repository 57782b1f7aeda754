/*
 * Runs as a suspend block given a CoroutineScope to finish a slide gesture: it reads the shared
 * drag offset and the two index states, reports one move through onMove, then resets every item's
 * slide state along with the index and flag states. All of these are snapshot states shared with
 * the caller, so the resets are seen by whatever reads them.
 */
package com.pspdfkit.internal.ui.annotations

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pspdfkit.internal.views.outline.annotations.AnnotationListItem
import io.nutrient.presentation.utils.touch.SlideState
import kotlinx.coroutines.CoroutineScope

/** Reports a finished slide move, then resets every item's slide state and the drag state. */
internal class SlideStateResetCoroutine(
    private val onMove: (@JvmSuppressWildcards AnnotationListItem, @JvmSuppressWildcards AnnotationListItem, Int) -> Unit,
    private val items: List<@JvmSuppressWildcards AnnotationListItem>,
    private val slideStates: SnapshotStateMap<AnnotationListItem, SlideState>,
    private val offset: MutableFloatState,
    private val firstIndex: MutableIntState,
    private val secondIndex: MutableIntState,
    private val flag: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A negative offset gives -1, and zero or positive gives 1; for example, offset -12.5
        // yields -1 and offset 0 yields 1.
        val direction = if (offset.readFloatState() < 0) -1 else 1
        // Both indices must be valid positions in items when this runs; a leftover -1 would throw
        // IndexOutOfBoundsException.
        onMove.invoke(items[firstIndex.readIndexState()], items[secondIndex.readIntStateValue()], direction)
        // putAll overwrites each existing entry with NONE and adds entries for items not yet in
        // the map.
        slideStates.putAll(items.associateWith { SlideState.NONE })
        firstIndex.writeIndexState(-1)
        flag.setFlagStateFalse(false)
    }
}
