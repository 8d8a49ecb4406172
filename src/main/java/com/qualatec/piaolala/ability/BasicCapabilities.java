/*
 * Reads this app's own version code and name from the package manager, returning 0 or an empty
 * string when the lookup fails instead of throwing.
 */
package com.qualatec.piaolala.ability;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 应用基本信息
 */
public class BasicCapabilities {

	/**
	 * Any lookup failure is swallowed and reported as null, which both getters turn into their
	 * fallback values.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static int getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static String getAppVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}
}
