/*
 * Integer codes for push notification types, read under the notificationType key.
 */
package com.quatanor.tsz.constant;

public interface PushConstant {
    /**
     * Key whose value is one of the codes below.
     */
    String NOTIFICATION_TYPE = "notificationType";

    int NOTIFICATION_TYPE_FIGHT_RED_PACKET = 8;

    /**
     * 对应红包业务中的“新体验红包通知”
     */
    int NOTIFICATION_TYPE_EXPERIENCE = 9;

    /**
     * 收到新消息
     */
    public static final int CHAT_TYPE_NEWMESSAGE = 10;

    /**
     * 收到新红包
     */
    public static final int NOTIFICATION_TYPE_NEW_RED_PACKET = 11;
}
