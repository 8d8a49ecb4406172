/*
 * Starts the app through SplashActivity_New or AppTest's startApp and follows it to locating the
 * city, the guide, the main screen, the update dialog offered at start, and the exit prompt.
 * setLocation gives the device fix, StandInServer gives the server's answers, and downloads land
 * under /sdcard/piaolala_new. The results are read from DataCacheManagement's static fields and
 * from the intents, toasts and dialogs the shadows record.
 */
package com.qualatec.piaolala.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Gallery;

import com.qualatec.piaolala.AppTest;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.StandInServer;
import com.qualatec.piaolala.business.Data.DataCacheManagement;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starting the app from its launcher, the update offered at start, and leaving it. */
public class StartTest extends AppTest {

	@Test
	public void firstRunLocatesTheCityShowsTheGuideThenTheMainScreen() throws Exception {
		// The fix carries the full city name, and the check below expects curCity without the
		// trailing 市.
		setLocation(39.9151, 116.4040, "北京市");
		SplashActivity_New splash = Robolectric.buildActivity(SplashActivity_New.class).setup().get();
		runStartedServices();
		// The first run starts the guide for a result, so the splash waits until it returns before
		// opening the main screen.
		Intent guide = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals(HelpActivity.class.getName(), guide.getComponent().getClassName());
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, guide).setup().get();
		// The city's films load in the background, so the check waits for hitFilmList before
		// reading the city fields.
		waitFor("the city's films", () -> DataCacheManagement.hitFilmList != null);
		assertEquals("北京", DataCacheManagement.curCity);
		assertEquals("1100", DataCacheManagement.curCityId);

		Gallery pages = (Gallery) help.findViewById(R.id.help_gallery);
		assertEquals(5, pages.getAdapter().getCount());
		// Each guide page is sized to the full screen width.
		assertEquals(help.getResources().getDisplayMetrics().widthPixels, pages.getChildAt(0).getWidth());
		// Clicking position 4, the last of the five pages, finishes the guide.
		pages.performItemClick(null, 4, 4);
		assertTrue(help.isFinishing());
		// A cancelled result with no data is enough for the splash to start MainActivity and
		// finish itself.
		shadowOf(splash).receiveResult(guide, Activity.RESULT_CANCELED, null);
		MainActivity main = startedBy(splash, MainActivity.class);
		assertTrue(splash.isFinishing());
		assertEquals("tab1", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void laterRunFetchesTheStartDataAndTheCityFiles() throws Exception {
		MainActivity main = startApp("长沙");
		assertEquals("4301", DataCacheManagement.curCityId);
		assertTrue(new File("/sdcard/piaolala_new/image/loadImage.png").length() > 0);
		// Each of the movie and cinema directories must end up holding exactly one file.
		waitFor("the film and cinema files", () -> new File("/sdcard/piaolala_new/movie").list().length == 1
				&& new File("/sdcard/piaolala_new/cinema").list().length == 1);
		assertNotNull(tab(main, "tab1", FilmActivity.class));
	}

	@Test
	public void withoutAnSdCardTheSplashCloses() throws Exception {
		// With storage unmounted, the splash shows a toast and finishes instead of loading
		// anything.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		SplashActivity_New splash = Robolectric.buildActivity(SplashActivity_New.class).setup().get();
		assertEquals("请加载sd卡后再试！", ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void anotherVersionIsOfferedAtStart() throws Exception {
		// The server now reports version 2 with its change notes, which become the dialog's title
		// and message.
		StandInServer.call("POST", "/stand-in/state", "{\"version\": {\"VERSIONINFO\": \"2\", "
				+ "\"VERSIONCONTENT\": \"新增在线选座\", \"URL\": \"http://cache.example/apk/piaolala.apk\"}}");
		startApp("长沙");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新", shadowOf(dialog).getTitle());
		assertEquals("新增在线选座", shadowOf(dialog).getMessage());
	}

	@Test
	public void backAsksAndConfirmingClosesTheApp() throws Exception {
		MainActivity main = startApp("长沙");
		FilmActivity films = tab(main, "tab1", FilmActivity.class);
		// Both the down and the up event are sent, as a real back press would send them; the app
		// only asks and does not finish.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出提示", shadowOf(dialog).getTitle());
		assertFalse(main.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's work runs once the main looper is idled.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// The tab's activity finishes along with the main screen.
		assertTrue(films.isFinishing());
	}
}
