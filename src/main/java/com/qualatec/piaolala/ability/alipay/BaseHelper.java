/*
 * Groups small helpers used around payment: logging, a one-button alert, a progress dialog, and
 * great-circle distance between two coordinates in kilometres.
 */
package com.qualatec.piaolala.ability.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

/**
 * 支付辅助：日志、提示框、进度框，及两点间距离
 */
public class BaseHelper {

	/** 地球半径（公里） */
	private static final double EARTH_RADIUS = 6378.137;

	public static void log(String tag, String info) {
		Log.i(tag, info);
	}

	public static void showDialog(Activity context, String title, String message, int icon) {
		new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}

	/**
	 * 两点间的球面距离（公里），参数为纬度、经度（度）
	 */
	public static double DistanceOfTwoPointsDouble(double lat1, double lng1, double lat2, double lng2) {
		// Haversine formula, with a and b the latitude and longitude differences in radians. Two
		// points one degree of latitude apart on one meridian give a ≈ 0.017453, s ≈ 0.017453 and
		// about 111.32 km after scaling by the radius.
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}

	/**
	 * 显示用的距离，如 "2.3公里"
	 */
	public static String DistanceOfTwoPoints(double lat1, double lng1, double lat2, double lng2) {
		// The format rounds to one decimal, so 111.32 becomes "111.3公里".
		return String.format("%.1f公里", DistanceOfTwoPointsDouble(lat1, lng1, lat2, lng2));
	}
}
