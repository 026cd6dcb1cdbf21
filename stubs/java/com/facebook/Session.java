// Stand-in for the Facebook SDK 3 Session: holds the access token and Graph user that the Facebook login screen hands back; reaches no Facebook.
package com.facebook;

import org.json.JSONObject;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** Request code of the Facebook login screen started by LoginButton. */
	public static final int LOGIN_REQUEST_CODE = 0xface;
	/**
	 * Action of the Facebook login screen; its result carries the token in EXTRA_ACCESS_TOKEN and
	 * the signed-in Graph user as a JSON object string in EXTRA_GRAPH_USER.
	 */
	public static final String LOGIN_ACTION = "com.facebook.LOGIN";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_GRAPH_USER = "graph_user";

	private static Session activeSession;

	private String accessToken;
	private SessionState state;
	final JSONObject graphUser;

	Session(String accessToken, JSONObject graphUser) {
		this.accessToken = accessToken;
		this.graphUser = graphUser;
		this.state = SessionState.OPENED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	static void setActiveSession(Session session) {
		activeSession = session;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public SessionState getState() {
		return state;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
		if (activeSession == this) {
			activeSession = null;
		}
	}
}
