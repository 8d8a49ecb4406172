/*
 * Holds app-wide runtime state in static fields and mirrors the user's settings, login details,
 * current city, location and ticket list into one private SharedPreferences file. initconfig loads
 * the saved values into the statics, and the city and ticket list into DataCacheManagement, so it
 * has to run before code reads them; until then they hold their initializer values. Each save
 * method writes with commit, and most also update the matching static. saveLoadState, saveMyTicket
 * and saveLocationState change only the file, so their values reach memory on the next initconfig.
 */
package com.qualatec.piaolala;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.widget.Toast;

import com.qualatec.piaolala.business.Data.DataCacheManagement;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 应用程序全局配置：运行时参数，及保存在 SharedPreferences 中的用户设置
 */
public class PiaolalaRuntime extends Application {

	private static final String PREFS_NAME = "piaolala_config";

	/** 当前显示的界面 */
	public Activity curActivity;

	public static int TOAST_DURATION = Toast.LENGTH_SHORT;
	/** 安装后第一次运行；本次运行期间不变，saveLoadState 只改写保存的值 */
	public static boolean isFirstLoad = true;
	/** 是否显示提示对话框 */
	public static boolean dialogShow = true;
	/** 输入框是否可用 */
	public static boolean editTextStatus = true;

	public static String userName;
	public static String password;
	public static String unionUserId;
	public static String unionNickName;
	public static String userInfoObject;
	public static String imageUrl;

	/**
	 * Kept apart from the saved strings: the setters change only these fields, while
	 * saveLocationState changes only the stored text.
	 */
	private static double userIdLatitude = 0;
	private static double userIdLongitude = 0;

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 读取保存的配置
	 */
	public static void initconfig(Context context) {
		SharedPreferences prefs = getPrefs(context);
		isFirstLoad = prefs.getBoolean("isFirstLoad", true);
		dialogShow = prefs.getBoolean("dialogShow", true);
		// Null defaults leave the account fields null when no login was saved, which is also what
		// logout stores.
		userName = prefs.getString("userName", null);
		password = prefs.getString("password", null);
		unionUserId = prefs.getString("unionUserId", null);
		unionNickName = prefs.getString("unionNickName", null);
		userInfoObject = prefs.getString("userInfoObject", null);
		imageUrl = prefs.getString("imageUrl", null);
		String city = prefs.getString("curCity", null);
		// A missing city leaves DataCacheManagement.curCity at whatever it already held instead of
		// overwriting it with null.
		if (city != null) {
			DataCacheManagement.curCity = city;
		}
		// Location is stored as text; a missing key parses "0" to 0.0, but stored text that is not
		// a number makes parseDouble throw NumberFormatException out of initconfig.
		userIdLongitude = Double.parseDouble(prefs.getString("longitude", "0"));
		userIdLatitude = Double.parseDouble(prefs.getString("latitude", "0"));
		// An empty stored list, which is the default and what logout saves, yields null rather
		// than an empty JSONArray; text that is not a valid JSON array also ends as null through
		// the catch.
		String myTicket = prefs.getString("myTicket", "");
		try {
			DataCacheManagement.myTicketDataArray = myTicket.length() == 0 ? null : new JSONArray(myTicket);
		} catch (JSONException e) {
			DataCacheManagement.myTicketDataArray = null;
		}
	}

	public static void initTipConfig(Context context) {
		// Rereads only the dialog flag, without loading any of the other saved values.
		dialogShow = getPrefs(context).getBoolean("dialogShow", true);
	}

	public static void saveDialogShow(Context context, boolean show) {
		// Updates memory and disk together, so a later initTipConfig returns the same value.
		dialogShow = show;
		getPrefs(context).edit().putBoolean("dialogShow", show).commit();
	}

	/**
	 * 保存首次运行标志及当前城市；城市为 null 时保留已保存的城市
	 */
	public static void saveLoadState(Context context, boolean firstLoad, String city) {
		// Both values go into one editor, so a single commit writes them together.
		Editor editor = getPrefs(context).edit();
		editor.putBoolean("isFirstLoad", firstLoad);
		if (city != null) {
			editor.putString("curCity", city);
		}
		editor.commit();
	}

	public static void saveImageUrl(Context context, String url) {
		imageUrl = url;
		getPrefs(context).edit().putString("imageUrl", url).commit();
	}

	/**
	 * 保存登录账号；null 清除
	 */
	public static void saveUserInfo(Context context, String name, String pwd) {
		userName = name;
		password = pwd;
		getPrefs(context).edit().putString("userName", name).putString("password", pwd).commit();
	}

	/**
	 * 保存第三方登录账号；null 清除
	 */
	public static void saveUnionUserInfo(Context context, String userId, String nickName) {
		unionUserId = userId;
		unionNickName = nickName;
		getPrefs(context).edit().putString("unionUserId", userId).putString("unionNickName", nickName).commit();
	}

	public static void saveUserInfoObject(Context context, String info) {
		userInfoObject = info;
		getPrefs(context).edit().putString("userInfoObject", info).commit();
	}

	public static void saveMyTicket(Context context, String tickets) {
		// The text is not parsed here; DataCacheManagement.myTicketDataArray keeps its old value
		// until it is set elsewhere or initconfig reloads it.
		getPrefs(context).edit().putString("myTicket", tickets).commit();
	}

	public static void saveLocationState(Context context, String longitude, String latitude) {
		// Only the stored strings change; getUserIdLatitude and getUserIdLongitude keep returning
		// the in-memory values until a setter or initconfig updates them.
		getPrefs(context).edit().putString("longitude", longitude).putString("latitude", latitude).commit();
	}

	public static double getUserIdLatitude() {
		return userIdLatitude;
	}

	public static double getUserIdLongitude() {
		return userIdLongitude;
	}

	public static void setUserIdLatitude(double latitude) {
		userIdLatitude = latitude;
	}

	public static void setUserIdLongitude(double longitude) {
		userIdLongitude = longitude;
	}
}
