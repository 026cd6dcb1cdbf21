// Stand-in for the Facebook SDK 3 Session: holds the access token that the Facebook login screen hands back; reaches no Facebook.
package com.facebook;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** Request code of the Facebook login screen started by LoginButton. */
	public static final int LOGIN_REQUEST_CODE = 0xface;
	/** Action of the Facebook login screen; its result carries the token in EXTRA_ACCESS_TOKEN. */
	public static final String LOGIN_ACTION = "com.facebook.LOGIN";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";

	private static Session activeSession;

	private String accessToken;
	private SessionState state;

	Session(String accessToken) {
		this.accessToken = accessToken;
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
