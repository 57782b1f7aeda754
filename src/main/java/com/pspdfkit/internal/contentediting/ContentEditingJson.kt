package com.pspdfkit.internal.contentediting

import kotlinx.serialization.json.Json

/**
 * The kotlinx [Json] used internally for content editing JSON inputs and results.
 */
internal object ContentEditingJson {

    /**
     * Inputs and results share this instance. Unknown result keys are skipped instead of failing
     * the decode.
     */
    @PublishedApi
    internal val json: Json = Json {
        // Ignore unknown keys in the results.
        ignoreUnknownKeys = true
    }
}
