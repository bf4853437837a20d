/*
 * Opens the model's video URL in BrowserActivity under the extra "link". The URL is read when
 * tapped, so it follows the activity's current model.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.content.Intent
import android.view.View

import com.quatanor.tsz.application.BrowserActivity

class VideoPlayClickListener(private val adapter: PreviewPagerAdapter) : View.OnClickListener {

    override fun onClick(v: View) {
        adapter.activity.startActivity(Intent(adapter.activity, BrowserActivity::class.java).putExtra("link", adapter.activity.model!!.videoUrl))
    }
}
