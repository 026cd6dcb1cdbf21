// Stand-in for the Facebook SDK 3 Request: the Graph /me call, answered from the user the Facebook login screen handed to the session.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** Calls back on the main thread, later, as a network answer would. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (session.graphUser != null && session.getAccessToken() != null) {
					callback.onCompleted(new GraphUser(session.graphUser), new Response(null));
				} else {
					callback.onCompleted(null, new Response(new FacebookRequestError("No Graph user for this session")));
				}
			}
		});
	}
}
