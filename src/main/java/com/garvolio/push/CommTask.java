/*
 * Timer task that PushMsgService runs periodically to fetch one push message and show it. A run
 * does nothing until a token id is stored. It then calls HttpUtil.getPushMsg up to three times and
 * stops at the first non-null map, handing title, description and message to Notifier only when
 * all three are non-empty.
 */
package com.garvolio.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.TimerTask;

public class CommTask extends TimerTask {

	private static final String LOGTAG = LogUtil.makeLogTag(Notifier.class);
	private String notificationId = "1301396754";
	private Context context;
	private String host;
	private int port;
	private SharedPreferences sharedPrefs;
	
	public CommTask (Context context) {
		this.context = context;
	}
	
	@Override
	public void run() {
		Log.d(LOGTAG, "CommTask.run() triggered.");
		if (!this.isTokenIdExists()) {
			Log.i(LOGTAG, "CommTask.run(), tokenId is not set.");
			return;
		}
		// getPushMsg returns null only after a caught exception, so the retries cover request
		// failures; an incomplete map still ends the run at the return below.
		for (int i = 0; i < 3; i++) {
			Map<String, String> data = HttpUtil.getPushMsg(this.context);
			if (data != null) {
				String title = data.get(Constants.NOTIFICATION_TITLE);
				String content = data.get(Constants.NOTIFICATION_MESSAGE);
				String descr = data.get(Constants.NOTIFICATION_DESCRIPTION);
				if (title != null && !"".equals(title) &&
						content != null && !"".equals(content) &&
						descr != null && !"".equals(descr)) {
					Notifier notifier = new Notifier(this.context);
					notifier.notify(notificationId, title, descr, content);
				}
				Log.i(LOGTAG, "CommTask.run(), title:" + title + ", content:" + content);
				return;
			}
		}
	}

	private boolean isTokenIdExists() {
		SharedPreferences sharedPrefs = this.context.getSharedPreferences(
				Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		String tokenId = sharedPrefs.getString(Constants.TOKEN_ID, "");
		if (!"".equals(tokenId)) {
			return true;
		} else {
			return false;
		}
	}

}
