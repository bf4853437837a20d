/*
 * Holds a user's wallet summary, read from JSON into private fields that only toString exposes
 * here. Unlike most models in this package it is not Serializable. Every field starts with a
 * non-null default, so the no-argument constructor gives zeros and empty strings rather than
 * nulls.
 */
package com.quatanor.tsz.model;

import org.json.JSONObject;

public class PersonWalletModel {
    private double commissionCount = 0d ;/*可提现佣金*/
    private double commissionWithdraw = 0d ;/*可提现佣金*/
    private String feeRate = "";/*手续费率*/
    private double friendPacket = 0d ;/*可领取好友红包*/
    private String gameAmount = "";/*游戏币*/
    private String headPic = "";/*MyIcon*/
    private int messageCount = 0;/*私信条数*/
    private String nickName = "";/*我的昵称*/
    private double purse = 0d ;/*可提现钱包*/
    private int refundAmount = 0;/*冻结金额*/
    private int studentPacket = 0;/*新同学红包*/
    private int swingCard = 0;/*可提现刷卡*/
    private String tszCardAmount = "";/*太时卡金额*/


    public PersonWalletModel() {
    }

    /**
     * json must be non-null, since there is no check. Each read passes the same fallback as the
     * field's initializer, so a missing key gives the same value as an empty model. For example,
     * {} yields purse 0.0 and feeRate "".
     */
    public PersonWalletModel(JSONObject json) {
        commissionCount = json.optDouble("commissionCount", 0d) ;
        commissionWithdraw = json.optDouble("commissionWithdraw", 0d) ;
        feeRate = json.optString("feeRate", "");
        friendPacket = json.optDouble("friendPacket", 0d) ;
        // gameAmount, feeRate and tszCardAmount are strings, so a value sent as the number 12.5 is
        // kept as the text "12.5".
        gameAmount = json.optString("gameAmount", "");
        headPic = json.optString("headPic", "");
        messageCount = json.optInt("messageCount", 0);
        nickName = json.optString("nickName", "");
        purse = json.optDouble("purse", 0d) ;
        // refundAmount, studentPacket and swingCard are ints, so optInt cuts a decimal such as 3.9
        // down to 3.
        refundAmount = json.optInt("refundAmount", 0);
        studentPacket = json.optInt("studentPacket", 0);
        swingCard = json.optInt("swingCard", 0);
        tszCardAmount = json.optString("tszCardAmount", "");
    }

    @Override
    public String toString() {
        return "PersonWalletModel{" +
                "commissionCount=" + commissionCount +
                ", commissionWithdraw=" + commissionWithdraw +
                ", feeRate='" + feeRate + '\'' +
                ", friendPacket=" + friendPacket +
                ", gameAmount='" + gameAmount + '\'' +
                ", headPic='" + headPic + '\'' +
                ", messageCount=" + messageCount +
                ", nickName='" + nickName + '\'' +
                ", purse=" + purse +
                ", refundAmount=" + refundAmount +
                ", studentPacket=" + studentPacket +
                ", swingCard=" + swingCard +
                ", tszCardAmount='" + tszCardAmount + '\'' +
                '}';
    }
}
