/*
 * Tests a string for being null or only whitespace; "  " counts as empty.
 */
package com.qualatec.piaolala.ability;

/**
 * 推送消息工具
 */
public class JPushUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
