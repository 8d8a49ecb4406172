/*
 * Posts a status-bar notification for a pushed message unless the user turned notifications off in
 * the saved settings. The tap target, sound, vibration and small icon all come from the
 * SharedPreferences file opened in the constructor, so whatever writes those keys decides how the
 * notification looks and where it leads. Tapping it opens the saved callback activity in a new
 * task and carries the id, title and content as extras.
 */
package com.garvolio.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 在状态栏显示推送消息，点击后打开 ServiceManager 设置的回调界面
 */
public class Notifier {

	private static final String LOGTAG = LogUtil.makeLogTag(Notifier.class);
	private Context context;
	private SharedPreferences sharedPrefs;

	public Notifier(Context context) {
		this.context = context;
		this.sharedPrefs = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * notificationId is also the manager's int id, so it must parse as an integer or
	 * Integer.parseInt throws NumberFormatException; posting again with the same id replaces the
	 * earlier notification.
	 */
	public void notify(String notificationId, String title, String message, String content) {
		if (!sharedPrefs.getBoolean(Constants.SETTINGS_NOTIFICATION_ENABLED, true)) {
			Log.i(LOGTAG, "Notifier.notify(), notifications disabled");
			return;
		}
		Intent intent = new Intent();
		intent.setClassName(sharedPrefs.getString(Constants.CALLBACK_ACTIVITY_PACKAGE_NAME, ""),
				sharedPrefs.getString(Constants.CALLBACK_ACTIVITY_CLASS_NAME, ""));
		intent.putExtra(Constants.NOTIFICATION_ID, notificationId);
		intent.putExtra(Constants.NOTIFICATION_TITLE, title);
		intent.putExtra(Constants.NOTIFICATION_MESSAGE, content);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT means notifications aimed at the same callback
		// activity share one PendingIntent, and its extras are overwritten by the latest call.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Sound and vibration both default to on when the keys were never saved; with both off,
		// defaults stays 0 and the notification is silent.
		int defaults = 0;
		if (sharedPrefs.getBoolean(Constants.SETTINGS_SOUND_ENABLED, true)) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (sharedPrefs.getBoolean(Constants.SETTINGS_VIBRATE_ENABLED, true)) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(sharedPrefs.getInt(Constants.NOTIFICATION_ICON, android.R.drawable.stat_notify_chat))
				.setContentTitle(title).setContentText(message).setContentIntent(contentIntent)
				.setDefaults(defaults).setAutoCancel(true).build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(Integer.parseInt(notificationId), notification);
	}
}
