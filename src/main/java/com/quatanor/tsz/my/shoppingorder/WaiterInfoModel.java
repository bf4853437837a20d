/*
 * Serializable holder for one waiter, built from a JSON object. Each optX call gives 0 or an empty
 * string for a missing key; only groupId is left non-final, so it can still be changed after
 * construction.
 */
package com.quatanor.tsz.my.shoppingorder;

import java.io.Serializable;

import org.json.JSONObject;

public class WaiterInfoModel implements Serializable {
    public int groupId;
    public final long waiterId;
    public final String waiterName;
    public final String waiterPic;

    public WaiterInfoModel(JSONObject object) {
        groupId = object.optInt("groupId");
        waiterId = object.optLong("waiterId");
        waiterName = object.optString("waiterName");
        waiterPic = object.optString("waiterPic");
    }

    @Override
    public String toString() {
        return "WaiterInfoModel{" +
                "groupId=" + groupId +
                ", waiterId='" + waiterId + '\'' +
                ", waiterName='" + waiterName + '\'' +
                ", waiterPic='" + waiterPic + '\'' +
                '}';
    }
}
