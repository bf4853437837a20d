/*
 * Numbers the share targets a caller passes in the shareChannel query parameter.
 */
package com.quatanor.tsz.openapi

class ShareChannel private constructor() {
    companion object {
        const val WX_TIMELINE = 1
        const val WX_SESSION = 2
        const val QQ = 3
        const val QQ_ZONE = 4
        const val WEIBO = 5
    }
}
