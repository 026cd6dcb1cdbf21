// Stand-in of the ad SDK (appbooster.jar): its log helper, writing to android.util.Log.
package com.norvinex.appbooster.jar;

import android.util.Log;

public class af_Log {

	// verbose and debug lines are written only when set
	public static boolean m_logDebugMessages = false;

	public static void v(String tag, String msg) {
		if (m_logDebugMessages) Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (m_logDebugMessages) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	// performance traces
	public static void p(String tag, String msg) {
		Log.i(tag, msg);
	}
}
