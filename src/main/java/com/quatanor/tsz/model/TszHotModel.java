/*
 * Describes one popular product listing with its shop, pricing, praise-red settings, counts and
 * pictures. It is built either empty or from a JSON object. Each optX call passes the current
 * field value as its fallback, so an absent key keeps "" for text, 0 for numbers and "1970.01.01"
 * for createTime. The productPics list is created inside the constructors, not at its declaration.
 * toString prints every field except industryName.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「推自赚」热门品 Model
 */
public class TszHotModel implements Serializable {
    public int groupId;
    public String industry = "";
    public int isFree;
    public int isPraiseRed;
    public double postageAmount;
    public int praiseNum;
    public double praiseRedAmount;
    public int praiseRedType;
    public String productName = "";
    public long userId;
    public int status;
    public int id;
    public String productContent = "";
    public String cityName = "";
    public double productAmount;
    /**
     * A record that has no createTime key shows this placeholder date instead of an empty string.
     */
    public String createTime = "1970.01.01";
    public int saleNum;
    public int browseNum;
    public String videoUrl = "";
    /**
     * This field has no initializer, so only the constructors create the list. The JSON
     * constructor creates it only for a non-null argument, so new TszHotModel((JSONObject) null)
     * leaves productPics null.
     */
    public List<String> productPics;
    /**
     * This field has no initializer either, so reading "productPic" with the field as fallback
     * yields null, not "", when the key is absent.
     */
    public String productPic;
    public String logoUrl = ""; // 商铺logo
    public String groupName = ""; // 商铺名称
    public String industryName = "";

    public TszHotModel() {
        productPics = new ArrayList<>();
    }

    public TszHotModel(JSONObject json) {
        if (json != null) {
            groupId = json.optInt("groupId", groupId);
            industry = json.optString("industry", industry);
            isFree = json.optInt("isFree", isFree);
            isPraiseRed = json.optInt("isPraiseRed", isPraiseRed);
            postageAmount = json.optDouble("postageAmount", postageAmount);
            praiseNum = json.optInt("praiseNum", praiseNum);
            praiseRedAmount = json.optDouble("praiseRedAmount", praiseRedAmount);
            praiseRedType = json.optInt("praiseRedType", praiseRedType);
            productName = json.optString("productName", productName);
            userId = json.optLong("userId", userId);
            status = json.optInt("status", status);
            id = json.optInt("id", id);
            productContent = json.optString("productContent", productContent);
            cityName = json.optString("cityName", cityName);
            productAmount = json.optDouble("productAmount", productAmount);
            createTime = json.optString("createTime", createTime);
            saleNum = json.optInt("saleNum", saleNum);
            browseNum = json.optInt("browseNum", browseNum);
            videoUrl = json.optString("videoUrl", videoUrl);
            // Each instance gets a fresh list. Elements of any "productPics" array are appended in
            // order, and a missing or non-array key leaves the list empty.
            productPics = new ArrayList<>();
            JSONArray array = json.optJSONArray("productPics");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    productPics.add(array.optString(i));
                }
            }
            productPic = json.optString("productPic", productPic);
            logoUrl = json.optString("logoUrl", logoUrl);
            groupName = json.optString("groupName", groupName);
            // The fallback here is the literal "" rather than the field; the effect is the same,
            // because industryName starts as "".
            industryName = json.optString("industryName", "");
        }
    }

    @Override
    public String toString() {
        return "TszHotModel{" +
                "groupId=" + groupId +
                ", industry='" + industry + '\'' +
                ", isFree=" + isFree +
                ", isPraiseRed=" + isPraiseRed +
                ", postageAmount=" + postageAmount +
                ", praiseNum=" + praiseNum +
                ", praiseRedAmount=" + praiseRedAmount +
                ", praiseRedType=" + praiseRedType +
                ", productName='" + productName + '\'' +
                ", userId=" + userId +
                ", status=" + status +
                ", id=" + id +
                ", productContent='" + productContent + '\'' +
                ", cityName='" + cityName + '\'' +
                ", productAmount=" + productAmount +
                ", createTime='" + createTime + '\'' +
                ", saleNum=" + saleNum +
                ", browseNum=" + browseNum +
                ", videoUrl='" + videoUrl + '\'' +
                ", productPics=" + productPics +
                ", productPic='" + productPic + '\'' +
                ",logoUrl='" + logoUrl + '\'' +
                ",groupName='" + groupName + '\'' +
                '}';
    }

}
