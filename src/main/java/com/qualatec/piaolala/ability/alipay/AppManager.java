/*
 * Keeps a process-wide list of registered activities in a lazily created singleton so AppExit can
 * finish all of them at once; every access to the list is synchronized on the singleton.
 */
package com.qualatec.piaolala.ability.alipay;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * 界面栈管理，用于退出应用
 */
public class AppManager {

	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 退出应用：关闭所有界面
	 */
	public synchronized void AppExit(Context context) {
		// Activities already finishing are skipped, and the list is emptied afterwards so a second
		// exit finds nothing to close.
		for (Activity activity : activityStack) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityStack.clear();
	}
}
