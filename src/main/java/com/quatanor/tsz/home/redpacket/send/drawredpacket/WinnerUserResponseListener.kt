/*
 * Applies a page of winner users from the server to the activity's pull-to-refresh list, with
 * activity.startIndex as the paging cursor. When startIndex is 0 the page is a refresh and
 * replaces the list; otherwise its items are appended. A non-empty page moves the cursor to
 * nextStartIndex and switches load-more on or off. An empty page hides the header's winner title
 * and divider.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.view.View

import com.quatanor.tsz.R
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.model.WinnerUserModel

import org.json.JSONArray
import org.json.JSONObject

internal class WinnerUserResponseListener(private val activity: PreviewDrawRedPacketActivity) : RequestQueue.OnResponseListener {

    override fun onResponse(response: JSONObject, requestCode: Int) {
        // On a refresh both indicators stop after one second, while load-more stops at once. This
        // runs before the success check, so the indicators also stop when the response fails.
        if (activity.startIndex == 0) {
            activity.listView!!.postDelayed({
                activity.listView!!.stopRefresh()
                activity.listView!!.stopLoadMore()
            }, 1000)
        } else {
            activity.listView!!.stopLoadMore()
        }

        if (response.optBoolean("success", false)) {
            val jsonObject = response.optJSONObject("data")
            if (jsonObject != null) {
                var jsonArray: JSONArray? = jsonObject.optJSONArray("dataList")
                // A missing dataList counts as empty, which on a first page clears the list and
                // hides the header views.
                if (jsonArray == null) {
                    jsonArray = JSONArray()
                }
                // The list is replaced on a first page and appended on load-more
                // pages.
                if (activity.startIndex == 0) {
                    activity.winnerList.clear()
                }
                if (jsonArray!!.length() > 0) {
                    for (i in 0..jsonArray!!.length() - 1) {
                        activity.winnerList.add(WinnerUserModel(jsonArray!!.optJSONObject(i)))
                    }
                    // For example, nextStartIndex 20 keeps load-more on and the next request
                    // starts at 20. A value of 0 or -1, or a missing key (read as 0), turns
                    // load-more off.
                    activity.startIndex = jsonObject.optInt("nextStartIndex", 0)
                    if (activity.startIndex == 0 || activity.startIndex == -1) {
                        activity.listView!!.setPullLoadEnable(false)
                    } else {
                        activity.listView!!.setPullLoadEnable(true)
                    }
                    activity._adapter!!.notifyDataSetChanged()
                    activity.headView!!.findViewById<View>(R.id.winner_user).visibility = View.VISIBLE
                    activity.headView!!.findViewById<View>(R.id.line).visibility = View.VISIBLE
                } else {
                    activity._adapter!!.notifyDataSetChanged()
                    activity.headView!!.findViewById<View>(R.id.winner_user).visibility = View.GONE
                    activity.headView!!.findViewById<View>(R.id.line).visibility = View.GONE
                }
            }
        }
    }
}
