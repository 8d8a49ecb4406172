/*
 * Handles two push broadcasts. An opened notification starts MainActivity with all the push
 * extras. A custom message is relayed as a broadcast only while MainActivity reports itself in the
 * foreground; at other times this receiver drops it.
 */
package com.qualatec.piaolala.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.qualatec.piaolala.ui.MainActivity;

/**
 * 接收极光推送：点开通知时打开主界面并带上通知内容；主界面在前台时把自定义消息转给主界面
 */
public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent main = new Intent(context, MainActivity.class);
			main.putExtras(intent.getExtras());
			// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP closes
			// activities above an existing MainActivity so that instance comes to the front.
			main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(main);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && MainActivity.isForeground) {
			Intent message = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
			message.putExtra(MainActivity.KEY_MESSAGE, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
			message.putExtra(MainActivity.KEY_EXTRAS, intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
			context.sendBroadcast(message);
		}
	}
}
