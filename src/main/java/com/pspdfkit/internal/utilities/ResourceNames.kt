/*
 * Maps resource ids to entry names, returned as one bracketed list string.
 */
package com.pspdfkit.internal.utilities

import android.content.Context

fun getResourceEntryNames(resources: List<Int>, context: Context) =
    resources.map { context.resources.getResourceEntryName(it) }.toString()
