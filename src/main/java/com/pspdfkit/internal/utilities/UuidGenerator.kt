package com.pspdfkit.internal.utilities

import java.util.UUID

internal class UuidGenerator : ValueProvider {
    override fun getValue(): String {
        return UUID.randomUUID().toString()
    }
}
