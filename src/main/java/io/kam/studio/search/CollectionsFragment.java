/*
 * Shows a trending screen with one list that switches between top collections and top edits, each
 * backed by its own adapter built in onCreate and both loaded when the view is created. Header
 * buttons swap which adapter the list shows and set the shared isViewingCollections flag, which
 * decides whether list taps open a collection. Adapter callbacks clear per-feed refreshing flags
 * and call updateRefreshing, which shows a progress view on the refresh menu item while any flag
 * is set. Actions from the feeds (user, likes, remix and comment taps) push new fragments or start
 * login and comment activities.
 */
package io.kam.studio.search;

import android.content.Intent;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.kam.app.R;
import io.kam.studio.KamioFragment;
import io.kam.studio.MainFragmentPagerAdapter;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.gallery.ActivityFeedAdapter;
import io.kam.studio.gallery.CollageFragment;
import io.kam.studio.gallery.CollectionFragment;
import io.kam.studio.gallery.CommentsActivity;
import io.kam.studio.models.Collage;
import io.kam.studio.models.Collection;
import io.kam.studio.models.UdonActivity;
import io.kam.studio.models.User;
import io.kam.studio.profile.ProfileFragment;
import io.kam.studio.profile.UserListFragment;
import io.kam.studio.util.OnAdapterUpdateListener;

public class CollectionsFragment extends KamioFragment
        implements
        CollectionsAdapter.OnCollectionItemActionListener,
        MainFragmentPagerAdapter.MainFragmentPagerInterface,
        ActivityFeedAdapter.OnCollageItemActionListener,
        ActivityFeedAdapter.OnNotificationItemActionListener {

    /**
     * Filled in onCreate from the default display, so it is set before onCreateView uses the
     * adapters; its density and width size the two adapters.
     */
    DisplayMetrics outMetrics;

    ListView topCollectionsList;
    CollectionsAdapter topCollectionsAdapter;
    ActivityFeedAdapter topEditsAdapter;

    Button topCollectionsButton;
    Button topEditsButton;

    /**
     * Public so a caller can set it before onCreate; if still null there, it falls back to the
     * logged-in session, which may itself be null.
     */
    public User user;

    /**
     * These flags are OR-ed by isRefreshing; each adapter listener clears its own flag on success
     * and on failure alike, so a failed load never leaves the spinner running.
     */
    boolean topCollectionsRefreshing;
    boolean topEditsRefreshing;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateRefreshing checks it before
     * use.
     */
    MenuItem refreshMenuItem;

    /**
     * Static, so every instance shares it and it outlives the view; each new view starts on the
     * collections and sets it again. It only decides whether list taps open a collection.
     */
    private static boolean isViewingCollections = true;
    /**
     * onActivityResult acts only on this code; the login screens started with 12289 get no
     * handling there.
     */
    private static final int COMMENT_REQUEST = 12304;

    boolean favoritesRefreshing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        if (user == null) {
            user = LoginActivity.session(getActivity());
        }

        // The sixth argument is the density truncated to an int and clamped to 1..3, for example
        // 2.625 gives 2, 0.75 gives 0 and then 1, and 4.0 gives 3.
        topCollectionsAdapter = new CollectionsAdapter(getActivity(), R.layout.collection_item_layout, null, false, false, Math.max(Math.min(3, (int) outMetrics.density), 1), true);
        topCollectionsAdapter.onStickerSelectedListener = onStickerSelectedListener();
        topCollectionsAdapter.onCollectionItemActionListener = this;
        topCollectionsAdapter.onCollectionsUpdatedListener = new CollectionsAdapter.OnCollectionsUpdatedListener() {
            @Override
            public void onCollectionsUpdated() {
                topCollectionsRefreshing = false;
                updateRefreshing();
            }

            @Override
            public void onCollectionsUpdateFailed(VolleyError error) {
                topCollectionsRefreshing = false;
                updateRefreshing();
            }
        };

        // The edits feed gets the full screen width in pixels, so it is sized once here and is not
        // updated if the width changes later.
        topEditsAdapter = new ActivityFeedAdapter(getActivity(), R.layout.notification_item_layout, getActivity(), outMetrics.widthPixels, ActivityFeedAdapter.FEED_TYPE.TOP_EDITS_FEED, 0, 0, false);

        topEditsAdapter.onAdapterUpdateListener = new OnAdapterUpdateListener() {
            @Override
            public void onAdapterUpdated(Adapter adapter) {
                topEditsRefreshing = false;
                updateRefreshing();
            }

            @Override
            public void onAdapterUpdateError(Adapter adapter) {
                topEditsRefreshing = false;
                updateRefreshing();
            }

            @Override
            public void onAdapterIsUpdating(Adapter adapter) {

            }
        };

        topEditsAdapter.onCollageItemActionListener = this;
        topEditsAdapter.onStickerSelectedListener = onStickerSelectedListener();
        topEditsAdapter.onCollectionItemActionListener = this;
        topEditsAdapter.onNotificationItemActionListener = this;
        // The fragment registers itself for collage, collection and notification actions, so taps
        // inside edit rows come back to the callbacks below rather than to the list's item click
        // listener.
        topEditsAdapter.eventContext = "feed";
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.collections_fragment_layout, container, false);
        // Marks the collections feed as refreshing before the load starts; the menu spinner
        // appears only once the menu item exists.
        refresh();

        View header = inflater.inflate(R.layout.collections_fragment_header_layout, null, false);

        topCollectionsList = (ListView) returnView.findViewById(R.id.top_collections_list);
        // The header is added with isSelectable false and counts as position 0, so the click
        // handler subtracts one, for example a tap on position 1 reads item 0.
        topCollectionsList.addHeaderView(header, null, false);
        // The header is added before setAdapter; swapping adapters later with setAdapter keeps the
        // same header, so both buttons stay visible in either mode.
        topCollectionsList.setAdapter(topCollectionsAdapter);

        if (topCollectionsAdapter != null) {
            topCollectionsAdapter.update(false);
        }

        topCollectionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While the edits feed is shown this flag is false and the tap is ignored, because
                // position - 1 would index the collections adapter rather than the one on screen.
                if (isViewingCollections) {
                    CollectionFragment fragment = new CollectionFragment();
                    fragment.collection = topCollectionsAdapter.getItem(position - 1);
                    pushFragment(fragment);
                }
            }
        });

        if (topEditsAdapter != null) {
            // Both feeds load up front so switching with the header buttons shows data without
            // waiting for a new request.
            topEditsAdapter.update(false);
        }

        topCollectionsButton = (Button) header.findViewById(R.id.top_collections_button);
        topCollectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isViewingCollections = true;
                topCollectionsList.setAdapter(topCollectionsAdapter);
                topCollectionsButton.setSelected(true);
                topEditsButton.setSelected(false);
            }
        });

        topEditsButton = (Button) header.findViewById(R.id.top_edits_button);
        topEditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isViewingCollections = false;
                topCollectionsList.setAdapter(topEditsAdapter);
                topCollectionsButton.setSelected(false);
                topEditsButton.setSelected(true);
            }
        });

        // Resets the static flag, since another instance may have left it false, so a new view
        // always opens on collections to match the adapter set above.
        isViewingCollections = true;
        topCollectionsButton.setSelected(true);

        setHasOptionsMenu(true);

        return returnView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        refreshMenuItem = menu.findItem(R.id.refresh_item);

        // If a load began before the menu existed, updateRefreshing skipped the spinner; calling
        // refresh now shows it on the new item.
        if (isRefreshing()) {
            refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        switch (item.getItemId()) {
            case R.id.refresh_item:
                // Both feeds reload from page one (update(false)) when the refresh item is tapped,
                // and the click is reported as handled by returning true.
                refresh();
                if (topEditsAdapter != null) {
                    topEditsAdapter.update(false);
                }
                if (topCollectionsAdapter != null) {
                    topCollectionsAdapter.update(false);
                }

                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    boolean isRefreshing() {
        // True while any of the three flags is set; only the collections flag is set by refresh(),
        // the others are read as they stand.
        return topCollectionsRefreshing || topEditsRefreshing || favoritesRefreshing;
    }

    void refresh() {

        topCollectionsRefreshing = true;

        updateRefreshing();
    }

    private void updateRefreshing() {
        // A null action view restores the normal refresh icon; the progress layout replaces it
        // while loading.
        if (refreshMenuItem != null) {
            if (isRefreshing()) {
                refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
            } else {
                refreshMenuItem.setActionView(null);
            }
        }

    }

    @Override
    public void onCollectionUserClicked(Collection collection) {
        // A profile is pushed only when pagerAdapter() returns non-null; otherwise the tap does
        // nothing.
        if (pagerAdapter() != null) {
            ProfileFragment fragment = new ProfileFragment();
            fragment.user = collection.user;
            pushFragment(fragment);
        }
    }

    @Override
    public void willDisplay() {

        getActivity().setTitle(R.string.trending);
    }

    @Override
    public void onCollectionActionRequireLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // A toast explaining that login is needed accompanies the login screen.
        startActivityForResult(intent, 12289);
        Toast.makeText(getActivity(), getActivity().getText(R.string.needs_authentication), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void reload() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == COMMENT_REQUEST) {

            // The comment screen got the collage object itself through a static field, so
            // redrawing both lists shows any change made to it without a new request.
            topCollectionsAdapter.notifyDataSetChanged();
            topEditsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCollageUserClicked(Collage collage) {
        if (pagerAdapter() != null) {
            ProfileFragment fragment = new ProfileFragment();

            fragment.user = collage.user;
            // Profiles opened from feed items set showsLocalProfile to false, unlike the
            // collection owner profile above, which leaves it at its default.
            fragment.showsLocalProfile = false;
            pushFragment(fragment);
        }
    }

    @Override
    public void onCollageCommentButtonClicked(Collage collage) {
        // Users who are not logged in are sent to login with a toast instead of the comment
        // screen.
        if (!LoginActivity.isAuthenticated(getActivity())) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, 12289);
            Toast.makeText(getActivity(), getActivity().getText(R.string.needs_authentication), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getActivity(), CommentsActivity.class);
            // The collage is handed over through a static field on CommentsActivity, not through
            // intent extras, so it must be set before the activity starts.
            CommentsActivity.sharedCommentable = collage;
            startActivityForResult(intent, COMMENT_REQUEST);
        }
    }

    @Override
    public void onCollageActionRequireLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(intent, 12289);
        Toast.makeText(getActivity(), getActivity().getText(R.string.needs_authentication), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCollageLikesClicked(Collage collage) {

        UserListFragment fragment = new UserListFragment();
        fragment.userList = collage.likes;
        fragment.title = getActivity().getString(R.string.likes);
        fragment.field = "likes";
        // The likes list reloads from the collage's JSON endpoint; stickers=0 appears in the query
        // alongside the api key.
        fragment.endpoint = "https://api.stickerstudio.example/api/collages/" + collage.id + ".json?apikey=YOUR_API_KEY&stickers=0";


        User currentUser = LoginActivity.session(getActivity());
        if (currentUser != null) {
            // The auth token is appended only when a session exists, so logged-out users get the
            // endpoint without it.
            fragment.endpoint += "&auth_token=" + currentUser.auth_token;
        }

        pushFragment(fragment);
    }

    @Override
    public void onNotificationUserClicked(UdonActivity notification) {

        if (pagerAdapter() != null) {
            ProfileFragment fragment = new ProfileFragment();

            fragment.user = notification.user;
            fragment.showsLocalProfile = false;
            pushFragment(fragment);
        }
    }

    @Override
    public void onCollageRemixEditClicked(Collage collage) {
        if (pagerAdapter() != null) {
            CollageFragment fragment = new CollageFragment();
            // Opens the collage this edit was remixed from, identified by its parent id rather
            // than the shown collage's id.
            fragment.collage_id = collage.parent_collage_id;
            pushFragment(fragment);
        }
    }

    @Override
    public void onCollageRemixUserClicked(Collage collage) {
        if (pagerAdapter() != null) {
            ProfileFragment fragment = new ProfileFragment();
            // Shows the author of the parent collage, not the author of the remix.
            fragment.user = collage.parent_collage_user;
            fragment.showsLocalProfile = false;
            pushFragment(fragment);
        }
    }
}
