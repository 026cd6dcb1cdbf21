// Stand-in for the Facebook login screen (a sign-in service): answers LoginButton with a token and a Graph user made from the username and email typed on it; reaches no Facebook.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText username = new EditText(this);
		username.setHint("Username");
		final EditText email = new EditText(this);
		email.setHint("Email");
		Button next = new Button(this);
		next.setText("Continue");
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String address = email.getText().toString().trim().toLowerCase();
				if (address.length() == 0) return;
				try {
					JSONObject graphUser = new JSONObject().put("username", username.getText().toString().trim()).put("email", address);
					// The same email gives the same token each time, so its account is found again.
					String token = "fb-" + UUID.nameUUIDFromBytes(address.getBytes("UTF-8"));
					setResult(RESULT_OK, new Intent().putExtra(Session.EXTRA_ACCESS_TOKEN, token)
							.putExtra(Session.EXTRA_GRAPH_USER, graphUser.toString()));
				} catch (Exception e) {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		});
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.addView(username);
		form.addView(email);
		form.addView(next);
		setContentView(form);
	}
}
