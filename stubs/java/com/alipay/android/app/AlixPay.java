/*
 * Stand-in for the Alipay secure-payment plug-in (a billing service, not rebuilt). It answers
 * every order as not paid (resultStatus 6001, cancelled); only a test's own call to setAnswer
 * gives another answer.
 */
package com.alipay.android.app;

public class AlixPay {
	static final String UNPAID = "resultStatus={6001};memo={操作已经取消。};result={}";
	private static String answer = UNPAID;

	public static String Pay(String orderInfo) {
		return answer;
	}

	/** For tests only: the raw result the plug-in returns; null gives the unpaid answer again. */
	public static void setAnswer(String result) {
		answer = result == null ? UNPAID : result;
	}
}
