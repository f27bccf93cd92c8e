/*
 * Mutable holder for the payment fields that DorrevikPayment copies into a Bundle and a query
 * string.
 */
package com.dorrevik.to;

public class DorrevikPaymentTO {

	public String mid; // 开发者ID
	public String gid; // 游戏ID
	public String sid; // 区服ID
	public String uif; // 用户ID
	public String utp; // 用户登录类型
	public String eif; // 开发者支付参数
	public String bakurl; // 回调地址
	public String timestamp; // 时间戳，格式为yyyyMMddHHmmss
	
}
