/*
 * Shows the sign-up screen, which offers email sign-up behind an age confirmation and a Facebook
 * login button. An email sign-up goes from the button handler to signup(), which posts a form and,
 * on success, hands the new User to onLoginListener. A Facebook login reaches onSessionStateChange
 * through uiHelper, and then signin() tries to sign in with the session token. If the server
 * answers with a 4xx, prepareForSignup() fetches the Graph user and goToSignup() opens a
 * pre-filled SignupFragment. The request fields and the shared dialog work together: a non-null
 * request blocks a second call, and dismissing the dialog cancels whatever is still pending.
 */
package io.kam.studio.authentication;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.Configuration;
import io.kam.studio.MainActivity;
import io.kam.studio.models.User;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupExtendedFragment extends Fragment {

	/**
	 * One progress dialog shared by signin, signup and prepareForSignup; each signin or signup
	 * call replaces it with a new instance.
	 */
	ProgressDialog dialog;
	OnLoginListener onLoginListener;

	EditText usernameText;
	EditText passwordText;
	EditText emailText;

	/**
	 * Each request field is non-null only while its call is in flight and acts as the guard
	 * against starting a duplicate; the response handlers and the dialog's dismiss listener reset
	 * it to null.
	 */
	JsonObjectRequest signinRequest;
	StringRequest signupRequest;
	Request facebookRequest;

	/**
	 * These defaults are only copied into the fields in onCreateView, so they take effect only if
	 * set before the view is created.
	 */
	public String defaultUsername;
	public String defaultEmail;
	/**
	 * Read when the signup form is built; when it is non-null it is sent as facebook_token.
	 */
	public String facebookToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The callback field is already initialised here, because field initialisers run at
        // construction, before onCreate.
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
        
		AnalyticsHelper.track(getActivity(), "View: Sign Up");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View returnView = inflater.inflate(R.layout.signup_extended_fragment_layout, container, false);

		usernameText = (EditText) returnView.findViewById(R.id.username_edit);
		usernameText.setTypeface(Configuration.getRegularTypeface(getActivity()));
		if (defaultUsername != null) {
			usernameText.setText(defaultUsername);
		}

		passwordText = (EditText) returnView.findViewById(R.id.password_edit);
		passwordText.setTypeface(Configuration.getRegularTypeface(getActivity()));

		emailText = (EditText) returnView.findViewById(R.id.email_edit);
		emailText.setTypeface(Configuration.getRegularTypeface(getActivity()));
		if (defaultEmail != null) {
			emailText.setText(defaultEmail);
		}

		final Switch ageSwitch = (Switch) returnView.findViewById(R.id.age_switch);

		TextView ageText = (TextView) returnView.findViewById(R.id.age_text);
		ageText.setTypeface(Configuration.getRegularTypeface(getActivity()));

		Button signupButton = (Button) returnView.findViewById(R.id.signup_button);
		signupButton.setTypeface(Configuration.getRegularTypeface(getActivity()));
		signupButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The age switch is checked before any field validation, so an unchecked switch
				// always shows the age error and nothing else.
				if (ageSwitch.isChecked() == false) {
					Toast.makeText(getActivity(), R.string.confirm_age_error, Toast.LENGTH_LONG).show();
					return;
				}

				// Values are trimmed before the checks, so a password entered as "  abc12  "
				// counts as "abc12", which is 5 characters long.
				String username = usernameText.getText().toString().trim();
				String password = passwordText.getText().toString().trim();
				String email = emailText.getText().toString().trim();

				// Empty fields are rejected first, then passwords under 6 characters: "12345"
				// shows the too-short toast, while "123456" goes on to signup().
				if (username.length() > 0 && password.length() > 0 && email.length() > 0 ) {
					if (password.length() < 6) {
						Toast.makeText(getActivity(), getString(R.string.error_password_too_short), Toast.LENGTH_SHORT).show();
					}else{
						signup(username, email, password);
					}
				} else {
					Toast.makeText(getActivity(), getString(R.string.error_empty_username_email_password), Toast.LENGTH_SHORT).show();
				}
			}
		});

		TextView loginText = (TextView) returnView.findViewById(R.id.signup_already_signin_text);
		loginText.setTypeface(Configuration.getRegularTypeface(getActivity()));
		loginText.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToLogin();
			}
		});

		TextView signUpWithEmailText = (TextView) returnView.findViewById(R.id.signup_or_signup_with_email_text);
		signUpWithEmailText.setTypeface(Configuration.getRegularTypeface(getActivity()));

		LoginButton fbAuthButton = (LoginButton) returnView.findViewById(R.id.facebook_login_button);
        // Only the email permission is requested; prepareForSignup later reads that email from the
        // Graph user's "email" property.
        fbAuthButton.setReadPermissions(Arrays.asList("email"));
        // Binding the button to this fragment routes the login result to this fragment's
        // onActivityResult, which passes it on to uiHelper.
        fbAuthButton.setFragment(this);

		return returnView;
	}
	
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.signup);
        uiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook session would not finish opening, and callback
        // would never run.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }
    
    private UiLifecycleHelper uiHelper;

    private final Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    /**
     * An opened session always starts a token sign-in with the active session; a closed session is
     * only logged.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            Log.i("LOGIN FRAGMENT", "Logged in...");
            signin(null, null, Session.getActiveSession());
        } else if (state.isClosed()) {
            Log.i("LOGIN FRAGMENT", "Logged out...");
        }
    }

	public void signin(final String username, final String password, final Session facebookSession) {
		// Ignores any call made while a sign-in is still pending, such as a repeated session-open
		// event.
		if (signinRequest != null) return;
		String endpoint = "https://api.service.example/api/sessions.json?apikey=YOUR_API_KEY";

		JSONObject params = new JSONObject();
		try {
			// The body carries either login and password or a facebook_token, never both.
			if (facebookSession == null) {
				params.put("login", username);
				params.put("password", password);
			}else{
				params.put("facebook_token", facebookSession.getAccessToken());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.authenticating));
		// Dismissal comes from the user or from the handlers below. It cancels a pending sign-in
		// and drops facebookRequest, which makes a later Graph callback skip navigation.
		dialog.setOnDismissListener(new ProgressDialog.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (signinRequest != null) {
					signinRequest.cancel();
					signinRequest = null;
				}
				facebookRequest = null;
			}
		});
		dialog.show();

		signinRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, endpoint, params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// Check the response
				try {
					// All five keys are required: if any is missing, getLong or getString throws
					// JSONException, the error toast is shown and the listener is not called.
					User user = new User();
					user.setId(response.getLong("user_id"));
					user.auth_token = response.getString("token");
					user.avatar_url = response.getString("avatar_url");
					user.username = response.getString("username");
					user.fbuid = response.getString("fbuid");

					Map<String, String> analyticsParams = new HashMap<String, String>();
					analyticsParams.put("context", "Sign Up");

					if (facebookSession != null) {
						analyticsParams.put("type", "facebook");
					}else{
						analyticsParams.put("type", "email");
					}

					AnalyticsHelper.track(getActivity(), "Sign In", analyticsParams);

					if (onLoginListener != null) {
						// false marks an existing account being signed in; signup() passes true.
						onLoginListener.OnLoginSucceded(user, false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
				}
				// Cleared before dismiss() so the dismiss listener does not cancel a request that
				// has already finished.
				signinRequest = null;
				dialog.dismiss();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Only a 4xx from a Facebook sign-in leads to sign-up. For example, 404 with a
				// session goes to prepareForSignup, while 404 without a session, any 500, or no
				// network response shows the error.
				if (error != null && error.networkResponse != null) {
					if (error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode < 500) {
						if (facebookSession != null) {
							// No account for this Facebook session yet: continue with sign up
							prepareForSignup(facebookSession, dialog);
							signinRequest = null;
							return;
						}else{
							LoginActivity.parseAuthenticationError(getActivity(), error);
						}
					}else{
						LoginActivity.parseAuthenticationError(getActivity(), error);
					}
				}else{
					LoginActivity.parseAuthenticationError(getActivity(), error);
				}

				// Every error path that reaches this line also logs out of Facebook.
				LoginActivity.callFacebookLogout(getActivity());

				signinRequest = null;
				dialog.dismiss();
			}
		});
		signinRequest.setTag(getActivity());
		MainActivity.getRequestQueue(getActivity()).add(signinRequest);
	}


	private void prepareForSignup(final Session session, final Dialog dialog) {

		// The dialog passed in is the one signin opened; it stays visible until this Graph call
		// completes.
		facebookRequest = Request.newMeRequest(session,
				new Request.GraphUserCallback() {

			// callback after Graph API response with user object
			@Override
			public void onCompleted(GraphUser user, com.facebook.Response response) {
				// facebookRequest is null once the dialog has been dismissed, and a different
				// active session means this one was replaced; in either case the result is not
				// used.
				if (facebookRequest != null) {
					if (session == Session.getActiveSession()) {
						if (user != null) {
							// Navigates to SignupFragment, not to this class, pre-filled with the
							// Graph user's username, email and token.
							goToSignup(user.getUsername(), (String) user.getProperty("email"), session.getAccessToken());
						}
					}
					if (response.getError() != null) {
					}
				}
				facebookRequest = null;
				dialog.dismiss();
			}
		});

		facebookRequest.executeAsync();
	}

	public void signup(final String username, final String email, final String password) {
		// Ignores the call while a sign-up is pending, so repeated taps send only one request.
		if (signupRequest != null) return;
		String endpoint = "https://api.service.example/api/users.json?apikey=YOUR_API_KEY";

		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.authenticating));
		dialog.setOnDismissListener(new ProgressDialog.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (signupRequest != null) {
					signupRequest.cancel();
					signupRequest = null;
				}
			}
		});
		dialog.show();

		// A StringRequest whose getParams override supplies a form body; the response text is
		// parsed as JSON by hand below.
		signupRequest = new StringRequest(com.android.volley.Request.Method.POST, endpoint, new Response.Listener<String>() {

			@Override
			public void onResponse(String responseString) {
				// Check the response
				try {
					JSONObject response = new JSONObject(responseString);

					User user = new User();
					user.setId(response.getLong("user_id"));
					user.auth_token = response.getString("token");
					user.avatar_url = response.getString("avatar_url");
					user.username = response.getString("username");
					user.fbuid = response.getString("fbuid");
					
					Map<String, String> analyticsParams = new HashMap<String, String>();
					analyticsParams.put("context", "Sign Up");
					analyticsParams.put("type", "email");

					AnalyticsHelper.track(getActivity(), "Sign Up", analyticsParams);

					if (onLoginListener != null) {
						// true tells the listener that a new account was created.
						onLoginListener.OnLoginSucceded(user, true);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
				}
				// Cleared before dismiss() for the same reason as in signin: the finished request
				// must not be cancelled.
				signupRequest = null;
				dialog.dismiss();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LoginActivity.parseAuthenticationError(getActivity(), error);

				signupRequest = null;
				dialog.dismiss();
			}
		}) {
			/** Form parameters of the signup request */
			@Override
			public Map<String, String> getParams() {				
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", username);
				params.put("email", email);
				params.put("password", password);
				// The click handler only calls signup() when the age switch is on, so this field
				// is sent as "1".
				params.put("age_confirmation", "1");

				if (facebookToken != null) {
					params.put("facebook_token", facebookToken);
				}

				return params;
			}
		};
		signupRequest.setTag(getActivity());
		MainActivity.getRequestQueue(getActivity()).add(signupRequest);	
	}

	private void goToLogin() {
		FragmentManager fragmentManager = getFragmentManager();

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Added to the back stack so that Back returns to this screen.
		fragmentTransaction.addToBackStack(null);

		LoginFragment fragment = new LoginFragment();
		// The listener is handed on so the next screen reports success to the same receiver.
		fragment.onLoginListener = onLoginListener;

		fragmentTransaction.replace(R.id.content_frame, fragment);
		fragmentTransaction.commit();
	}

	private void goToSignup(String username, String email, String facebookToken) {
		FragmentManager fragmentManager = getFragmentManager();

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.addToBackStack(null);

		SignupFragment fragment = new SignupFragment();
		// Each value is assigned only if it is non-null, so a missing Graph field leaves the
		// target's default unset and its edit text empty.
		if (username != null) {
			fragment.defaultUsername = username;
		}
		if (email != null) {
			fragment.defaultEmail = email;
		}
		if (facebookToken != null) {
			fragment.facebookToken = facebookToken;
		}
		fragment.onLoginListener = onLoginListener;

		fragmentTransaction.replace(R.id.content_frame, fragment);
		fragmentTransaction.commit();
	}
}
