package com.qualatec.piaolala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Gallery;
import android.widget.TextView;

import com.qualatec.piaolala.ui.FilmActivity;
import com.qualatec.piaolala.ui.HitFilmActivity;
import com.qualatec.piaolala.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app from the manifest's launcher activity in Robolectric, with the SD card mounted, as on a new
 * device: it goes through the guide to the main screen, then prints the screen that is up and the films the
 * first tab shows. Run it with: mvn -q test -Dtest=AppStart
 */
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher activity comes from the manifest, so the test follows whatever it names.
		Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(cls, launcher).setup().get();
		System.out.println("Started " + cls.getSimpleName());
		// Service starts are only recorded; they run here, as the system would run them.
		runStartedServices();
		ShadowActivity.IntentForResult guide = shadowOf(splash).getNextStartedActivityForResult();
		if (guide != null) {
			System.out.println("Guide: " + guide.intent.getComponent().getShortClassName() + ", left at once");
			Robolectric.buildActivity(Class.forName(guide.intent.getComponent().getClassName())
					.asSubclass(Activity.class), guide.intent).setup().get().finish();
			waitFor("the city's data", () -> shadowOf(splash).peekNextStartedActivity() != null
					|| com.qualatec.piaolala.business.Data.DataCacheManagement.isAdd);
			// The guide's result is handed back only after the wait, as the cancel result a
			// finished activity leaves by default.
			shadowOf(splash).receiveResult(guide.intent, Activity.RESULT_CANCELED, null);
		} else {
			// With no guide started for a result, the splash goes straight on to the main screen.
			waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
		}
		MainActivity main = startedBy(splash, MainActivity.class);
		System.out.println("Screen: " + main.getClass().getSimpleName() + ", tab " + main.getTabHost().getCurrentTabTag());
		tab(main, "tab1", FilmActivity.class);
		waitFor("the films", () -> HitFilmActivity.hitGallery != null && HitFilmActivity.hitGallery.getAdapter().getCount() > 0);
		Gallery gallery = HitFilmActivity.hitGallery;
		for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
			// A fresh row is built for each film just to read its name.
			TextView name = (TextView) gallery.getAdapter().getView(i, null, gallery).findViewById(R.id.hit_film_name);
			System.out.println("Film: " + name.getText());
		}
	}
}
