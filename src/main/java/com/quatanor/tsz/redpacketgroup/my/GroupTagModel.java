/*
 * Holds one group tag parsed from a JSON object. It keeps the group id, tag id, name, member count
 * and member names as public fields.
 */
package com.quatanor.tsz.redpacketgroup.my;

import java.io.Serializable;

import org.json.JSONObject;

public class GroupTagModel implements Serializable {

    public int groupId;
    public int id;
    public String labelName;
    public int userNumber;
    public String userNames;

    /**
     * A null object leaves every field at its default. Keys that are missing read as 0 or the
     * empty string.
     */
    public GroupTagModel(JSONObject obj) {
        if (obj != null) {
            this.groupId = obj.optInt("groupId");
            this.id = obj.optInt("id");
            this.labelName = obj.optString("labelName");
            this.userNumber = obj.optInt("userNumber");
            this.userNames = obj.optString("userNames");
        }

    }

    @Override
    public String toString() {
        // The member names are left out of this text.
        return "GroupTagModel{" +
                "groupId=" + groupId +
                ", id=" + id +
                ", labelName='" + labelName + '\'' +
                ", userNumber=" + userNumber +
                '}';
    }
}
