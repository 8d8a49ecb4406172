/*
 * Replaces LocalActivityManager for tests configured with it. Activities are kept by id. The first
 * startActivity call for an id builds the activity from the intent's component class and drives it
 * through create, start, postCreate and resume. Later calls with that id reuse the same activity
 * and ignore the new intent. The last id started becomes the current one.
 */
package com.qualatec.piaolala;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric cannot launch the activities of an activity group; this runs each one as Android would,
 * created and resumed, and hands its window to the group.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	/**
	 * A LinkedHashMap keeps start order, so dispatchDestroy visits the activities in the order
	 * they were started.
	 */
	private final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<String, ActivityController<? extends Activity>>();
	private String currentId;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> controller = activities.get(id);
		if (controller == null) {
			try {
				// The intent must name a component class; an unknown class is rethrown as
				// IllegalStateException.
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				controller = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			activities.put(id, controller);
		}
		currentId = id;
		return controller.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = activities.get(id);
		return controller == null ? null : controller.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return getActivity(currentId);
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> controller : activities.values()) {
			// Activities are finished only when the group is finishing; they are not driven
			// through destroy.
			if (finishing) {
				controller.get().finish();
			}
		}
	}
}
