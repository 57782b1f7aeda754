/*
 * Screen-timeout sentinels; SettingsViewModel keeps the screen-awake item only for these two
 * values.
 */
package io.nutrient.presentation.settings

const val TIMEOUT_DEFAULT = 0L
const val TIMEOUT_INFINITE = Long.MAX_VALUE
