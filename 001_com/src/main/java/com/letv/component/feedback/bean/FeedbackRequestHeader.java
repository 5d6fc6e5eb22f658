/*
 * Produces the three signing values for a feedback request. initParam() must run before the
 * getters, which return null until then, and each call replaces all three values.
 */
package com.letv.component.feedback.bean;

import com.letv.core.MD5Util;

import java.util.Random;

/**
 * 反馈接口的请求头：ts(毫秒时间戳)、random(随机数)、sign = md5(ts + random)
 */
public class FeedbackRequestHeader {
	private String ts;
	private String random;
	private String sign;

	/**
	 * Example: ts "1000" and random "42" sign the text "100042". random lies in 0 to
	 * Integer.MAX_VALUE - 1, and a hashing failure leaves sign as an empty string.
	 */
	public void initParam() {
		ts = String.valueOf(System.currentTimeMillis());
		random = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
		try {
			sign = MD5Util.MD5((ts + random).getBytes("UTF-8"));
		} catch (Exception e) {
			sign = "";
		}
	}

	public String getTs() {
		return ts;
	}

	public String getRandom() {
		return random;
	}

	public String getSign() {
		return sign;
	}
}
