// Stand-in for the Facebook SDK 3 UiLifecycleHelper: opens the session from the Facebook login screen's result and tells the callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class UiLifecycleHelper {

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != Session.LOGIN_REQUEST_CODE) return;
		if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(Session.EXTRA_ACCESS_TOKEN) == null) return;
		JSONObject graphUser = null;
		try {
			graphUser = new JSONObject(data.getStringExtra(Session.EXTRA_GRAPH_USER));
		} catch (Exception e) {
			// The login screen gave no user: Graph requests of this session fail.
		}
		Session session = new Session(data.getStringExtra(Session.EXTRA_ACCESS_TOKEN), graphUser);
		Session.setActiveSession(session);
		callback.call(session, session.getState(), null);
	}

	// The stand-in keeps no state across the host's lifecycle: the session lives in Session.
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
