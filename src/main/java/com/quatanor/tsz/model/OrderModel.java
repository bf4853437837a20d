/*
 * One order with buyer, product, amounts and state, read from JSON. The string fields start with
 * non-null defaults, and most reads use the field's current value as their fallback. An order
 * built from a partial or null JSON object therefore still has non-null text, with the date
 * starting as "1970-01-01".
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class OrderModel implements Serializable{
	public String createTime = "1970-01-01";/*时间*/
	public String headPic = "";/*头像*/
	public String nickName = "";/*昵称*/
	public String orderId = "";/*订单号*/
	public int orderNum;/*购买数量*/
	public int orderState;/*状态 1.待付款2.待发货3.待收货4.待评价5.已完成6.已关闭 7.待领取*/

	public double postageAmount;/*邮费*/
	public double productAmount;/*单价*/
	public String productContent = "";/*商品内容*/
	public String productPic = "";/*商品图片列表*/
	public double sumAmount;/*总金额*/
	public long userId;/* 用户编号*/
	public String remarks = "";//备注
	public int isReview;// 是否已经评价
	public double redAmount;//已抢红包金额
	public int groupId;//频道ID

	public OrderModel() {
	}

	public OrderModel(JSONObject json) {
		if (json != null) {
			// Each read here passes the field's starting value as its fallback. This works because
			// field initializers run before the constructor body. A missing createTime therefore
			// keeps "1970-01-01", and a missing orderNum keeps 0.
			createTime = json.optString("createTime",createTime);
			headPic = json.optString("headPic",headPic);
			// The JSON key is nickname in lower case, while the field is nickName.
			nickName = json.optString("nickname",nickName);
			orderId = json.optString("orderId",orderId);
			orderNum = json.optInt("orderNum",orderNum);
			orderState = json.optInt("orderState",orderState);
			postageAmount = json.optDouble("postageAmount",postageAmount);
			productAmount = json.optDouble("productAmount",productAmount);
			productContent = json.optString("productContent",productContent);
			productPic = json.optString("productPic",productPic);
			sumAmount = json.optDouble("sumAmount",sumAmount);
			userId = json.optLong("userId",userId);
			remarks = json.optString("remarks",remarks);
			// These last three reads have no fallback. A missing isReview or groupId gives 0, and
			// a missing redAmount gives NaN, which toString prints as NaN.
			isReview  = json.optInt("isReview");
			redAmount =json.optDouble("redAmount");

			groupId = json.optInt("groupId");
		}
	}

	@Override
	public String toString() {
		return "OrderModel{" + "createTime='" + createTime + '\''
				+ ", headPic='" + headPic + '\'' + ", nickName='" + nickName
				+ '\'' + ", orderId='" + orderId + '\'' + ", orderNum="
				+ orderNum + ", orderState=" + orderState + ", postageAmount="
				+ postageAmount + ", productAmount=" + productAmount
				+ ", productContent='" + productContent + '\'' + ", productPic='"
				+ productPic + '\'' + ", sumAmount=" + sumAmount + ", userId="
				+ userId + ", remarks='" + remarks + '\'' + ", isReview="
				+ isReview +", redAmount="+redAmount + ", groupId="+groupId+'}';
	}
}
