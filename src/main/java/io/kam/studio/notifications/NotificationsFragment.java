/*
 * Shows the notifications feed in a list backed by an ActivityFeedAdapter. onCreate builds the
 * adapter and registers this fragment as its listener. onCreateView binds the list, starts a load
 * and turns on the refresh spinner, which the adapter's update callbacks turn off. Taps push
 * collection, collage or profile fragments, and onPause cancels the adapter's pending requests.
 */
package io.kam.studio.notifications;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import io.kam.app.R;
import io.kam.studio.KamioFragment;
import io.kam.studio.MainActivity;
import io.kam.studio.MainFragmentPagerAdapter;
import io.kam.studio.gallery.ActivityFeedAdapter;
import io.kam.studio.gallery.CollageFragment;
import io.kam.studio.gallery.CollectionFragment;
import io.kam.studio.models.UdonActivity;
import io.kam.studio.profile.ProfileFragment;
import io.kam.studio.util.OnAdapterUpdateListener;

public class NotificationsFragment extends KamioFragment implements
		OnAdapterUpdateListener, ActivityFeedAdapter.OnNotificationItemActionListener,
		MainFragmentPagerAdapter.MainFragmentPagerInterface {
	/**
	 * Read once in onCreate; only the width is passed to the adapter.
	 */
	DisplayMetrics outMetrics;
	ActivityFeedAdapter adapter;
	MenuItem refreshMenuItem;
	/**
	 * Remembers that a refresh is running even while no menu item exists yet, so
	 * onCreateOptionsMenu can show the spinner later.
	 */
	boolean refreshing;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// Built in onCreate rather than onCreateView, so the same adapter and its listeners are
		// kept when only the view is rebuilt.
		adapter = new ActivityFeedAdapter(getActivity(),
				R.layout.notification_item_layout, getActivity(),
				outMetrics.widthPixels, ActivityFeedAdapter.FEED_TYPE.NOTIFICATIONS_FEED, 0, 0,
				false);
		adapter.onNotificationItemActionListener = this;
		adapter.onAdapterUpdateListener = this;
		adapter.eventContext = "notifications";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View returnView = inflater.inflate(
				R.layout.notifications_fragment_layout, container, false);
		ListView notificationsList = (ListView) returnView
				.findViewById(R.id.notifications_list);
		notificationsList.setAdapter(adapter);
		notificationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				UdonActivity notification = adapter.getItem(position);
				// A row of view type 0 opens a collection screen for the keys collection.favorite
				// or collection.comment, and a collage screen for any other key. Type 3 opens the
				// actor's profile, and other types ignore the tap.
				if (adapter.getItemViewType(position) == 0) {
					if (notification.key
							.equalsIgnoreCase("collection.favorite")
							|| notification.key
									.equalsIgnoreCase("collection.comment")) {
						CollectionFragment fragment = new CollectionFragment();
						fragment.collection = notification.collection;
						pushFragment(fragment);
					} else {
						CollageFragment fragment = new CollageFragment();
						fragment.collage = notification.collage;
						pushFragment(fragment);
					}

				} else if (adapter.getItemViewType(position) == 3) {
					ProfileFragment fragment = new ProfileFragment();
					fragment.user = notification.user;
					fragment.showsLocalProfile = false;
					pushFragment(fragment);
				}
			}
		});
		// The flag is set before the load starts; onAdapterUpdated or onAdapterUpdateError clears
		// it.
		setRefreshing(true);
		adapter.update(false);

		setHasOptionsMenu(true);
		return returnView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.notifications);
	}

	@Override
	public void onPause() {
		if (adapter != null) {
			// Cancels requests queued under the adapter in the shared request queue, so a paused
			// fragment stops waiting on feed responses.
			MainActivity.getRequestQueue(getActivity()).cancelAll(adapter);
		}
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
		refreshMenuItem = menu.findItem(R.id.refresh_item);
		// The menu can be created after onCreateView has already started a load, so the spinner is
		// reapplied here from the flag.
		if (refreshing) {
			setRefreshing(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh_item:
			adapter.update(false);
			setRefreshing(true);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Swaps the refresh item's action view for a progress layout while refreshing, and clears it
	 * otherwise. With no menu yet, only the flag changes.
	 */
	private void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		if (refreshMenuItem != null) {
			if (refreshing) {
				refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
			} else {
				refreshMenuItem.setActionView(null);
			}
		}
	}

	@Override
	public void onAdapterUpdated(Adapter adapter) {
		// Success and failure both end the refresh spinner.
		setRefreshing(false);

	}

	@Override
	public void onAdapterUpdateError(Adapter adapter) {
		setRefreshing(false);

	}

	@Override
	public void onAdapterIsUpdating(Adapter adapter) {
	}

	@Override
	public void onNotificationUserClicked(UdonActivity notification) {
		// Same profile push as a tap on a type 3 row, but triggered by the adapter's user action.
		ProfileFragment fragment = new ProfileFragment();
		fragment.user = notification.user;
		fragment.showsLocalProfile = false;
		pushFragment(fragment);
	}

	@Override
	public void willDisplay() {
		// Applies the same title as onResume, this time through the pager interface callback.
		getActivity().setTitle(R.string.notifications);
	}

	@Override
	public void reload() {
	}

}
