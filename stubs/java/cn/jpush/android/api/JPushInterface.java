/*
 * Stand-in for the JPush SDK, a push service that is not rebuilt: init does nothing; the
 * constants are the names the SDK puts on its intents.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

	public static void init(Context context) {
	}
}
