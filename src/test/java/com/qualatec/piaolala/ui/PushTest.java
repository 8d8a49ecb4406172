/*
 * Drives the push paths through the app's own receivers, services and activities under
 * Robolectric. StandInServer holds the messages and data the app fetches, and AppTest supplies the
 * shared app, its started services and the waiting helpers. Broadcasts use the action and extra
 * names from JPushInterface, and the main looper is idled after each one so the receivers and the
 * activity starts they post run before anything is checked. Each path is followed to what the user
 * would see: a notification and the intent it opens, a finished splash and a started main screen,
 * or an alert dialog and the browser intent behind its button.
 */
package com.qualatec.piaolala.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.garvolio.push.CommTask;
import com.qualatec.piaolala.AppTest;
import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.StandInServer;
import com.qualatec.piaolala.business.Data.DataCacheManagement;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push messages: the Garvolio poll and its notification, the older splash it opens, and JPush. */
public class PushTest extends AppTest {

	@Test
	public void afterARebootAQueuedMessageBecomesANotificationOnce() throws Exception {
		startApp("长沙");
		// Two messages are queued, but only one notification is expected, carrying the first
		// message's DESCRIPTION as its text.
		StandInServer.call("POST", "/stand-in/state", "{\"push\": [{\"title\": \"票啦啦\", \"MSG\": \"新片上映\","
				+ " \"DESCRIPTION\": \"本周新片抢先看\"}, {\"title\": \"票啦啦\", \"MSG\": \"影院活动\", \"DESCRIPTION\": \"周末特惠\"}]}");
		// The boot broadcast runs on the main looper, and runStartedServices then creates the
		// services its receiver started.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		runStartedServices();
		// a second start of the running service, as the app's own, keeps one poll
		for (org.robolectric.android.controller.ServiceController<?> service : services) {
			if (service.get() instanceof com.garvolio.push.PushMsgService) {
				// Start id 2 mimics the system restarting the command; the count of one checked
				// below shows this adds no second poll.
				service.startCommand(0, 2);
			}
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// the service polls ten seconds after it starts
		waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
		// The extra second gives a duplicated poll time to post another notification before the
		// count is read.
		Thread.sleep(1000);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("票啦啦", shadowOf(notification).getContentTitle().toString());
		assertEquals("本周新片抢先看", shadowOf(notification).getContentText().toString());
		assertEquals(R.drawable.ic_luancher, notification.getSmallIcon().getResId());
		// The content intent is a PendingIntent, so its saved Intent is read to see which screen
		// it opens.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());

		// A poll run directly on the test thread must not post anything new, so the count stays at
		// one.
		new CommTask(app).run();
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void theOlderSplashLoadsItsDataLogsInAndOpensTheMainScreen() throws Exception {
		// The saved state says the data is not yet loaded, and the saved user info lets the splash
		// log in, as hasLogin shows below.
		PiaolalaRuntime.saveLoadState(app, false, "长沙");
		PiaolalaRuntime.saveUserInfo(app, "13800138000", "123456");
		// a load that fails starts again when the screen comes back
		org.robolectric.android.controller.ActivityController<SplashActivity> controller;
		// The server is down so the first load fails; the finally block restarts it even if setup
		// or the wait throws.
		StandInServer.stop();
		try {
			controller = Robolectric.buildActivity(SplashActivity.class).setup();
			// The private loadCityTask field is read by reflection, and the wait ends only once
			// that task has FINISHED, so the failure has happened before the screen comes back.
			waitFor("the failed load", () -> android.os.AsyncTask.Status.FINISHED == ((android.os.AsyncTask<?, ?, ?>)
					org.robolectric.util.ReflectionHelpers.getField(controller.get(), "loadCityTask")).getStatus());
		} finally {
			StandInServer.start();
		}
		// Pausing and resuming triggers the second load, which now reaches the running server and
		// goes on to MainActivity.
		SplashActivity splash = controller.pause().resume().get();
		Intent main = waitForStart(splash, MainActivity.class);
		assertNotNull(main);
		assertTrue(splash.isFinishing());
		assertEquals("4301", DataCacheManagement.curCityId);
		assertEquals(3, DataCacheManagement.hitFilmList.length());
		assertTrue(DataCacheManagement.accountData.hasLogin);
		// Both the splash image and the film image must be written to the paths the app builds,
		// double slash included.
		assertTrue(new File("/sdcard/piaolala_new/image/loadImage.png").length() > 0);
		assertTrue(new File("/sdcard/piaolala_new/image/1001//1001.jpg").exists());
	}

	@Test
	public void anOpenedJPushNotificationShowsItsAlertAndOffersItsLink() throws Exception {
		// The alert ends with a bracketed URL; the dialog's neutral button later opens exactly
		// that URL.
		Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_ALERT, "周末特惠 [http://www.tickets.example/news]");
		app.sendBroadcast(opened);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		// The latest dialog is the one MainActivity shows while being created from the forwarded
		// intent.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("推送消息提示", shadowOf(alert).getTitle().toString());
		assertEquals("周末特惠 [http://www.tickets.example/news]", shadowOf(alert).getMessage().toString());
		assertEquals("打开详情", alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		// The click's activity start is recorded only after the main looper is idled.
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent browse = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.tickets.example/news", browse.getDataString());
		// a volume key is left to the system
		assertFalse(main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
				android.view.KeyEvent.KEYCODE_VOLUME_UP)));

		// a notification without an alert opens the main screen with no message
		ShadowAlertDialog.reset();
		// This broadcast carries only EXTRA_EXTRA and no alert, so MainActivity has no message to
		// show.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, "{}"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		// Null here relies on the reset above having cleared the earlier dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aCustomMessageReachesTheMainScreenWhileItIsInFront() throws Exception {
		// startApp leaves MainActivity in front, so its MessageReceiver is registered when the
		// custom message arrives.
		startApp("长沙");
		Intent message = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_MESSAGE, "您的影票已出票").putExtra(JPushInterface.EXTRA_EXTRA, "{\"order\":\"1\"}");
		app.sendBroadcast(message);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent forwarded = null;
		// Every recorded broadcast is scanned and the last one with MainActivity's action is kept.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (MainActivity.MESSAGE_RECEIVED_ACTION.equals(sent.getAction())) {
				forwarded = sent;
			}
		}
		assertNotNull(forwarded);
		assertEquals("您的影票已出票", forwarded.getStringExtra(MainActivity.KEY_MESSAGE));
		assertEquals("{\"order\":\"1\"}", forwarded.getStringExtra(MainActivity.KEY_EXTRAS));
		// The forwarded intent must match the receiver MainActivity registered, not just be sent.
		assertTrue(shadowOf(app).getReceiversForIntent(forwarded).stream()
				.anyMatch(r -> r instanceof MainActivity.MessageReceiver));
	}
}
