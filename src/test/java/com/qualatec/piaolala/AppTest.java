package com.qualatec.piaolala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualatec.piaolala.ability.alipay.AppManager;
import com.qualatec.piaolala.ability.thread.DownloadTaskManager;
import com.qualatec.piaolala.business.Data.CinemaSeats;
import com.qualatec.piaolala.business.Data.CinemasByFilm;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.Data.MyAccountData;
import com.qualatec.piaolala.business.UserOperate;
import com.qualatec.piaolala.ui.CinemaDetailActivity;
import com.qualatec.piaolala.ui.CinemasActivity;
import com.qualatec.piaolala.ui.ComingSoonActivity;
import com.qualatec.piaolala.ui.HitFilmActivity;
import com.qualatec.piaolala.ui.LoginActivity;
import com.qualatec.piaolala.ui.MainActivity;
import com.qualatec.piaolala.ui.OrderSeatActivity;
import com.qualatec.piaolala.ui.SeatSelectionActivity;
import com.qualatec.piaolala.ui.SplashActivity_New;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: a fresh stand-in server and app state, the SD card mounted at /sdcard, and the
 * services the app starts run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalActivityManager.class)
public abstract class AppTest {
	protected PiaolalaRuntime app;
	protected final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	@Before
	public void freshApp() throws Exception {
		// The server is reset first, so nothing a previous test changed there carries over.
		StandInServer.call("POST", "/stand-in/reset", "");
		clearStatics(DataCacheManagement.class);
		// Clearing leaves these fields null or false; the lines from here give back the starting
		// values the app needs.
		DataCacheManagement.cinemasByFilm = new CinemasByFilm();
		DataCacheManagement.accountData = new MyAccountData();
		DataCacheManagement.cinemaSeats = new CinemaSeats();
		DataCacheManagement.lastCityId = "";
		DataCacheManagement.isCommodityPay = true;
		DataCacheManagement.imageLoaded = false;
		DataCacheManagement.cacheMap = new HashMap<String, HashMap<String, org.json.JSONObject>>();
		clearStatics(PiaolalaRuntime.class);
		PiaolalaRuntime.isFirstLoad = true;
		PiaolalaRuntime.dialogShow = true;
		PiaolalaRuntime.editTextStatus = true;
		clearStatics(DownloadTaskManager.class);
		clearStatics(AppManager.class);
		// The SD card is mounted at /sdcard and the app's folder there is deleted, so files a
		// previous test wrote are gone.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		delete(new File("/sdcard/piaolala_new"));
		// The manifest's application class must be PiaolalaRuntime for this cast.
		app = (PiaolalaRuntime) RuntimeEnvironment.getApplication();
		// the film screens' static handlers, which background work posts to, belong to the main thread
		HitFilmActivity.mHandler_pic.hasMessages(0);
		ComingSoonActivity.mHandler.hasMessages(0);
		// the device is on Wi-Fi
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Set as well so getTypeName() gives "WIFI", not only the type.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}

	/**
	 * Lets the downloads, and the app's tasks that wait for them, finish as they would in the app, so that no
	 * task of this test holds the app's serial task queue in the next one.
	 */
	@After
	public void settle() throws Exception {
		if (!services.isEmpty()) {
			waitFor("the downloads", () -> DownloadTaskManager.getInstance().getTaskIdSet().isEmpty());
		}
		// Cleared even when no wait ran, so the next test starts with no task ids.
		DownloadTaskManager.getInstance().getTaskIdSet().clear();
		DataCacheManagement.isAdd = true;
		final boolean[] done = { false };
		// execute() queues on AsyncTask's serial executor, so this marker runs only after every
		// task queued before it; once done[0] is true they have all ended.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				done[0] = true;
				return null;
			}
		}.execute();
		waitFor("the app's background tasks", () -> done[0]);
		for (ServiceController<?> service : services) {
			service.destroy();
		}
	}

	/** Sets every static, non-final field of the class to null, 0 or false. */
	protected static void clearStatics(Class<?> cls) throws Exception {
		for (Field f : cls.getDeclaredFields()) {
			int m = f.getModifiers();
			// Finals are left alone, so a final static collection keeps its contents.
			if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.isSynthetic() && !f.getName().startsWith("__")) {
				f.setAccessible(true);
				Class<?> t = f.getType();
				Object zero = null;
				// Only boolean, int and double get a zero; a static of another primitive type gets
				// null, which Field.set rejects with IllegalArgumentException.
				if (t == boolean.class) {
					zero = false;
				} else if (t == int.class) {
					zero = 0;
				} else if (t == double.class) {
					zero = 0.0;
				}
				f.set(null, zero);
			}
		}
	}

	private static void delete(File file) {
		// Children go first because a directory is deleted only when empty; a missing file lists
		// null and its delete just fails.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Starts the services that the app asked for, as the system would. */
	protected void runStartedServices() throws Exception {
		Intent intent;
		// Reading until null also picks up services that the started ones start in turn.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends android.app.Service> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(android.app.Service.class);
			// Each service is created and given one start; its controller is kept so settle() can
			// destroy it.
			services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
		}
	}

	/** Opens the activity that the given one started last, as the system would, and checks its class. */
	protected <T extends Activity> T startedBy(Activity from, Class<T> cls) {
		// Taking the intent removes it, so the next call sees the following start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Starts the app from its launcher, as on any run after the first (the guide seen, the city saved, or kept
	 * when null), and returns the main screen it opens.
	 */
	protected MainActivity startApp(String city) throws Exception {
		PiaolalaRuntime.saveLoadState(app, false, city);
		// Starts are recorded for the whole app, so earlier ones are cleared; otherwise the wait
		// below could stop on one of them.
		shadowOf(app).clearNextStartedActivities();
		final SplashActivity_New splash = Robolectric.buildActivity(SplashActivity_New.class).setup().get();
		runStartedServices();
		waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
		return startedBy(splash, MainActivity.class);
	}

	/** Opens the content of the main screen's tab, as the tab host would, and checks its class. */
	protected static <T extends Activity> T tab(MainActivity main, String tag, Class<T> cls) {
		TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(tag);
		Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The activity that runs in an activity group under the given key. */
	protected static <T extends Activity> T child(ActivityGroup host, String key, Class<T> cls) {
		// Null when nothing runs under the key.
		return cls.cast(host.getLocalActivityManager().getActivity(key));
	}

	/** The text that a screen shows in the view with the given id. */
	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text that a part of a screen shows in the view with the given id. */
	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Types into a field of a screen, as a user who taps it first does. */
	protected static void type(Activity screen, int id, String text) {
		EditText field = (EditText) screen.findViewById(id);
		field.requestFocus();
		// Robolectric keeps the activity's focused view apart from the window's
		shadowOf(screen).setCurrentFocus(field);
		field.setText(text);
	}

	/** Logs in on the given login screen, as a user does. */
	protected static void logIn(LoginActivity login, String name, String password) {
		type(login, R.id.user_name, name);
		type(login, R.id.user_password, password);
		login.findViewById(R.id.user_login).performClick();
	}

	/** Logs the user in, as the login screen does. */
	protected static void logIn() throws Exception {
		UserOperate.readUserInfo(UserOperate.login("13800138000", "123456").getJSONObject("LOGININFO"));
	}

	/** Opens a cinema of the cinema tab, and waits for its films and showings. */
	protected CinemaDetailActivity openCinema(MainActivity main, int group, int child) throws Exception {
		CinemasActivity cinemas = tab(main, "tab2", CinemasActivity.class);
		ExpandableListView list = (ExpandableListView) cinemas.findViewById(R.id.cinemasListView);
		// Any count other than three makes this wait time out.
		waitFor("the cinemas", () -> list.getExpandableListAdapter().getGroupCount() == 3);
		// Lays out the rows so the tapped one has a view.
		shadowOf(Looper.getMainLooper()).idle();
		// a finger's tap on the row, which reaches the list only if nothing over it takes the tap
		View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
		int[] at = new int[2];
		row.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			cinemas.getWindow().getDecorView().dispatchTouchEvent(
					MotionEvent.obtain(now, now, action, at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f, 0));
		}
		// Moves the looper's clock on so the click the list posts after the tap runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		CinemaDetailActivity detail = startedBy(cinemas, CinemaDetailActivity.class);
		TextView film = (TextView) detail.findViewById(R.id.filmname);
		// Either a film name or the empty-schedule view ends the wait.
		waitFor("the cinema's showings", () -> film.getText().length() > 0
				|| detail.findViewById(R.id.nullschedule).getVisibility() == View.VISIBLE);
		return detail;
	}

	/** The cinema screen of the last booking. */
	protected CinemaDetailActivity cinema;

	/** The request for the seat screen of tomorrow's showing at the given place of the cinema's grid. */
	protected Intent showing(int position) throws Exception {
		logIn();
		cinema = openCinema(startApp("长沙"), 0, 0);
		cinema.findViewById(R.id.tomorrow).performClick();
		GridView grid = (GridView) cinema.findViewById(R.id.streaks);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		grid.performItemClick(grid.getChildAt(position), position, position);
		return shadowOf(cinema).getNextStartedActivityForResult().intent;
	}

	protected static SeatSelectionActivity seats(Intent showing) throws Exception {
		SeatSelectionActivity seats = Robolectric.buildActivity(SeatSelectionActivity.class, showing).setup().get();
		// getPlace() is static; either a seat grid or the error area ends the wait.
		waitFor("the seat map", () -> SeatSelectionActivity.getPlace() != null
				|| seats.findViewById(R.id.errorarea).getVisibility() == View.VISIBLE);
		return seats;
	}

	/** Chooses the first two seats of row 1 and asks for the order. */
	protected OrderSeatActivity order(Intent showing) throws Exception {
		SeatSelectionActivity screen = seats(showing);
		SeatSelectionActivity.getPlace()[0][0].performClick();
		SeatSelectionActivity.getPlace()[0][1].performClick();
		screen.findViewById(R.id.confirm).performClick();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(OrderSeatActivity.class.getName(), request.getComponent().getClassName());
		OrderSeatActivity order = Robolectric.buildActivity(OrderSeatActivity.class, request).setup().get();
		// Either a filled service price or a disabled pay button ends the wait.
		waitFor("the order", () -> text(order, R.id.serviceprice).length() > 0 || !order.findViewById(R.id.normal_pay).isEnabled());
		return order;
	}

	/** Gives the device a last known location, with the city name that the location stand-in reports. */
	protected void setLocation(double latitude, double longitude, String city) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		extras.putString("city", city);
		location.setExtras(extras);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	/**
	 * Waits until the app starts an activity of the given class (or, with null, one that names no class), and returns
	 * its intent; other starts are passed.
	 */
	protected static Intent waitForStart(Activity from, Class<?> cls) throws Exception {
		final Intent[] found = { null };
		waitFor("the start of " + (cls == null ? "an activity" : cls.getSimpleName()), () -> {
			Intent intent;
			// Each start read is removed, so those passed over here are gone for later calls too.
			while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
				// With null, only an intent with no component matches, such as an implicit one.
				if (cls == null ? intent.getComponent() == null
						: intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Runs the main looper, and lets background work go on, until the condition holds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Twenty seconds of real time; each round runs the main looper, checks, then sleeps 20 ms
		// so background threads can go on.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Checked after a run of the looper, so a condition already true returns after one
			// round.
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}
