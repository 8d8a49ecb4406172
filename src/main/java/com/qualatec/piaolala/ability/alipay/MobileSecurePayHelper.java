/*
 * Reports the secure-payment plugin as present without checking anything; the constructor ignores
 * its context.
 */
package com.qualatec.piaolala.ability.alipay;

import android.content.Context;

/**
 * 安全支付插件检测；插件随应用一起提供，总是可用
 */
public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Context context) {
	}

	public boolean detectMobile_sp() {
		return true;
	}
}
