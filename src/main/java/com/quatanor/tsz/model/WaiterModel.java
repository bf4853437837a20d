/*
 * Parses a waiter record from JSON and accepts two key sets. The primary keys are userId, remarks
 * and headPic. The keys waiterId, waiterName and waiterPic are used only when the primary value is
 * 0 or empty. Unlike the other models, this class does not implement Serializable.
 */
package com.quatanor.tsz.model;

import org.json.JSONObject;

/**
 * 服务员Model
 */
public class WaiterModel {

    public long groupId = 0;
    public long userId = 0;
    public String remarks = "";
    public String headPic = "";
    public int type; // 服务员类型 0：默认 1：商户端 2：用户端
    public int isWaiter; // 是否是服务员 0：普通用户


    public WaiterModel(JSONObject json) {
        if (json != null) {
            groupId = json.optLong("groupId", groupId);
            userId = json.optLong("userId", userId);
            // A userId of 0, whether the key is missing or sent as 0, triggers the fallback.
            // "waiterId" is used if present, else groupId: {"groupId":5,"waiterId":9} gives 9, and
            // {"groupId":5} gives 5.
            if (userId == 0) {
                userId = json.optLong("waiterId", groupId);
            }
            remarks = json.optString("remarks", remarks);
            // An empty or absent "remarks" falls back to "waiterName" and stays "" if that key is
            // also absent. headPic below follows the same rule with "waiterPic".
            if (remarks.equals("")) {
                remarks = json.optString("waiterName", remarks);
            }
            headPic = json.optString("headPic", headPic);
            if (headPic.equals("")) {
                headPic = json.optString("waiterPic", headPic);
            }
            type = json.optInt("type", type);
            isWaiter = json.optInt("isWaiter", isWaiter);

        }
    }

    public WaiterModel() {
    }

    @Override
    public String toString() {
        return "WaiterModel{" +
                "groupId=" + groupId +
                ", userId=" + userId +
                ", remarks='" + remarks + '\'' +
                ", headPic='" + headPic + '\'' +
                ", type=" + type +
                ", isWaiter=" + isWaiter +
                '}';
    }
}
