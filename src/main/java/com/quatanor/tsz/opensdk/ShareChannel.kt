/*
 * Channel numbers accepted by TszOpenSDK.share, which drops values outside 1 to 5.
 */
package com.quatanor.tsz.opensdk

object ShareChannel {
    const val WX_TIMELINE = 1
    const val WX_SESSION = 2
    const val QQ = 3
    const val QQ_ZONE = 4
    const val WEIBO = 5
}
