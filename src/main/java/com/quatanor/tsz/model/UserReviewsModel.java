/*
 * Holds one review record from a JSON object: the reviewer, the product, a red-packet amount and
 * any pictures. String fields start as "" or "1970-01-01", and each read falls back to the current
 * value, so absent keys keep those placeholders. A null object leaves all of them untouched and
 * picList empty.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 他的点评记录 model
 */
public class UserReviewsModel implements Serializable{
    public String createTime = "1970-01-01";
    public String headPic = "";
    public int id;
    public String nickName = "";
    public String orderTime = "1970-01-01";
    public List<String> picList = new ArrayList<>();
    public int productId;
    public String productName = "";
    public double redAmount;
    public String reviewSub = "";
    public int status;

    public UserReviewsModel(JSONObject json) {
        if (json != null) {
            createTime = json.optString("createTime", createTime);
            headPic = json.optString("headPic", headPic);
            id = json.optInt("id", id);
            nickName = json.optString("nickName", nickName);
            orderTime = json.optString("orderTime", orderTime);
            // picList is created at its declaration, so the elements of a "picList" array are
            // appended in order to that empty list. A missing or non-array value leaves it empty.
            JSONArray array = json.optJSONArray("picList");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    picList.add(array.optString(i));
                }
            }
            productId = json.optInt("productId", productId);
            productName = json.optString("productName", productName);
            redAmount = json.optDouble("redAmount", redAmount);
            reviewSub = json.optString("reviewSub", reviewSub);
            // status falls back to the literal 0, which matches its default because the field has
            // no initializer.
            status = json.optInt("status", 0);
        }
    }

    @Override
    public String toString() {
        return "UserReviewsModel{" +
                "createTime='" + createTime + '\'' +
                ", headPic='" + headPic + '\'' +
                ", id=" + id +
                ", nickName='" + nickName + '\'' +
                ", orderTime='" + orderTime + '\'' +
                ", picList=" + picList +
                ", productId=" + productId +
                ", productName='" + productName + '\'' +
                ", redAmount=" + redAmount +
                ", reviewSub='" + reviewSub + '\'' +
                ", status=" + status +
                '}';
    }
}
