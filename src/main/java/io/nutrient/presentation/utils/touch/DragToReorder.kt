/*
 * Lets a list row be long-pressed and dragged vertically, keeping its pixel displacement in an
 * Animatable that drives offset. On each move, calculateNumberOfSlidItems turns the distance into
 * how many neighbours the row has passed. updateSlideState marks the farthest passed neighbour UP
 * or DOWN and resets ones no longer passed to NONE. On release the row animates onto a whole-item
 * position and onStopDrag gets the start and target indices. indicateAsDragged separately lifts
 * and shadows a row while the caller reports it as dragged.
 */
package io.nutrient.presentation.utils.touch

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * itemHeight is in pixels, the same unit as pointer deltas; item is located in itemList with
 * indexOf, so an item missing from the list gives index -1.
 */
fun <T> Modifier.dragToReorder(
    item: T,
    itemList: List<T>,
    itemHeight: Int,
    updateSlideState: (T, SlideState) -> Unit,
    onStartDrag: (Int) -> Unit = {},
    onDrag: (Float, Int, Int) -> Unit = { _, _, _ -> },
    onStopDrag: (Int, Int) -> Unit
): Modifier = composed {
    // Remembered so the displacement survives recomposition; positive values mean the row moved
    // down.
    val offsetY = remember { Animatable(0f) }
    val currentItemList = rememberUpdatedState(itemList)
    val currentItem = rememberUpdatedState(item)
    // With key Unit, this block is not restarted on recomposition, so the latest list and item are
    // read through updated state and itemIndex is taken at each drag start.
    pointerInput(Unit) {
        coroutineScope {
            var itemIndex = currentItemList.value.indexOf(currentItem.value)
            // A neighbour counts as passed once the row overlaps it by more than half an item.
            val offsetToSlide = itemHeight / 2
            var numberOfSlidItems = 0
            var prevNumberOfSlidItems = 0
            var itemOffset = 0
            detectDragGesturesAfterLongPress(
                onDragStart = {
                    launch { offsetY.stop() }
                    itemIndex = currentItemList.value.indexOf(currentItem.value)
                    onStartDrag(itemIndex)
                },
                onDragEnd = {
                    launch {
                        // Rounds onto whole items, e.g. itemHeight 100, offset -130 and one slid
                        // item settle at -100.
                        offsetY.animateTo(offsetY.value.sign * itemHeight * numberOfSlidItems)
                        // Runs only after the settle animation finishes, passing the original
                        // index and the target index.
                        onStopDrag(itemIndex, itemIndex + itemOffset)
                    }
                }
            ) { pointerInputChange, _ ->
                val newOffsetY = offsetY.value + pointerInputChange.positionChange().y

                launch {
                    // snapTo suspends, which is why this work runs in a launched coroutine.
                    offsetY.snapTo(newOffsetY)

                    // 1 for down, -1 for up, 0 at rest; multiplying offsetY by it gives the
                    // absolute distance.
                    val sign = offsetY.value.sign.toInt()
                    // Direction of the previous step, taken from the last stored itemOffset.
                    val prevSign = itemOffset.sign

                    prevNumberOfSlidItems = numberOfSlidItems

                    numberOfSlidItems = calculateNumberOfSlidItems(
                        offsetY = offsetY.value * sign,
                        itemHeight = itemHeight,
                        offsetToSlide = offsetToSlide,
                        previousNumberOfItems = prevNumberOfSlidItems
                    )
                    // When the count drops or the direction flips, the neighbours no longer
                    // passed are put back to NONE.
                    if (prevNumberOfSlidItems > numberOfSlidItems || (prevNumberOfSlidItems != 0 && prevSign != sign)) {
                        for (k in prevNumberOfSlidItems downTo 1) {
                            if (prevSign != sign || k > numberOfSlidItems) {
                                // k * prevSign walks neighbours in the old direction; getOrNull
                                // skips positions outside the list.
                                currentItemList.value.getOrNull(itemIndex + k * prevSign)
                                    ?.let { updateSlideState(it, SlideState.NONE) }
                            }
                        }
                    }
                    if (numberOfSlidItems != 0) {
                        try {
                            // Only the farthest passed neighbour is marked here; nearer ones were
                            // marked on earlier moves.
                            updateSlideState(
                                currentItemList.value[itemIndex + numberOfSlidItems * sign],
                                if (sign == 1) SlideState.UP else SlideState.DOWN
                            )
                        } catch (exception: IndexOutOfBoundsException) {
                            // Past either end of the list, the count falls back so the target
                            // never points at a missing index.
                            numberOfSlidItems = if (prevSign == sign) prevNumberOfSlidItems else 0
                        }
                    }
                    // Signed number of positions moved; the target index is itemIndex +
                    // itemOffset.
                    itemOffset = numberOfSlidItems * sign
                }

                onDrag(newOffsetY, itemIndex, itemIndex + itemOffset)

                // Consuming the change keeps other pointer handlers, such as a scrolling parent,
                // from also acting on it.
                if (pointerInputChange.positionChange() != Offset.Zero) pointerInputChange.consume()
            }
        }
    }.offset { IntOffset(0, offsetY.value.roundToInt()) }
}

fun Modifier.indicateAsDragged(isDragged: Boolean) = when (isDragged) {
    // zIndex 1 draws the dragged row above its siblings so the shadow and overlap stay visible.
    true -> this then Modifier.zIndex(1f).shadow(8.dp)
    else -> this
}

// Number of neighbouring items the dragged item has passed; keeps the previous count while within the slide threshold.
private fun calculateNumberOfSlidItems(
    offsetY: Float,
    itemHeight: Int,
    offsetToSlide: Int,
    previousNumberOfItems: Int
): Int {
    // Example with itemHeight 100 and offsetToSlide 50: offsetY 160 gives current 1 and forward 2,
    // so the result is 2.
    val currentItemIndex = (offsetY / itemHeight).toInt()
    val forwardNeighbourIndex = ((offsetY + offsetToSlide) / itemHeight).toInt()
    val backwardNeighbourIndex = ((offsetY - offsetToSlide - 1) / itemHeight).toInt()

    return when {
        (offsetY - offsetToSlide - 1) < 0 -> 0
        forwardNeighbourIndex > currentItemIndex -> forwardNeighbourIndex
        // offsetY 130 gives forward 1, backward 0 and current 1, so the result is 1.
        backwardNeighbourIndex < currentItemIndex -> currentItemIndex
        else -> previousNumberOfItems
    }
}
