/*
 * Supplies a fresh random UUID string each time value is read.
 */
package com.pspdfkit.internal.utilities

import java.util.UUID

internal class UuidGenerator : ValueProvider {
    override val value: String
        get() {
            return UUID.randomUUID().toString()
        }
}
