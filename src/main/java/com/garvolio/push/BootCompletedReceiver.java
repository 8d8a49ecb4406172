/*
 * Starts PushMsgService when it receives a broadcast, but only after ServiceManager's constructor
 * has stored a callback package and class name in the shared preferences. Otherwise it logs both
 * values and does nothing. The intent's action is logged, not checked.
 */
package com.garvolio.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {
	
	private static final String ACTION = "android.intent.action.BOOT_COMPLETED";
	private static final String LOGTAG = LogUtil.makeLogTag(BootCompletedReceiver.class);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOGTAG, "BootCompletedReceiver.onReceive()...");
		String action = intent.getAction();
		Log.d(LOGTAG, "action=" + action);
		SharedPreferences sharedPrefs = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		String packageName = sharedPrefs.getString(Constants.CALLBACK_ACTIVITY_PACKAGE_NAME, "");
		String className = sharedPrefs.getString(Constants.CALLBACK_ACTIVITY_CLASS_NAME, "");
		// Missing keys read back as the empty string, so both must have been written with
		// non-empty values for the service to start.
		if (!"".equals(packageName) && !"".equals(className)) {
			context.startService(new Intent(context, PushMsgService.class));
			Log.i(LOGTAG, "BootCompletedReceiver.onReceive(), act:" + intent.getAction());
		} else {
			Log.e(LOGTAG, "BootCompletedReceiver.onReceive(), packageName:" + packageName + " className" + className);
		}
	}

}
