/*
 * Stand-in for UnionPay's UPOMP plug-in (a billing service, not rebuilt): the package name the
 * plug-in reports back to.
 */
package com.unionpay.upomp.bypay.util;

public class Utils {
	static String packageName;

	public static void setPackageName(String name) {
		packageName = name;
	}
}
