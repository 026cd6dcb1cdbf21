/*
 * Screen that hosts a NotificationsFragment in content_frame. onCreate initializes Crittercism,
 * inflates the layout, adds the fragment and sets the action bar title typeface, while onStart and
 * onStop report to AnalyticsHelper.
 */
package io.kam.studio.notifications;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.crittercism.app.Crittercism;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.Configuration;

public class NotificationsActivity extends FragmentActivity {
	private static final String HOME_TAG = "HOME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crittercism.initialize(getApplicationContext(),
				"YOUR_CRITTERCISM_APP_ID");
		setContentView(R.layout.notifications_activity_layout);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		NotificationsFragment fragment = new NotificationsFragment();
		// Tagged HOME so the fragment manager can find this fragment by tag.
		fragmentTransaction.add(R.id.content_frame, fragment, HOME_TAG);
		fragmentTransaction.commit();

		// Set the typeface
		int titleId = getResources().getIdentifier("action_bar_title", "id",
				"android");
		TextView titleTextView = (TextView) findViewById(titleId);
		titleTextView.setTypeface(Configuration.getRegularTypeface(this));
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHelper.onStart(this, this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsHelper.onStop(this, this);
	}
}
