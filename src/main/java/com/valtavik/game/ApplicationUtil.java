package com.valtavik.game;

import android.content.pm.PackageManager;
import android.util.Log;

import com.valtavik.texaspoker.GameActivity;

public class ApplicationUtil {

	/**
	 * The versionName of the manifest, read through GameActivity.context, which onCreate sets.
	 */
	public static String getApplicationVersion() {
		try {
			return GameActivity.context.getPackageManager()
					.getPackageInfo(GameActivity.context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("ApplicationUtil", "No package info", e);
			return "";
		}
	}
}
