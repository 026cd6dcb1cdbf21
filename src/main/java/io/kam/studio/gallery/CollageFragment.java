/*
 * Shows one collage as a single-item list by wrapping it in a "collage.create" notification handed
 * to an ActivityFeedAdapter. The collage comes from saved state in onCreate or, if none was saved,
 * from a Volley GET fired in onCreateView using collage_id. That GET parses the JSON with Gson,
 * stores it via setCollage and replaces the adapter's item. The fragment is also the adapter's
 * action listener and routes comment, likes and remix taps to login, the comments screen or pushed
 * fragments. While a local collage is shown, onResume registers an upload-broadcast receiver,
 * which onPause removes.
 */
package io.kam.studio.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.KamioFragment;
import io.kam.studio.MainActivity;
import io.kam.studio.MainFragmentPagerAdapter;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.models.Collage;
import io.kam.studio.models.UdonActivity;
import io.kam.studio.models.User;
import io.kam.studio.profile.ProfileFragment;
import io.kam.studio.profile.UserListFragment;

import org.json.JSONObject;

/**
 * Displays detailed collage, likes and comments list
 */
public class CollageFragment extends KamioFragment implements ActivityFeedAdapter.OnCollageItemActionListener, MainFragmentPagerAdapter.MainFragmentPagerInterface {
    /**
     * Request code that onActivityResult matches to redraw the list; login launches use 12289,
     * which it does not handle.
     */
    private static final int COMMENT_REQUEST = 12304;

    /**
     * Built in onCreate, so onCreateView and loadCollageWithId depend on onCreate having run
     * first.
     */
    ActivityFeedAdapter adapter;
    public Collage collage;
    /**
     * Must be set by the creator before the view is built, as onCollageRemixEditClicked does; used
     * by both the first load and the reload button.
     */
    public long collage_id;

    DisplayMetrics outMetrics;

    // Set while onResume's registration stands; a reload may replace the local collage before onPause.
    boolean receiverRegistered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Same key that onSaveInstanceState writes; a restored collage lets onCreateView skip
            // the download.
            collage =  (Collage) savedInstanceState.getSerializable("collage");
        }

        // Only widthPixels is used, passed to the adapter as the item width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        adapter = new ActivityFeedAdapter(getActivity(),
                R.layout.gallery_item_layout,
                getActivity(),
                outMetrics.widthPixels, ActivityFeedAdapter.FEED_TYPE.GALLERY_FEED, 0l, 0l, false);
        adapter.onStickerSelectedListener = onStickerSelectedListener();
        adapter.eventContext = "collage detail";

        // collage already exists, populate it
        if(collage != null) {
            // Same wrapper that a successful download builds: the owner becomes the notification
            // user, so the feed row renders as a created collage.
            UdonActivity notification = new UdonActivity();
            notification.collage = collage;
            notification.user = collage.user;
            notification.key = "collage.create";

            adapter.setOnlyNotification(notification);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause unregisters only what was registered here, as unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        if(collage != null
                && collage.is_local
                && collage.local_id != null) {
            // register broadcast listener
            IntentFilter filter = new IntentFilter(UploadCollageService.UPLOAD_COLLAGE_UPDATE);
            // Adding the default category to the filter lets broadcasts that carry that category
            // still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            getActivity().registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
    }

    @Override
    public void onPause() {
        if(receiverRegistered) {
            // unregister broadcast listener
            receiverRegistered = false;
            // Same receiver instance as registered in onResume, so this removes exactly that
            // registration.
            getActivity().unregisterReceiver(receiver);
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View returnView = inflater.inflate(R.layout.gallery_fragment_layout, container, false);

        ListView photosList = (ListView)returnView.findViewById(R.id.photos_list);
        photosList.setAdapter(adapter);

        Button reloadBtn = (Button)returnView.findViewById(R.id.gallery_reload);
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-downloads by collage_id even when the collage came from saved state; a
                // success replaces the shown item.
                loadCollageWithId(collage_id, returnView);
            }
        });

        // collage doesn't already exist, download it
        if(collage == null) {
            // A restored collage was already put in the adapter by onCreate.
            loadCollageWithId(collage_id, returnView);
        }

        // From here, taps on the list row call the handlers below.
        adapter.onCollageItemActionListener = this;

        return returnView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // keep the loaded collage across recreation
        if(collage != null) {
            // Collage must be Serializable for this, and onCreate casts it back.
            savedInstanceState.putSerializable("collage", collage);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == COMMENT_REQUEST) {
            // Any result code redraws; the row shows the same collage instance that was handed to
            // the comments screen.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCollageCommentButtonClicked(Collage collage) {
        // Unauthenticated users get the login screen and a toast; the comments screen is not
        // opened afterwards.
        if (!LoginActivity.isAuthenticated(getActivity())) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, 12289);
            Toast.makeText(getActivity(), getActivity().getText(R.string.needs_authentication), Toast.LENGTH_SHORT).show();
        }
        else {
            Intent intent = new Intent(getActivity(), CommentsActivity.class);
            // Passed through a static field, not an intent extra, so it must be set before the
            // activity starts.
            CommentsActivity.sharedCommentable = collage;
            startActivityForResult(intent, COMMENT_REQUEST);
        }
    }

    @Override
    public void onCollageUserClicked(Collage collage) {

    }

    @Override
    public void onCollageActionRequireLogin() {
        // Not authenticated, launch the authentication activity
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(intent, 12289);
        Toast.makeText(getActivity(), getActivity().getText(R.string.needs_authentication), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCollageLikesClicked(Collage collage) {
        UserListFragment fragment = new UserListFragment();
        // The list fragment starts with the likes already held by the collage and gets an endpoint
        // and the "likes" field name for its own data.
        fragment.userList = collage.likes;
        fragment.title = getActivity().getString(R.string.likes);
        fragment.field = "likes";
        // Unlike loadCollageWithId, this query sends stickers=0 and no likes or comments counts.
        fragment.endpoint = "https://api.studio.example/api/collages/" + collage.id + ".json?apikey=" + "YOUR_API_KEY" + "&stickers=0";

        // add auth token
        User currentUser = LoginActivity.session(getActivity());
        if(currentUser != null) {
            // Token appended only when a session exists; anonymous requests go without it.
            fragment.endpoint = fragment.endpoint + "&auth_token=" + currentUser.auth_token;
        }
        pushFragment(fragment);
    }

    @Override
    public void willDisplay() {
        // set action bar title
        getActivity().setTitle(R.string.photo_details);
        AnalyticsHelper.track(getActivity(), "View: Collage Detail");
    }

    @Override
    public void reload() {

    }

    @Override
    public void onCollageRemixEditClicked(Collage collage) {
        // Taps are ignored without a pager adapter; the new fragment gets only the parent id, so
        // it downloads that collage in its onCreateView.
        if(pagerAdapter() != null) {
            CollageFragment fragment = new CollageFragment();
            fragment.collage_id = collage.parent_collage_id;
            pushFragment(fragment);
        }
    }

    @Override
    public void onCollageRemixUserClicked(Collage collage) {
        if(pagerAdapter() != null) {
            ProfileFragment fragment = new ProfileFragment();
            // Opens the parent collage's author as a remote profile rather than the local one.
            fragment.user = collage.parent_collage_user;
            fragment.showsLocalProfile = false;
            pushFragment(fragment);
        }
    }

    /**
     * Load collage with id from the network and refresh the activity feed adapter
     * Display errors if necessary
     * @param id ID of the collage to load
     * @param returnView Root view holding the progress bar and error layout
     */
    public void loadCollageWithId(long id, final View returnView) {
        // Views are looked up from the given root, so callers must pass the view built by
        // onCreateView.
        final ProgressBar progressBar = (ProgressBar)returnView.findViewById(R.id.gallery_progress_bar);
        final LinearLayout errorLayout = (LinearLayout)returnView.findViewById(R.id.gallery_error_layout);

        // reset display
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

        // Asks for likes=3 and comments=5 with the collage, e.g. id 42 gives a path ending in
        // 42.json.
        String endpoint = "https://api.studio.example/api/collages/" + id + ".json?likes=3&comments=5&apikey=" + "YOUR_API_KEY";

        // add auth token
        User currentUser = LoginActivity.session(getActivity());
        if(currentUser != null) {
            endpoint = endpoint + "&auth_token=" + currentUser.auth_token;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, endpoint, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        Gson gson = new Gson();
                        // Gson maps JSON keys onto Collage fields by name; setCollage makes this
                        // the instance that onSaveInstanceState saves and the receiver compares
                        // against.
                        Collage collage = gson.fromJson(response.toString(), Collage.class);
                        setCollage(collage);

                        // update model
                        UdonActivity notification = new UdonActivity();
                        notification.collage = collage;
                        notification.user = collage.user;
                        notification.key = "collage.create";

                        // Replaces the single row, whether it came from saved state or an earlier
                        // load.
                        adapter.setOnlyNotification(notification);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf keeps a null message from failing the log call; it prints "null".
                Log.e("COLLAGE", String.valueOf(error.getLocalizedMessage()));
                progressBar.setVisibility(View.GONE);
                // The error layout stays visible until the next load attempt hides it.
                errorLayout.setVisibility(View.VISIBLE);
            }
        });
        // Tagging with the activity lets Volley's cancelAll drop this request together with others
        // of that activity.
        request.setTag(getActivity());
        MainActivity.getRequestQueue(getActivity()).add(request);
    }


    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The sender must put the id as a long extra, which comes back boxed as a Long
                // here.
                Long local_id = (Long) intent.getSerializableExtra("local_id");
                // Broadcasts without a "local_id" extra, or for a different local collage, or once a
                // reload has shown a server collage, are ignored.
                if (local_id != null && collage.local_id != null && collage.local_id.longValue() == local_id.longValue()) {
                    // Get extra data included in the Intent
                    int status = intent.getIntExtra("status", 0);
                    Log.i("UPLOAD STATUS", status + " id: " + local_id);
                }
            }
        }
    };

    public void setCollage(Collage collage) {
        // Does not touch the adapter; callers must update it themselves, as onResponse does.
        this.collage = collage;
    }
}
