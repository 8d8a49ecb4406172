/*
 * Runs one payment at a time through AlixPay.Pay on a background thread and posts the result
 * string to the caller's Handler.
 */
package com.qualatec.piaolala.ability.alipay;

import android.app.Activity;
import android.os.Handler;

import com.alipay.android.app.AlixPay;

/**
 * 把订单交给安全支付插件，在后台等待结果，再以消息（what，obj 为结果字符串）交给 callback
 */
public class MobileSecurePayer {

	/**
	 * Static, so the one-at-a-time rule spans all instances; it is read and written only under the
	 * class lock.
	 */
	private static boolean isPaying = false;

	/**
	 * @return 已有支付在进行时返回 false
	 */
	public boolean pay(final String orderInfo, final Handler callback, final int what, Activity activity) {
		synchronized (MobileSecurePayer.class) {
			if (isPaying) {
				return false;
			}
			isPaying = true;
		}
		new Thread() {
			public void run() {
				String result = AlixPay.Pay(orderInfo);
				synchronized (MobileSecurePayer.class) {
					// Cleared before the message is sent, so the handler that receives the result
					// can start another payment.
					isPaying = false;
				}
				callback.sendMessage(callback.obtainMessage(what, result));
			}
		}.start();
		return true;
	}
}
