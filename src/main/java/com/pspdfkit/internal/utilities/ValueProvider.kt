package com.pspdfkit.internal.utilities

/**
 * Provides a [String] value.
 */
interface ValueProvider {
    /**
     * The shared instance comes from ProviderHolder.defaultProvider.
     */
    val value: String
}
