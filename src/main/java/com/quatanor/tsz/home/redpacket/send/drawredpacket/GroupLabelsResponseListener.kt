/*
 * Handles the server's reply listing a group's labels. On success it fills a SelectLabelDialog
 * with them and wires up its select and cancel listeners. The select listener keeps a reference to
 * this object, so later steps can read the activity and groupId from here.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.model.GroupLabelModel
import com.quatanor.tsz.redpacketgroup.my.SelectLabelDialog

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class GroupLabelsResponseListener(val activity: PreviewDrawRedPacketActivity, val groupId: Int) : RequestQueue.OnResponseListener {

    override  fun onResponse(response: JSONObject, requestCode: Int) {
        if (response.optBoolean("success", false)) {
            val groupLabels = ArrayList<GroupLabelModel>()
            // A missing "data" array gives an empty label list rather than failing.
            val data = response.optJSONArray("data") ?: JSONArray()
            for (i in 0 until data.length())
                groupLabels.add(GroupLabelModel(data.optJSONObject(i)))

            val selectLabelDialog = SelectLabelDialog(activity, groupLabels, LabelSelectedListener(this))
            selectLabelDialog.setOnCancelButtonClickListener(CancelButtonListener(selectLabelDialog))
            selectLabelDialog.show()
        }
        // Runs on success and failure alike; the activity's loadingDialog must be set by now or
        // the non-null assertion throws.
        activity.loadingDialog!!.dismiss()
    }
}
