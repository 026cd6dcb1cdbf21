// Stand-in of the ad SDK (appbooster.jar): the engagement notifications manager, which shows no notifications.
package com.norvinex.appbooster.jar;

import android.content.Context;

public class af_NotificationsManager {

	private static boolean sInitialized = false;

	public static void init(Context c, String apiKey, boolean enabled) {
		sInitialized = apiKey != null && enabled;
	}

	public static boolean sdkOK() {
		return sInitialized;
	}

	public static void resume(Context c) {
	}

	public static void pause() {
	}

	public static void sendDeviceDataOnInstall(Context c, String apiKey) {
	}
}
