package com.pspdfkit.internal.utilities

/**
 * Holds the shared [ValueProvider] instance.
 */
object ProviderHolder {
    private var instance: ValueProvider? = null

    /**
     * @return the default [ValueProvider] instance.
     */
    @JvmStatic
    @get:Synchronized
    val defaultProvider: ValueProvider
        get() {
            // Created lazily; the synchronized getter keeps concurrent first reads from making two
            // instances.
            if (instance == null) {
                instance = UuidGenerator()
            }
            return instance!!
        }
}
