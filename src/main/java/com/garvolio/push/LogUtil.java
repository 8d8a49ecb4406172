/*
 * Builds log tags by prefixing the simple class name, e.g. garvolio_HttpUtil.
 */
package com.garvolio.push;

public class LogUtil {
	public static String makeLogTag (Class c) {
		return "garvolio_" + c.getSimpleName();
	}
}
