/*
 * Loads a named native library through ReLinker, passing a fixed version string along with it.
 */
package com.pspdfkit.internal.core

import android.content.Context
import com.getkeepsafe.relinker.ReLinker

object NativeLibraryLoader {
    fun loadLibrary(
        context: Context?,
        libraryName: String,
    ) {
        ReLinker.loadLibrary(context, libraryName, "2024.9.1")
    }
}
