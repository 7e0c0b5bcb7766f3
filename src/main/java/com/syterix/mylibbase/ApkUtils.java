/*
 * Asks the PackageManager whether a package is installed and for its versionCode. Both go through
 * one lookup, which gives null for a null context or name, or for an unknown package.
 */
package com.syterix.mylibbase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApkUtils {
	public static boolean isAppInstalled(Context context, String pkg) {
		return packageInfo(context, pkg) != null;
	}

	/** The versionCode of an installed package, -1 when it is not installed. */
	public static int getAPPVersionCode(Context context, String pkg) {
		PackageInfo info = packageInfo(context, pkg);
		return info != null ? info.versionCode : -1;
	}

	private static PackageInfo packageInfo(Context context, String pkg) {
		if (context == null || pkg == null) {
			return null;
		}
		try {
			return context.getPackageManager().getPackageInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
