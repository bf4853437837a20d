/*
 * Starts the draw red packet flow for the current group, but only after the server reports the
 * group as certified. A click sends a group info request. If its data flag is true, a second
 * request asks how many templates of type 6 exist. With at least one template, the template picker
 * opens. With none, the send screen opens directly. An uncertified group gets a prompt dialog
 * instead, whose positive button opens the certification screen for this group.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Intent
import android.view.View

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.redpacket.send.drawredpacket.SendDrawRedPacketActivity
import com.quatanor.tsz.home.redpacket.template.GroupRedPacketTemplateActivity
import com.quatanor.tsz.redpacketgroup.my.auth.AuthHomeActivity

import org.json.JSONObject

internal class RedGroupInfoClickListener(val activity:MyRedPacketGroupActivity):View.OnClickListener{
    /**
     * This runs only from the certified branch of onClick. Both requests use request code 0 and
     * their own listener objects.
     */
    private fun getTemplateNum(){
        val param = HashMap<String,String>()
        param["templateType"] = "6"
        activity.addRequest(Url.GET_RED_PACKET_TYPE_LIST,param,0,object :RequestQueue.OnResponseListener{
            override fun onResponse(response: JSONObject, requestCode: Int) {
                // A missing or false "success" does nothing, so the click has no visible result.
                if(response.optBoolean("success",false)){
                    val data = response.optJSONArray("data")
                    // Only the first element of "data" is read. A missing "data" array or empty
                    // element gives 0 templates.
                    val tepmplateNum = data?.optJSONObject(0)?.optInt("templateNum") ?: 0
                    // For example, templateNum 3 opens the template picker. A value of 0, or a
                    // negative one, skips to the plain send screen.
                    if(tepmplateNum>0){
                        // The door value 6 matches the templateType "6" sent in the request. The
                        // group id comes from redPacketGroupModel, which must be non-null.
                        activity.startActivity(Intent(activity, GroupRedPacketTemplateActivity::class.java).putExtra(GroupRedPacketTemplateActivity.PARAM_TEMPLATE_TYPE_ENUM, GroupRedPacketTemplateActivity.TemplateType.TYPE_DRAW_RED_PACKET).putExtra(GroupRedPacketTemplateActivity.PARAM_DOOR_INTEGER,6).putExtra(GroupRedPacketTemplateActivity.PARAM_GROUP_ID_INTEGER,activity.redPacketGroupModel!!.id))

                    }else{
                        activity.startActivity(Intent(activity, SendDrawRedPacketActivity::class.java).putExtra(SendDrawRedPacketActivity.PARAM_GROUP_ID_INTEGER,activity.redPacketGroupModel!!.id))
                    }
                }
            }
        })

    }

    override fun onClick(it: View?) {
        activity.addRequest(Url.GET_RED_GROUP_INFO,null,0,object :RequestQueue.OnResponseListener{
            override fun onResponse(response: JSONObject, requestCode: Int) {
                // With org.json, a missing "data" or one that is not a boolean reads as false, so
                // the group is treated as uncertified.
                if(response.optBoolean("data")){//红包群信息认证
                    getTemplateNum()
                }else{
                    // Unlike the cached delete dialog in ActionBarMenuClickListener, a new dialog
                    // is built every time this branch runs.
                    LollipopDialog.Builder(activity)
                            .setContent(R.string.certification_info)
                            .setDialogListener(object :LollipopDialog.LollipopDialogListener{
                                override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                    // Other buttons are ignored here, so cancelling only closes
                                    // the dialog.
                                    if(buttonId==LollipopDialog.ButtonId.BUTTON_POSITIVE){
                                        activity.startActivity(Intent(activity, AuthHomeActivity::class.java).putExtra("groupId", activity.redPacketGroupModel!!.id))
                                    }
                                }
                            }).build().show()
                }
            }

        })
    }
}
