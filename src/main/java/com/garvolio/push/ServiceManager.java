/*
 * Application-facing settings for the push client, each stored at once in the shared preferences
 * the other classes read. The constructor records the callback package and class, which
 * BootCompletedReceiver requires before starting PushMsgService. getTokenId must have stored a
 * token before any poll fetches anything. The time interval is read only when the service gets a
 * start command, while host and port are read on each poll.
 */
package com.garvolio.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Properties;
import java.util.UUID;

public final class ServiceManager {
	private static final String LOGTAG = LogUtil.makeLogTag(ServiceManager.class);
	private String version = "0.5.0";
	private String tokenId;
	private String host;
	private String port;
	private Context context;
	private Properties props;
	private SharedPreferences sharedPrefs;
	/**
	 * Static, so every instance in the process shares it, and it stays set until stopService
	 * clears it.
	 */
	private static boolean isServiceStarted = false;
	
	public ServiceManager (Context context, String packageName, String className) {
		this.context = context;
		this.sharedPrefs = context.getSharedPreferences(
				Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		Editor editor = sharedPrefs.edit();
		editor.putString(Constants.CALLBACK_ACTIVITY_PACKAGE_NAME, packageName);
		editor.putString(Constants.CALLBACK_ACTIVITY_CLASS_NAME, className);
		editor.commit();
	}
	
	public void setNotificationIcon(int iconId) {
		Editor editor = sharedPrefs.edit();
		editor.putInt(Constants.NOTIFICATION_ICON, iconId);
		editor.commit();
	}
	
	public void setHostInfo (String host, int port) {
		Editor editor = sharedPrefs.edit();
		editor.putString(Constants.HOST, host);
		editor.putInt(Constants.PORT, port);
		editor.commit();
	}
	
	/**
	 * Takes seconds and stores milliseconds, e.g. 300 becomes 300000; values above 2147483
	 * overflow the int product.
	 */
	public void setTimeInterval(int timeInterval) {
		Editor editor = sharedPrefs.edit();
		editor.putInt(Constants.TIME_INTERVAL, timeInterval * 1000);
		editor.commit();
	}
	
	public void enableNotificationSound() {
		Editor editor = sharedPrefs.edit();
		editor.putBoolean(Constants.SETTINGS_SOUND_ENABLED, true);
		editor.commit();
	}
	
	public void disableNotificationSound() {
		Editor editor = sharedPrefs.edit();
		editor.putBoolean(Constants.SETTINGS_SOUND_ENABLED, false);
		editor.commit();
	}
	
	public void enableNotificationVibrate() {
		Editor editor = sharedPrefs.edit();
		editor.putBoolean(Constants.SETTINGS_VIBRATE_ENABLED, true);
		editor.commit();
	}
	
	public void disableNotificationVibrate() {
		Editor editor = sharedPrefs.edit();
		editor.putBoolean(Constants.SETTINGS_VIBRATE_ENABLED, false);
		editor.commit();
	}
	
	/**
	 * Only the first call per process acts until stopService resets the flag. The flag is set
	 * before the thread runs, so a second call while the start is pending does nothing. A null
	 * ComponentName from startService means the service was not found.
	 */
	public void startService() {
		if (! isServiceStarted) {
			isServiceStarted = true;
			Thread serviceThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(context, PushMsgService.class);
					ComponentName componentName = context.startService(intent);
					if (componentName != null) {
						Log.d(LOGTAG, "ServiceManager.startService(), component name:" + componentName.getPackageName() + 
								" class name:" + componentName.getClassName());
					}
				}
			});
			serviceThread.start();
		}
	}
	
	public void stopService() {
		// The flag is per process, and the service may have been started in another one, such as
		// at boot, so the stop is always sent.
		isServiceStarted = false;
		Intent intent = new Intent(context, PushMsgService.class);
		context.stopService(intent);
	}

	private Properties loadProperties () {
		return null;
	}
	
	/**
	 * Returns the stored token if present. Otherwise it builds one from the telephony device id,
	 * or a random UUID when that is null, followed by appId, and stores it; device id abc with
	 * appId 42 gives abc42. Once a token is stored, appId is ignored on later calls.
	 */
	public String getTokenId(String appId) {
		SharedPreferences sharedPrefs = this.context.getSharedPreferences(
				Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		String tokenId = sharedPrefs.getString(Constants.TOKEN_ID, "");
		if (!"".equals(tokenId)) {
			Log.d(LOGTAG, "ServiceManager.getTokenId(), tokenId:" + tokenId);			
			return tokenId;
		} else {
			TelephonyManager telephonyManager = (TelephonyManager) this.context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = telephonyManager.getDeviceId();
			if (deviceId == null) {
				deviceId = UUID.randomUUID().toString();
			}
			tokenId = deviceId + appId;
			Editor editor = sharedPrefs.edit();
			editor.putString(Constants.TOKEN_ID, tokenId);
			editor.commit();
			Log.d(LOGTAG, "ServiceManager.getTokenId(), tokenId:" + tokenId);
			return tokenId;
		}
	}

}
