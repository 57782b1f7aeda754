/*
 * Maps each Instant error code to whether the failure is recoverable, and only REQUEST_FAILED is
 * treated as unrecoverable.
 */
package com.pspdfkit.internal.instant.utilities

import com.pspdfkit.instant.exceptions.InstantErrorCode

/**
 * A utility class which can be used to provide additional logic related to [InstantErrorCode].
 */
internal object ErrorCodeUtils {

    /**
     * Evaluates whether errors with the given error code are recoverable or not.
     */
    @JvmStatic
    fun isErrorCodeRecoverable(errorCode: InstantErrorCode): Boolean {
        // The when is an expression over the enum with no else branch, so adding a new
        // InstantErrorCode constant stops compilation until it is placed in one of these branches.
        return when (errorCode) {
            // This is the only code that yields false, so callers treat every other code as
            // recoverable.
            InstantErrorCode.REQUEST_FAILED -> false
            InstantErrorCode.ALREADY_AUTHENTICATING, InstantErrorCode.AUTHENTICATION_FAILED -> true
            InstantErrorCode.ALREADY_SYNCING, InstantErrorCode.INVALID_REQUEST -> true
            InstantErrorCode.INVALID_CUSTOM_DATA, InstantErrorCode.INVALID_JSON_STRUCTURE -> true
            InstantErrorCode.INVALID_JWT, InstantErrorCode.INVALID_SERVER_DATA -> true
            InstantErrorCode.OLD_CLIENT, InstantErrorCode.OLD_SERVER -> true
            InstantErrorCode.PAYLOAD_SIZE_LIMIT_EXCEEDED, InstantErrorCode.SERVER_UUID_PENDING -> true
            InstantErrorCode.UNKNOWN, InstantErrorCode.UNMANAGED_ANNOTATION -> true
            InstantErrorCode.USER_CANCELLED, InstantErrorCode.USER_MISMATCH -> true
            InstantErrorCode.WRITE_FAILED, InstantErrorCode.READ_FAILED, InstantErrorCode.DATABASE_ERROR -> true
            InstantErrorCode.ATTACHMENT_ALREADY_TRANSFERRED, InstantErrorCode.ATTACHMENT_NOT_LOADED -> true
            InstantErrorCode.ATTACHMENT_TRANSFER_IN_PROGRESS, InstantErrorCode.NO_SUCH_ATTACHMENT -> true
            InstantErrorCode.NO_SUCH_ATTACHMENT_TRANSFER -> true
        }
    }
}
