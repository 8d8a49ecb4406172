/*
 * Wraps starting activities with optional extras and sending action broadcasts that carry an
 * isSuccess flag.
 */
package com.qualatec.piaolala.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 界面跳转及广播
 */
public class UIManagementModule {

	/**
	 * Shared by both start methods so extras are attached the same way; a null Bundle adds
	 * nothing.
	 */
	private static Intent makeIntent(Context context, Class<?> cls, Bundle extras) {
		Intent intent = new Intent(context, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		return intent;
	}

	/**
	 * 打开界面；extras 为 null 时不带参数
	 */
	public static void startActivity(Context context, Class<?> cls, Bundle extras) {
		context.startActivity(makeIntent(context, cls, extras));
	}

	/**
	 * 打开界面并等待返回结果，context 必须是 Activity
	 */
	public static void startActivityForResult(Context context, Class<?> cls, Bundle extras, int requestCode) {
		((Activity) context).startActivityForResult(makeIntent(context, cls, extras), requestCode);
	}

	/**
	 * 发送数据更新广播，附带 isSuccess
	 */
	public static void sendBroadcast(Context context, String action, boolean isSuccess) {
		// A null context is ignored, so such calls send nothing and throw nothing.
		if (context == null) {
			return;
		}
		Intent intent = new Intent(action);
		intent.putExtra("isSuccess", isSuccess);
		context.sendBroadcast(intent);
	}
}
