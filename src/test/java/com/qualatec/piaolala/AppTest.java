package com.qualatec.piaolala;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.qualatec.piaolala.ability.thread.DownloadTaskManager;
import com.qualatec.piaolala.business.Data.CinemaSeats;
import com.qualatec.piaolala.business.Data.CinemasByFilm;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.Data.MyAccountData;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Base of the app's tests: a fresh stand-in server and app state, the SD card mounted at /sdcard, and the
 * services the app starts run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected PiaolalaRuntime app;
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	@Before
	public void freshApp() throws Exception {
		StandInServer.call("POST", "/stand-in/reset", "");
		clearStatics(DataCacheManagement.class);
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
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		delete(new File("/sdcard/piaolala_new"));
		app = (PiaolalaRuntime) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServices() {
		for (ServiceController<?> service : services) {
			service.destroy();
		}
	}

	/** Sets every static, non-final field of the class to null, 0 or false. */
	protected static void clearStatics(Class<?> cls) throws Exception {
		for (Field f : cls.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.isSynthetic() && !f.getName().startsWith("__")) {
				f.setAccessible(true);
				Class<?> t = f.getType();
				Object zero = null;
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
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends android.app.Service> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(android.app.Service.class);
			services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
		}
	}

	/** Runs the main looper, and lets background work go on, until the condition holds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}
