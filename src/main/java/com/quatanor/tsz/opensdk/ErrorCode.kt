/*
 * Result codes, and the intent extra key that carries them, shared by the open SDK and its target
 * activities.
 */
package com.quatanor.tsz.opensdk

object ErrorCode {
    const val ERROR_OK = 0
    const val ERROR_USER_CANCEL = -1
    const val ERROR_FAILED = -2
    const val ERROR_RESULT_TIME_OUT = -3
    const val ERROR_COMPLICATING = -4
    const val RESULT_ERROR_CODE = "errorCode"
}
