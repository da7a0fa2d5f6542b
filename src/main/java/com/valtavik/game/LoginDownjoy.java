package com.valtavik.game;

import android.app.Activity;

import com.downjoy.Downjoy;

/**
 * The game's link to the Downjoy SDK: GameActivity hands it its lifecycle, and the exit dialog
 * ends the game through OnExit.
 */
public class LoginDownjoy {
	private static Activity activity;
	private static Downjoy downjoy;

	public static void initSDK(Activity gameActivity) {
		activity = gameActivity;
		downjoy = Downjoy.getInstance();
	}

	public static void onResume() {
		downjoy.resume(activity);
	}

	public static void onPause() {
		downjoy.pause();
	}

	public static void OnDestory() {
		downjoy.destroy();
	}

	public static void OnExit() {
		activity.finish();
	}
}
