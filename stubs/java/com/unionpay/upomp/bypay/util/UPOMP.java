/*
 * Stand-in for UnionPay's UPOMP plug-in (a billing service, not rebuilt). After init() the
 * plug-in's result is unpaid; only a test's own call to setPayResult gives another answer.
 */
package com.unionpay.upomp.bypay.util;

public class UPOMP {
	static final String UNPAID = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<upomp><respCode>9999</respCode><respDesc>unpaid</respDesc></upomp>";
	private static String payResult;

	public static void init() {
		payResult = UNPAID;
	}

	public static String getPayResult() {
		return payResult;
	}

	/** For tests only: the result XML the plug-in reports. */
	public static void setPayResult(String resultXml) {
		payResult = resultXml;
	}
}
