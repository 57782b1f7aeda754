package io.nutrient.presentation.settings

import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

internal class ScrollMiscSection(private val state: LazyListState) {
    /**
     * Animates a scroll of 600 pixels, starting after a 200 ms delay.
     */
    suspend operator fun invoke() {
        // The scroll lasts 500 ms after the 200 ms delay, so this suspends about 700 ms.
        state.animateScrollBy(600f, tween(500, 200))
    }
}
