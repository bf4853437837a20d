/*
 * Holds one hot-goods entry parsed from a server JSON object. The no-argument constructor leaves
 * every field at its Java default, and the JSONObject constructor copies each key into the field
 * of the same name. The class is Serializable, so instances can be placed in Intent extras, and
 * toString prints every field with the strings quoted.
 */
package com.quatanor.tsz.my.shoppingorder;

import java.io.Serializable;

import org.json.JSONObject;

public class TszHotGoodsModel implements Serializable{

    public int browseNum;//浏览量
    public String city;//商家所在城市编码
    public String cityName;//商家所在城市名称
    public String createTime;//创建时间
    public int groupId;//红包群ID
    public int id;
    public int isFree;//是否包邮
    public double postageAmount;//邮费
    public int praiseNum;//点赞量
    public double productAmount;//商品价格
    public String productContent;//商品描述
    public String productPic;//商品图片
    public int saleNum;//销售量
    public long userId;//商家的用户ID
    public String videoUrl;//商品视频

    public TszHotGoodsModel(){

    }

    /**
     * A null object leaves the numbers at 0 and the strings null. When an object is given, a
     * missing key gives 0 for the ints and the long, an empty string for the strings, and NaN for
     * the two amounts read with optDouble.
     */
    public TszHotGoodsModel(JSONObject jsonObject){
        if (jsonObject != null){
            browseNum = jsonObject.optInt("browseNum");
            city = jsonObject.optString("city");
            cityName = jsonObject.optString("cityName");
            createTime = jsonObject.optString("createTime");
            groupId = jsonObject.optInt("groupId");
            id = jsonObject.optInt("id");
            isFree = jsonObject.optInt("isFree");
            postageAmount = jsonObject.optDouble("postageAmount");
            praiseNum = jsonObject.optInt("praiseNum");
            productAmount = jsonObject.optDouble("productAmount");
            productContent = jsonObject.optString("productContent");
            productPic = jsonObject.optString("productPic");
            saleNum = jsonObject.optInt("saleNum");
            userId = jsonObject.optLong("userId");
            videoUrl = jsonObject.optString("videoUrl");
        }
    }

    @Override
    public String toString() {
        return "TszHotGoodsModel{" +
                "browseNum=" + browseNum +
                ", city='" + city + '\'' +
                ", cityName='" + cityName + '\'' +
                ", createTime='" + createTime + '\'' +
                ", groupId=" + groupId +
                ", id=" + id +
                ", isFree=" + isFree +
                ", postageAmount=" + postageAmount +
                ", praiseNum=" + praiseNum +
                ", productAmount=" + productAmount +
                ", productContent='" + productContent + '\'' +
                ", productPic='" + productPic + '\'' +
                ", saleNum=" + saleNum +
                ", userId=" + userId +
                ", videoUrl='" + videoUrl + '\'' +
                '}';
    }
}
