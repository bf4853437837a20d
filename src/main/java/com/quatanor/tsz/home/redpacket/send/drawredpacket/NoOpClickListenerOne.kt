/*
 * Click listener with an empty body, so handled taps do nothing.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.view.View

object NoOpClickListenerOne : View.OnClickListener {
    override fun onClick(v: View) {

    }
}
