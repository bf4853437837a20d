/*
 * Serializable pair of an issue text and its numeric id, set only through the constructor.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

public class SecurityIssuesModel implements Serializable{
    public String content;
    public int id;

    public SecurityIssuesModel(String content, int id) {
        this.content = content;
        this.id = id;
    }
}
