/*
 * Shows a feed list that switches between two adapters, a following feed and an all-activity feed;
 * both load when the view is built and reload together from the menu or reload(). Two header
 * buttons pick which adapter the list shows, and showAll records that choice across recreation
 * through the saved state. Row taps and adapter callbacks push collage, profile, collection or
 * user-list fragments through the pager, or start login, comments or the upload service. Adapter
 * load events drive a spinner on the refresh menu item, and a receiver, registered from onResume
 * to onPause, feeds upload status into the following adapter.
 */
package io.kam.studio.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import io.kam.app.R;
import io.kam.studio.KamioFragment;
import io.kam.studio.MainFragmentPagerAdapter;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.models.Collage;
import io.kam.studio.models.Collection;
import io.kam.studio.models.UdonActivity;
import io.kam.studio.models.User;
import io.kam.studio.profile.ProfileFragment;
import io.kam.studio.profile.UserListFragment;
import io.kam.studio.search.CollectionsAdapter;
import io.kam.studio.util.OnAdapterUpdateListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the shared listener for both adapters, so each callback below serves whichever feed
 * raised it.
 */
public class ActivityFeedFragment extends KamioFragment implements OnAdapterUpdateListener, ActivityFeedAdapter.OnCollageItemActionListener, CollectionsAdapter.OnCollectionItemActionListener, ActivityFeedAdapter.OnNotificationItemActionListener, MainFragmentPagerAdapter.MainFragmentPagerInterface {
    /**
     * Request code for CommentsActivity; onActivityResult matches it to redraw both lists.
     */
    private final static int COMMENT_REQUEST = 12304;

    /**
     * Created once in onCreate, so both adapters outlive the view and keep their data when the
     * view is rebuilt.
     */
    ActivityFeedAdapter adapterFollowing;
    ActivityFeedAdapter adapterAll;
    /**
     * Remembers the spinner state so onCreateOptionsMenu can show it when the menu is built after
     * a load has already started.
     */
    boolean refreshing;
    ListView photosList;
    Button allButton;
    Button followingButton;
    DisplayMetrics outMetrics;
    /**
     * Stays null until the menu is inflated, which is why setRefreshing checks it.
     */
    MenuItem refreshMenuItem;
    /**
     * True when the all-activity adapter is shown, false for the following adapter.
     */
    private boolean showAll;

    /**
     * Receives collage upload status updates and refreshes the local collages of the following feed.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A status other than posted or upload-started falls to the last branch, which
                // also reloads local collages with null.
                int status = intent.getIntExtra("status", 0);

                if (status == UploadCollageService.STATUS_POSTED) {
                    Log.i("ACTIVITY FEED", "COLLAGE POSTED: " + getId());
                    if (adapterFollowing != null) {
                        // Only the posted status hands over the JSON extra; the other branches
                        // pass null.
                        adapterFollowing.updateLocalCollages(intent.getStringExtra("json"));
                    }
                } else if (status == UploadCollageService.STATUS_UPLOAD_STARTED) {
                    if (adapterFollowing != null) {
                        adapterFollowing.updateLocalCollages(null);
                    }
                } else {
                    if (adapterFollowing != null) {
                        adapterFollowing.updateLocalCollages(null);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the selected feed; without saved state showAll keeps its default of false, the
        // following feed.
        if (savedInstanceState != null) {
            showAll = savedInstanceState.getBoolean("show_all");
        }

        // The screen width in pixels is read once and passed to both adapters.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Both adapters share the same layout, width and listeners and differ only in feed type
        // and the final flag.
        adapterFollowing = new ActivityFeedAdapter(getActivity(), R.layout.notification_item_layout, getActivity(), outMetrics.widthPixels, ActivityFeedAdapter.FEED_TYPE.FOLLOWING_FEED, 0, 0, true);
        adapterFollowing.onAdapterUpdateListener = this;
        adapterFollowing.onCollageItemActionListener = this;
        adapterFollowing.onStickerSelectedListener = onStickerSelectedListener();
        adapterFollowing.onCollectionItemActionListener = this;
        adapterFollowing.onNotificationItemActionListener = this;
        adapterFollowing.eventContext = "feed";

        adapterAll = new ActivityFeedAdapter(getActivity(), R.layout.notification_item_layout, getActivity(), outMetrics.widthPixels, ActivityFeedAdapter.FEED_TYPE.ACTIVITY_FEED, 0, 0, false);
        adapterAll.onAdapterUpdateListener = this;
        adapterAll.onCollageItemActionListener = this;
        adapterAll.onStickerSelectedListener = onStickerSelectedListener();
        adapterAll.onCollectionItemActionListener = this;
        adapterAll.onNotificationItemActionListener = this;
        adapterAll.eventContext = "feed";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved before calling super so the flag is in the bundle that onCreate reads back.
        outState.putBoolean("show_all", showAll);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.activity_feed_fragment_layout, container, false);
        // Inflated with no parent because the ListView adopts it as a header below.
        View header = inflater.inflate(R.layout.activity_feed_header_layout, null, false);

        photosList = (ListView) returnView.findViewById(R.id.activity_list);

        // The header occupies row 0 and is not selectable, which is why taps subtract one from the
        // row position; it is added before setAdapter, which older Android versions require.
        photosList.addHeaderView(header, null, false);

        if (showAll) {
            photosList.setAdapter(adapterAll);
        } else {
            photosList.setAdapter(adapterFollowing);
        }

        photosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int rowPosition, long id) {
                // Taps do nothing without a pager adapter, since every branch except the upload
                // one navigates through pushFragment.
                if (pagerAdapter() != null) {
                    // Skip the header row
                    int position = rowPosition - 1;
                    Log.i("FEED", "ITEM CLICKED: " + position);
                    ActivityFeedAdapter adapter;
                    // The adapter is chosen from showAll at tap time, matching the one currently
                    // set on the list.
                    if (showAll) {
                        adapter = adapterAll;
                    } else {
                        adapter = adapterFollowing;
                    }

                    // View types: 0 notification (collage; collection for collection.favorite/comment), 3 profile, 4 pending local collage, 2 collection
                    UdonActivity notification = adapter.getItem(position);
                    // Matching ignores case, so a type 0 row keyed "Collection.Comment" also opens
                    // a collection rather than a collage.
                    boolean collectionKey = adapter.getItemViewType(position) == 0 && (notification.key.equalsIgnoreCase("collection.favorite") || notification.key.equalsIgnoreCase("collection.comment"));
                    if (adapter.getItemViewType(position) == 0 && !collectionKey) {
                        CollageFragment fragment = new CollageFragment();
                        fragment.collage = notification.collage;
                        pushFragment(fragment);
                    } else if (adapter.getItemViewType(position) == 3) {
                        ProfileFragment fragment = new ProfileFragment();
                        fragment.user = notification.recipient_user;
                        fragment.showsLocalProfile = false;
                        pushFragment(fragment);
                    } else if (adapter.getItemViewType(position) == 4) {
                        // A pending local collage is retried through the upload service when
                        // signed in; otherwise the user is sent to login with a toast.
                        if (LoginActivity.isAuthenticated(getActivity())) {
                            Intent serviceIntent = new Intent(getActivity(), UploadCollageService.class);
                            serviceIntent.putExtra("local_id", notification.local_collage.getId());
                            getActivity().startService(serviceIntent);
                        } else {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            getActivity().startActivity(intent);
                            Toast.makeText(getActivity(), getActivity().getText(R.string.needs_authentication), Toast.LENGTH_SHORT).show();
                        }
                    } else if (adapter.getItemViewType(position) == 2 || collectionKey) {
                        CollectionFragment fragment = new CollectionFragment();
                        fragment.collection = notification.collection;
                        pushFragment(fragment);
                    }

                }
            }
        });


        // Both buttons live in the header, so they scroll with the list.
        allButton = (Button) header.findViewById(R.id.all_button);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAll = true;
                allButton.setSelected(true);
                followingButton.setSelected(false);

                // Swapping adapters starts no load; both feeds are already fetched in onCreateView
                // and on each refresh.
                photosList.setAdapter(adapterAll);
            }
        });


        followingButton = (Button) header.findViewById(R.id.following_button);
        followingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAll = false;
                allButton.setSelected(false);
                followingButton.setSelected(true);

                photosList.setAdapter(adapterFollowing);
            }
        });

        // Syncs button selection with the restored showAll, since the click handlers only run on
        // taps.
        if (showAll) {
            allButton.setSelected(true);
            followingButton.setSelected(false);
        } else {
            allButton.setSelected(false);
            followingButton.setSelected(true);
        }

        // The spinner flag is set before the menu exists; onCreateOptionsMenu applies it once
        // refreshMenuItem is found.
        setRefreshing(true);
        adapterFollowing.update(false);
        adapterAll.update(false);

        // Without this call onCreateOptionsMenu and onOptionsItemSelected would not be invoked for
        // this fragment.
        setHasOptionsMenu(true);

        return returnView;
    }

    /**
     * Registers the upload update receiver.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(UploadCollageService.UPLOAD_COLLAGE_UPDATE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter needs the default category to match broadcasts that carry it.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        refreshMenuItem = menu.findItem(R.id.refresh_item);
        // Restores the spinner for a load that began before the menu was built.
        if (refreshing) {
            setRefreshing(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.refresh_item:
                // Both feeds reload whichever one is visible, so switching tabs afterwards shows
                // fresh data.
                adapterFollowing.update(false);
                adapterAll.update(false);
                setRefreshing(true);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Stores the flag even without a menu item so a later menu creation can apply it.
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
        // Either adapter finishing clears the spinner, whichever adapter it is.
        setRefreshing(false);
    }

    @Override
    public void onAdapterUpdateError(Adapter adapter) {
        // Errors clear the spinner the same way as a finished load.
        setRefreshing(false);
    }

    @Override
    public void onCollageRemixEditClicked(Collage collage) {
        if (pagerAdapter() != null) {
            CollageFragment fragment = new CollageFragment();
            // Remix editing opens the parent collage by id rather than by object.
            fragment.collage_id = collage.parent_collage_id;
            pushFragment(fragment);
        }
    }

    @Override
    public void onCollageRemixUserClicked(Collage collage) {
        if (pagerAdapter() != null) {
            ProfileFragment fragment = new ProfileFragment();
            // Opens the parent collage's author as a remote profile.
            fragment.user = collage.parent_collage_user;
            fragment.showsLocalProfile = false;
            pushFragment(fragment);
        }

    }

    @Override
    public void onCollageUserClicked(Collage collage) {
        if (pagerAdapter() != null) {
            ProfileFragment fragment = new ProfileFragment();
            fragment.user = collage.user;
            fragment.showsLocalProfile = false;
            pushFragment(fragment);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored; both lists only redraw their current items without
        // reloading.
        if (requestCode == COMMENT_REQUEST) {
            adapterFollowing.notifyDataSetChanged();
            adapterAll.notifyDataSetChanged();
        }
    }

    @Override
    public void onCollageCommentButtonClicked(Collage collage) {
        // Signed-out users are sent to login with a toast and never reach the comments screen.
        if (!LoginActivity.isAuthenticated(getActivity())) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, 12289);
            Toast.makeText(getActivity(), getActivity().getText(R.string.needs_authentication), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getActivity(), CommentsActivity.class);
            // The collage is handed over through a static field set before the activity starts,
            // not through intent extras.
            CommentsActivity.sharedCommentable = collage;
            startActivityForResult(intent, COMMENT_REQUEST);
        }
    }

    @Override
    public void onAdapterIsUpdating(Adapter adapter) {
        // Any adapter starting a load shows the spinner.
        setRefreshing(true);
    }

    @Override
    public void onCollectionUserClicked(Collection collection) {
        if (pagerAdapter() != null) {
            ProfileFragment fragment = new ProfileFragment();
            // Opens the collection's owner as a remote profile.
            fragment.user = collection.user;
            fragment.showsLocalProfile = false;
            pushFragment(fragment);
        }
    }

    @Override
    public void onNotificationUserClicked(UdonActivity notification) {
        if (pagerAdapter() != null) {
            ProfileFragment fragment = new ProfileFragment();
            // Uses the notification's user, unlike row taps on view type 3, which use
            // recipient_user.
            fragment.user = notification.user;
            fragment.showsLocalProfile = false;
            pushFragment(fragment);
        }
    }

    @Override
    public void willDisplay() {
        Log.i("ACTIVITY", "SET TITLE");
        // Besides setting the title, each display reloads the following adapter's local collages
        // with null.
        getActivity().setTitle(R.string.recent_activities);

        if (adapterFollowing != null) {
            adapterFollowing.updateLocalCollages(null);
        }
    }

    @Override
    public void onCollectionActionRequireLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // Login is started for a result with a toast, the same as for a collage action.
        startActivityForResult(intent, 12289);
        Toast.makeText(getActivity(), getActivity().getText(R.string.needs_authentication), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCollageActionRequireLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // Same login prompt as for collection actions.
        startActivityForResult(intent, 12289);
        Toast.makeText(getActivity(), getActivity().getText(R.string.needs_authentication), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void reload() {
        // Scrolls back to the top before the delayed reload.
        photosList.setSelection(0);

        // The timer's thread ends once its one task has run.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's background thread, so the activity may have detached in the
                // 100 ms; a null activity skips the reload.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Adapter and menu updates must happen on the UI thread, so the work is posted
                    // there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRefreshing(true);
                            adapterFollowing.update(false);
                            adapterAll.update(false);
                        }
                    });
                }
                // Cancels whether or not the activity was present, so the thread never waits for
                // further tasks.
                timer.cancel();
            }
        };
        // One run after a 100 ms delay.
        timer.schedule(timerTask, 100);
    }

    @Override
    public void onCollageLikesClicked(Collage collage) {
        // Opens a user list seeded with the collage's current likes and the likes field and title.
        UserListFragment fragment = new UserListFragment();
        fragment.userList = collage.likes;
        fragment.title = getActivity().getString(R.string.likes);
        fragment.field = "likes";
        fragment.endpoint = "https://open.collage-app.example/api/collages/" + collage.id + ".json?apikey=YOUR_API_KEY&stickers=0";
        // The auth token is appended only when a session exists; otherwise the endpoint goes
        // without it.
        User currentUser = LoginActivity.session(getActivity());
        if (currentUser != null) {
            fragment.endpoint = fragment.endpoint + "&auth_token=" + currentUser.auth_token;
        }
        pushFragment(fragment);
    }

}
