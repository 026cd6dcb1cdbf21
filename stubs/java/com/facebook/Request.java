// Stand-in for the Facebook SDK 3 Request: the Graph /me call, sent through the app's server setting (Configuration.rewriteUrl).
package com.facebook;

import android.os.AsyncTask;

import com.facebook.model.GraphUser;

import io.kam.studio.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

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

	/** Fetches the session's Graph user on a background thread and calls back on the main thread. */
	public void executeAsync() {
		new AsyncTask<Void, Void, Object>() {

			@Override
			protected Object doInBackground(Void... params) {
				try {
					String url = "https://graph.facebook.com/me?access_token=" + URLEncoder.encode(session.getAccessToken(), "UTF-8");
					HttpURLConnection connection = (HttpURLConnection) new URL(Configuration.rewriteUrl(url)).openConnection();
					try {
						int status = connection.getResponseCode();
						InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						for (int n; in != null && (n = in.read(buffer)) != -1;) {
							body.write(buffer, 0, n);
						}
						if (status >= 400) {
							return new FacebookRequestError("HTTP " + status + " " + body.toString("UTF-8"));
						}
						return new GraphUser(new JSONObject(body.toString("UTF-8")));
					} finally {
						connection.disconnect();
					}
				} catch (Exception e) {
					return new FacebookRequestError(e.toString());
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof GraphUser) {
					callback.onCompleted((GraphUser) result, new Response(null));
				} else {
					callback.onCompleted(null, new Response((FacebookRequestError) result));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
