/*
 * Holds the integer result codes returned to callers and the extra key carrying them.
 */
package com.quatanor.tsz.openapi

class ErrorCode private constructor() {
    companion object {
        const val ERROR_OK = 0
        const val ERROR_FAILED = -2
        const val ERROR_USER_CANCEL = -1
        const val ERROR_RESULT_TIME_OUT = -3

        const val RESULT_ERROR_CODE = "errorCode"
    }
}
