// Stand-in for the Facebook SDK 3 LoginButton: a tap starts the Facebook login screen for the set fragment's result.
package com.facebook.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

	private List<String> readPermissions = new ArrayList<String>();
	private Fragment fragment;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Session.LOGIN_ACTION);
				intent.putStringArrayListExtra("permissions", new ArrayList<String>(readPermissions));
				// Unlike the SDK's button, a tap never offers logout for an open session, and
				// there is no activity fallback without a fragment.
				fragment.startActivityForResult(intent, Session.LOGIN_REQUEST_CODE);
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
}
