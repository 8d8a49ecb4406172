/*
 * Started, not bound, service that polls for push messages. Each start command schedules CommTask
 * on a fresh Timer, first after 10 seconds and then every stored interval, and onDestroy cancels
 * that timer. START_STICKY asks the system to restart the service after it is killed.
 */
package com.garvolio.push;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;

public class PushMsgService extends Service {

	private static final String SERVICE_NAME = "com.garvolio.client.PushMsgService";
	private static final String LOGTAG = LogUtil.makeLogTag(PushMsgService.class);

	private Timer timer = new Timer();
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOGTAG, "PushMsgService.onCreate()...");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOGTAG, "PushMsgService.onStartCommand()...");
		SharedPreferences sharedPrefs = getSharedPreferences(
				Constants.SHARED_PREFERENCE_NAME, MODE_PRIVATE);
		// Milliseconds, one hour by default (3600*1000 = 3600000); Timer.schedule throws
		// IllegalArgumentException for a period of zero or less.
		int timeInterval = sharedPrefs.getInt(Constants.TIME_INTERVAL, 3600* 1000);
		// A later start replaces the poll that an earlier start scheduled.
		this.timer.cancel();
		this.timer = new Timer();
		this.timer.schedule(new CommTask(this), 10*1000, timeInterval);
		return START_STICKY;
	}
	
	public static Intent getIntent() {
		return new Intent(SERVICE_NAME);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.timer.cancel();
		Log.d(LOGTAG, "");
	}

}
