/*
 * Runs as a suspend block given a CoroutineScope after a swipe-driven drag. It reads the shared
 * offset, the dragged index and the list of swiped items, reports one move through onMove with
 * direction 0, then clears every item's slide state and resets the flag and index states.
 */
package com.pspdfkit.internal.ui.annotations

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pspdfkit.internal.views.outline.annotations.AnnotationListItem
import io.nutrient.presentation.utils.touch.SlideState
import kotlinx.coroutines.CoroutineScope

/** Moves the dragged item to the first or last swiped item, depending on the drag direction, then resets the state. */
internal class SwipeDismissResetCoroutine(
    private val onMove: (@JvmSuppressWildcards AnnotationListItem, @JvmSuppressWildcards AnnotationListItem, Int) -> Unit,
    private val items: List<@JvmSuppressWildcards AnnotationListItem>,
    private val swipeItems: SnapshotStateList<AnnotationListItem>,
    private val slideStates: SnapshotStateMap<AnnotationListItem, SlideState>,
    private val offset: MutableFloatState,
    private val index: MutableIntState,
    private val flag: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The sign of the offset picks the target: a negative offset targets the first element of
        // swipeItems, zero or positive its last; for example, offset -30 with swipeItems [B, C]
        // targets B.
        if (offset.readFloatState() < 0) {
            // swipeItems must be non-empty, or first/last throws NoSuchElementException; the
            // target must also be in items, since indexOf returns -1 otherwise and items[-1]
            // throws.
            onMove.invoke(items[index.readIndexState()], items[items.indexOf(swipeItems.first())], 0)
        } else {
            onMove.invoke(items[index.readIndexState()], items[items.indexOf(swipeItems.last())], 0)
        }
        slideStates.putAll(items.associateWith { SlideState.NONE })
        flag.setFlagStateTrue(false)
        // -1 marks that no item is held, so the index must be set again before the next invoke.
        index.writeIndexState(-1)
    }
}
