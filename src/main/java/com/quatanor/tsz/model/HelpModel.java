/*
 * One help article with an id, title, content and operationType, read from JSON or left empty by
 * the no-argument constructor, and printed by toString.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class HelpModel implements Serializable {
    private static final long serialVersionUID = -6049091080076071064L;

    public int id;
    public String content;
    public String title;
    public int operationType;


    public HelpModel(JSONObject json) {
        if (json != null) {
            // A null json leaves content and title null. A present object with missing keys gives
            // empty strings instead, so callers can see both kinds of blank.
            id = json.optInt("id");
            content = json.optString("content");
            title = json.optString("title");
            operationType = json.optInt("operationType");

        }
    }


    public HelpModel() {

    }

    @Override
    public String toString() {
        return "HelpModel [id=" + id + ", content=" + content + ", title="
                + title + ", operationType=" + operationType
                + "]";
    }
}
