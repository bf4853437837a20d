/*
 * Pairs an official label's id with its name, read from JSON, where absent keys give 0 and "". A
 * null object leaves id 0 and labelName null.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 官方标签 model
 */
public class UserLabelModel implements Serializable {
    public long id;
    public String labelName;

    public UserLabelModel(JSONObject json) {
        if (json != null) {
            id = json.optLong("id");
            labelName = json.optString("labelName");
        }
    }

    @Override
    public String toString() {
        return "UserLabelModel{" +
                "id=" + id +
                ", labelName='" + labelName + '\'' +
                '}';
    }
}
