/*
 * Holds a store's certification details parsed from JSON. The string fields and the picUrl list
 * are initialized before the constructor body runs. Each optX call passes the current field as its
 * fallback, so an absent key keeps "" for text and 0 for numbers rather than null. A null object
 * leaves these initial values untouched, so right after construction no string field and not the
 * list is null.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 店铺资质信息 model
 */
public class StoreAuthInfoModel implements Serializable {
    public int auditState;
    public String phone = "";
    public String storeName = "";
    public String updateTime = "";
    public String businessTime = "";
    public String coord_bd = "";
    public int type;
    public String companyName = "";
    public String coord_gps = "";
    public long city;
    public int id;
    public long area;
    public int certificationId;
    public String address = "";
    public long province;
    public long storeType;
    public String storeTypeName = "";
    public List<String> picUrl = new ArrayList<>();
    public String storeLink = ""; // 落地页
    public String webPlatform = ""; // WEB云平台
    public String provinceName = "";
    public String cityName = "";
    public String areaName = "";

    public StoreAuthInfoModel(JSONObject json) {
        if (json != null) {
            auditState = json.optInt("auditState", auditState);
            phone = json.optString("phone", phone);
            storeName = json.optString("storeName", storeName);
            updateTime = json.optString("updateTime", updateTime);
            businessTime = json.optString("businessTime", businessTime);
            coord_bd = json.optString("coord_bd", coord_bd);
            type = json.optInt("type", type);
            companyName = json.optString("companyName", companyName);
            coord_gps = json.optString("coord_gps", coord_gps);
            // city, area, province and storeType are longs read with optLong; a missing or
            // non-numeric value falls back to the initial 0.
            city = json.optLong("city", city);
            id = json.optInt("id", id);
            area = json.optLong("area", area);
            certificationId = json.optInt("certificationId", certificationId);
            address = json.optString("address", address);
            province = json.optLong("province", province);
            storeType = json.optLong("storeType", storeType);
            storeTypeName = json.optString("storeTypeName", storeTypeName);
            storeLink = json.optString("storeLink", storeLink);
            webPlatform = json.optString("webPlatform", webPlatform);
            provinceName = json.optString("provinceName", provinceName);
            cityName = json.optString("cityName", cityName);
            areaName = json.optString("areaName", areaName);

            // optJSONArray returns null when "picUrl" is missing or is not an array, which leaves
            // the list empty. Otherwise each element is appended in order: ["a.jpg","b.jpg"] gives
            // a list of size 2 with "a.jpg" first. optString(i) turns non-string elements into
            // text.
            JSONArray array = json.optJSONArray("picUrl");
            if (array != null) {
                for (int i = 0;i < array.length(); i++) {
                    picUrl.add(array.optString(i));
                }
            }
        }
    }

}
