/*
 * Holds a bank card's id and bank name. It is built either empty with the no-arg constructor or
 * from JSON, where a missing id gives 0 and a missing name gives "".
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class SelectBankCardModel implements Serializable{
    public int id;
    public String bankName;

    public SelectBankCardModel() {
    }

    public SelectBankCardModel(JSONObject json) {
        if (json != null) {
            id = json.optInt("id", 0);
            bankName = json.optString("bankName");
        }
    }


    @Override
    public String toString() {
        return "SelectBankCardModel{" +
                "id='" + id + '\'' +
                ", bankName='" + bankName + '\'' +
                '}';
    }
}
