/*
 * Closes the loading dialog that HelpClickListener opened for general red packet help and, when
 * the server reports success, opens BrowserActivity with the returned data string as its link.
 */
package com.quatanor.tsz.home.redpacket.send.groupredpacket

import android.content.Intent
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.application.BrowserActivity
import com.quatanor.tsz.application.RequestQueue
import org.json.JSONObject

internal class GeneralHelpResponseListener(private val owner: HelpClickListener, private val progress: TszLoadingDialog) : RequestQueue.OnResponseListener {

    override fun onResponse(response: JSONObject, requestCode: Int) {
        progress.dismiss()
        if (response.optBoolean("success")) {
            owner.activity.startActivity(Intent(owner.activity, BrowserActivity::class.java)
                    .putExtra("link", response.optString("data", "")))
        }
    }
}
