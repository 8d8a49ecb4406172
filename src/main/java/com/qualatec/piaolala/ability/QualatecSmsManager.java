package com.qualatec.piaolala.ability;

import android.content.Context;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * 发送短信
 */
public class QualatecSmsManager {

	private Context context;

	public QualatecSmsManager(Context context) {
		this.context = context;
	}

	/**
	 * 发送短信，过长的内容分条发送；发送出错时返回 false
	 */
	public boolean sendTextMessage(String destinationAddress, String scAddress, String text) {
		try {
			SmsManager smsManager = context.getSystemService(SmsManager.class);
			ArrayList<String> parts = smsManager.divideMessage(text);
			smsManager.sendMultipartTextMessage(destinationAddress, scAddress, parts, null, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
