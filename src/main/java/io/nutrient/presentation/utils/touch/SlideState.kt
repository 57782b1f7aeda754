package io.nutrient.presentation.utils.touch

/**
 * Defines the slide state of a component.
 */
public enum class SlideState {
    /**
     * NONE means neither UP nor DOWN applies.
     */
    NONE,
    UP,
    DOWN,
}
