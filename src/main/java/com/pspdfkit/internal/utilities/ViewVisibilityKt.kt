/*
 * Hidden views use GONE, so they also give up their layout space.
 */
package com.pspdfkit.internal.utilities

import android.view.View

fun View.setVisible(isVisible: Boolean) {
    visibility = if (isVisible) View.VISIBLE else View.GONE
}
