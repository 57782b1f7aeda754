package com.pspdfkit.internal.utilities

/** Converts the given `Collection<E>` to an `ArrayList<E>`. */
internal fun <E> Collection<E>.toArrayList(): ArrayList<E> = ArrayList(this)
