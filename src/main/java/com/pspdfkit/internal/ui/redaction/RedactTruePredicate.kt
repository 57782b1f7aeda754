/*
 * Tests true for true input and false for false input.
 */
package com.pspdfkit.internal.ui.redaction

import io.reactivex.rxjava3.functions.Predicate

internal object RedactTruePredicate : Predicate<Boolean> {
    override fun test(it: Boolean): Boolean {
        return it
    }
}
