/*
 * Turns a tapped push notification into an activity launch, based on the notificationType field of
 * the notification's custom JSON content. Code 9 opens the red packet sending screen, and the chat
 * and group red packet codes open their screens, with extras copied from the JSON. A single shared
 * instance keeps the Context it was first created with and uses it to start each activity. If the
 * JSON cannot be parsed, or the type matches no case, nothing happens.
 */
package com.quatanor.tsz.main;

import android.content.Context;
import android.content.Intent;

import com.quatanor.tsz.constant.PushConstant;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepTwoActivity;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.tencent.android.tpush.XGPushClickedResult;

import org.json.JSONObject;

public class HandleXGEvent {
	private static HandleXGEvent instance;
	private Context context;

	private HandleXGEvent(Context context) {
		this.context = context;
	}

	/**
	 * Only the first call's context is stored; later calls return that instance whatever context
	 * they pass.
	 */
	public static HandleXGEvent getInstance(Context context) {
		if (instance == null)
			instance = new HandleXGEvent(context);

		return instance;
	}

	/**
	 * 手动处理信鸽推送的逻辑
	 */
	public void handle(XGPushClickedResult result) {
		JSONObject customeObj = null;
		// A null or malformed custom payload is caught here, leaving customeObj null so handle
		// does nothing.
		try {
			String customJson = result.getCustomContent();
			customeObj = new JSONObject(customJson);
		} catch (Exception e) {
			//不用做任何处理
		}
		
		// 自定义json
		if(customeObj != null) {
			// 通知类型   自定义类型
			int notificationType = customeObj.optInt("notificationType");
			switch(notificationType) {
			case 9://广告消息
				Intent intent1 = new Intent(context, SendRedPacketStepTwoActivity.class);
				context.startActivity(intent1);
				break;
			case PushConstant.CHAT_TYPE_NEWMESSAGE://私聊消息
				Intent intent = new Intent(context, ChatActivity.class);
				intent.putExtra("persionalId", customeObj.optLong("userId"));
				// The other opt calls default to 0, 0L or an empty string when a field is absent.
				intent.putExtra("isGroup", customeObj.optInt("isGroup",0));
				intent.putExtra("groupId", customeObj.optInt("groupId"));
				intent.putExtra("personalName", customeObj.optString("nickname"));
				intent.putExtra("userThumb", customeObj.optString("headPic"));
				intent.putExtra("isWaiter", customeObj.optInt("isWaiter"));
				context.startActivity(intent);
				break;
			case PushConstant.NOTIFICATION_TYPE_NEW_RED_PACKET: //群组红包消息
				Intent intent2 = new Intent(context, ReceiveRedChatActivity.class);
				// The whole JSON object goes to the model's constructor, which builds the extra
				// passed to the activity.
				intent2.putExtra("redPacketGroupModel", new RedPacketGroupModel(customeObj));
				context.startActivity(intent2);
				break;
			}
		}
		
	}
	
}
