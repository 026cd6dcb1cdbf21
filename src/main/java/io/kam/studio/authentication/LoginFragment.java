/*
 * Sign-in screen that reuses the sign-up fragment's inherited username and password fields and its
 * signin call, but inflates its own layout. The label, fields and button use the regular typeface.
 * A click trims both values and sends them with no Facebook session. If either value is empty
 * after trimming, a toast appears and no request is sent.
 */
package io.kam.studio.authentication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.kam.app.R;
import io.kam.studio.Configuration;

/**
 * Sign-in with username or email and password, opened from the sign-up screen. It sends the
 * sign-up screen's signin without a Facebook session.
 */
public class LoginFragment extends SignupExtendedFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View returnView = inflater.inflate(R.layout.login_fragment_layout, container, false);

		TextView loginText = (TextView) returnView.findViewById(R.id.login_user_or_email_text);
		loginText.setTypeface(Configuration.getRegularTypeface(getActivity()));

		// Assigned to inherited fields rather than locals, so code in the parent fragment sees
		// this layout's views.
		usernameText = (EditText) returnView.findViewById(R.id.username_edit);
		usernameText.setTypeface(Configuration.getRegularTypeface(getActivity()));

		passwordText = (EditText) returnView.findViewById(R.id.password_edit);
		passwordText.setTypeface(Configuration.getRegularTypeface(getActivity()));

		Button signinButton = (Button) returnView.findViewById(R.id.signin_button);
		signinButton.setTypeface(Configuration.getRegularTypeface(getActivity()));
		signinButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Trimmed as on sign-up, where the password was trimmed before it was sent.
				String username = usernameText.getText().toString().trim();
				String password = passwordText.getText().toString().trim();

				// Both values must be non-empty after trimming; for example, "  " trims to length
				// 0 and is rejected.
				if (username.length() > 0 && password.length() > 0) {
					signin(username, password, null);
				} else {
					Toast.makeText(getActivity(), getString(R.string.error_empty_username_password), Toast.LENGTH_SHORT).show();
				}
			}
		});

		return returnView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on each resume rather than at creation, so the title comes back when this screen
		// shows again after another.
		getActivity().setTitle(R.string.signin);
	}
}
