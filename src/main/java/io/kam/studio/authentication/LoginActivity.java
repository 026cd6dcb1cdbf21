package io.kam.studio.authentication;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.Session;
import com.google.gson.Gson;

import io.kam.app.R;
import io.kam.studio.models.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up and sign-in screens. Started for result (12289) by screens that need an account; ends
 * with RESULT_OK once the server accepted one. Also keeps the signed-in session.
 */
public class LoginActivity extends FragmentActivity implements OnLoginListener {

	private static final String PREFERENCES = "session";
	private static final String SESSION_KEY = "user";

	/** The one shared signed-in user, kept while the preferences hold the same session. */
	private static User session;
	private static String sessionJson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity_layout);

		if (savedInstanceState == null) {
			SignupExtendedFragment fragment = new SignupExtendedFragment();
			fragment.onLoginListener = this;
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
		}
	}

	@Override
	public void OnLoginSucceded(User user, boolean newAccount) {
		saveSession(this, user);
		setResult(RESULT_OK);
		finish();
	}

	public static User session(Context context) {
		String json = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(SESSION_KEY, null);
		if (json == null) {
			return null;
		}
		if (!json.equals(sessionJson)) {
			session = new Gson().fromJson(json, User.class);
			sessionJson = json;
		}
		return session;
	}

	public static boolean isAuthenticated(Context context) {
		User user = session(context);
		return user != null && user.auth_token != null;
	}

	/** Stores the user as the session (null signs out), kept across starts. */
	public static void saveSession(Context context, User user) {
		session = user;
		sessionJson = user == null ? null : new Gson().toJson(user);
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(SESSION_KEY, sessionJson).commit();
	}

	/** Shows the server's message for a failed sign-in or sign-up, else a generic one. */
	public static void parseAuthenticationError(Context context, VolleyError error) {
		String message = context.getString(R.string.error_unknown);
		if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
			try {
				JSONObject response = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
				message = response.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (java.io.UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/** Closes the Facebook session and forgets its token. */
	public static void callFacebookLogout(Context context) {
		Session facebookSession = Session.getActiveSession();
		if (facebookSession != null) {
			facebookSession.closeAndClearTokenInformation();
		}
	}
}
