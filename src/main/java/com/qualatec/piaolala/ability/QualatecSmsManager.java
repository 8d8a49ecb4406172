/*
 * Sends a text message through the platform SmsManager, slicing it into fixed-size parts and
 * reporting failure as false rather than as an exception.
 */
package com.qualatec.piaolala.ability;

import android.content.Context;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * 发送短信
 */
public class QualatecSmsManager {

	public QualatecSmsManager(Context context) {
	}

	/** 一条中文短信的字数 */
	private static final int PART_LENGTH = 70;

	/**
	 * 发送短信，过长的内容按每条 70 字分条发送；发送出错时返回 false
	 */
	public boolean sendTextMessage(String destinationAddress, String scAddress, String text) {
		try {
			SmsManager smsManager = SmsManager.getDefault();
			ArrayList<String> parts = new ArrayList<String>();
			// Slices by char count: 150 characters give parts of 70, 70 and 10; a null text throws
			// here and is caught, so the method returns false.
			for (int i = 0; i < text.length(); i += PART_LENGTH) {
				parts.add(text.substring(i, Math.min(text.length(), i + PART_LENGTH)));
			}
			smsManager.sendMultipartTextMessage(destinationAddress, scAddress, parts, null, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
