/*
 * Completes a sign-up with fields that a caller, such as the Facebook flow, can pre-fill with
 * defaults set before the view is created. The button handler validates the input and calls
 * signup(), which posts a form to the users endpoint. On success the parsed User goes to
 * onLoginListener as a new account. The request field blocks a duplicate while a call is pending,
 * and dismissing the dialog cancels that call.
 */
package io.kam.studio.authentication;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.Configuration;
import io.kam.studio.MainActivity;
import io.kam.studio.models.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupFragment extends Fragment {

	ProgressDialog dialog;
	OnLoginListener onLoginListener;

	EditText usernameText;
	EditText passwordText;
	EditText emailText;

	/**
	 * Non-null only while a sign-up is in flight; the response handlers and the dismiss listener
	 * reset it.
	 */
	StringRequest request;

	public String defaultUsername;
	public String defaultEmail;
	/**
	 * When non-null, it is sent as facebook_token and the analytics event is tagged "facebook"
	 * instead of "email".
	 */
	public String facebookToken;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View returnView = inflater.inflate(R.layout.signup_fragment_layout, container, false);

		usernameText = (EditText) returnView.findViewById(R.id.username_edit);
		usernameText.setTypeface(Configuration.getRegularTypeface(getActivity()));
		// Defaults are applied only here, so they must be set before the fragment's view is
		// created.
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

		Button signupButton = (Button) returnView.findViewById(R.id.signup_button);
		signupButton.setTypeface(Configuration.getRegularTypeface(getActivity()));
		signupButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View view) {
				String username = usernameText.getText().toString().trim();
				String password = passwordText.getText().toString().trim();
				String email = emailText.getText().toString().trim();

				// Input is trimmed, then checked for empty fields before length: a 5-character
				// password gets the too-short toast, and a 6-character one is sent.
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

		TextView almostDoneText = (TextView) returnView.findViewById(R.id.almost_done_text);
		almostDoneText.setTypeface(Configuration.getRegularTypeface(getActivity()));

		return returnView;
	}
	
    @Override
    public void onResume() {
    	super.onResume();
        getActivity().setTitle(R.string.signup);
    }

	public void signup(final String username, final String email, final String password) {
		// Ignores repeated taps while a request is pending.
		if (request != null) return;
		String endpoint = "https://api.service.example/api/users.json?apikey=YOUR_API_KEY";

		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.authenticating));
		// Dismissing the dialog, by the user or by a handler, cancels a request that is still
		// pending.
		dialog.setOnDismissListener(new ProgressDialog.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (request != null) {
					request.cancel();
					request = null;
				}
			}
		});
		dialog.show();
		
		request = new StringRequest(Request.Method.POST, endpoint, new Response.Listener<String>() {

			@Override
			public void onResponse(String responseString) {
				// Check the response
				try {
					// The response must contain user_id, token, avatar_url, username and fbuid; if
					// any is missing, a JSONException shows the unknown-error toast and the
					// listener is not called.
					JSONObject response = new JSONObject(responseString);

					User user = new User();
					user.setId(response.getLong("user_id"));
					user.auth_token = response.getString("token");
					user.avatar_url = response.getString("avatar_url");
					user.username = response.getString("username");
					user.fbuid = response.getString("fbuid");
					
					Map<String, String> analyticsParams = new HashMap<String, String>();
					analyticsParams.put("context", "Sign Up");

					if (facebookToken != null) {
						analyticsParams.put("type", "facebook");
					}else{
						analyticsParams.put("type", "email");
					}

					AnalyticsHelper.track(getActivity(), "Sign Up", analyticsParams);

					if (onLoginListener != null) {
						onLoginListener.OnLoginSucceded(user, true);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
				}
				// Cleared before dismiss() so the dismiss listener does not cancel the request
				// that has just finished.
				request = null;
				dialog.dismiss();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LoginActivity.parseAuthenticationError(getActivity(), error);

				request = null;
				dialog.dismiss();
			}
		}) {
			/** Form parameters of the signup request */
			@Override
			public Map<String, String> getParams() {				
				// Volley sends these entries as a form-encoded POST body; facebook_token is added
				// only when a token was supplied.
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", username);
				params.put("email", email);
				params.put("password", password);
				params.put("age_confirmation", "1");

				if (facebookToken != null) {
					params.put("facebook_token", facebookToken);
				}

				return params;
			}
		};
		request.setTag(getActivity());
		MainActivity.getRequestQueue(getActivity()).add(request);	
	}
}
