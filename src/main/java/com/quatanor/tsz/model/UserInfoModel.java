/*
 * Holds a user's profile and account figures parsed from a JSON object, with an empty constructor
 * for building one by hand. Absent string keys become "" and absent integer keys become 0. The
 * three optDouble reads that have no fallback give NaN instead, and isStudent falls back to 99.
 * toString lists every field except isStudent.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class UserInfoModel implements Serializable {

    /**
     * A fixed serialVersionUID means Java serialization does not compute one from the class shape,
     * so compatible field changes do not make earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = -2701939745763720L;
    public String alwaysPlace;
    public int sex;
    public double getRedAmount;
    public double purse;
    public int getRedPacket;
    public String nickname;
    public String avatar;
    public int hasSetSecurityPwd;
    public int recommend;
    public int sendRedAmount;
    public int consume;
    public int isFriend;
    public int sendRedPacket;
    public int isRelation; // 0: 可以创建 1：不可以创建
    public double commissionWithdraw;
    public int brower;
    public int isValid;
    public int collect;
    public String sign;
    public int age;
    public String birthday;
    public int isStudent; // 是否是学生， 0 不识学生，1 是学生
    public UserInfoModel(JSONObject json) {
        if (json != null) {
            alwaysPlace = json.optString("alwaysPlace");
            sex = json.optInt("sex");
            // getRedAmount, purse and commissionWithdraw use optDouble without a fallback, so a
            // missing or non-numeric key stores NaN. Any arithmetic with NaN yields NaN, and any
            // comparison with it is false.
            getRedAmount = json.optDouble("getRedAmount");
            purse = json.optDouble("purse");
            getRedPacket = json.optInt("getRedPacket");
            nickname = json.optString("nickname");
            avatar = json.optString("avatar");
            hasSetSecurityPwd = json.optInt("hasSetSecurityPwd");
            recommend = json.optInt("recommend");
            // sendRedAmount is an int, so optInt truncates a fractional JSON amount: 12.5 becomes
            // 12.
            sendRedAmount = json.optInt("sendRedAmount");
            consume = json.optInt("consume");
            isFriend = json.optInt("isFriend");
            sendRedPacket = json.optInt("sendRedPacket");
            isRelation = json.optInt("isRelation");
            commissionWithdraw = json.optDouble("commissionWithdraw");
            brower = json.optInt("brower");
            isValid = json.optInt("isValid");
            collect = json.optInt("collect");
            // sign and birthday pass "" explicitly, which is the same value optString returns when
            // no fallback is given.
            sign = json.optString("sign", "");
            age = json.optInt("age");
            birthday = json.optString("birthday", "");
            // 99 marks a missing isStudent, keeping that case apart from 0 (not a student) and 1
            // (student) as described on the field.
            isStudent = json.optInt("isStudent", 99);
        }
    }

    public UserInfoModel() {
    }

    @Override
    public String toString() {
        return "UserInfoModel{" +
                "alwaysPlace='" + alwaysPlace + '\'' +
                ", sex=" + sex +
                ", getRedAmount=" + getRedAmount +
                ", purse=" + purse +
                ", getRedPacket=" + getRedPacket +
                ", nickname='" + nickname + '\'' +
                ", avatar='" + avatar + '\'' +
                ", hasSetSecurityPwd=" + hasSetSecurityPwd +
                ", recommend=" + recommend +
                ", sendRedAmount=" + sendRedAmount +
                ", consume=" + consume +
                ", isFriend=" + isFriend +
                ", sendRedPacket=" + sendRedPacket +
                ", isRelation=" + isRelation +
                ", commissionWithdraw=" + commissionWithdraw +
                ", brower=" + brower +
                ", isValid=" + isValid +
                ", collect=" + collect +
                ", sign='" + sign + '\'' +
                ", age=" + age +
                ", birthday='" + birthday + '\'' +
                '}';
    }
}
