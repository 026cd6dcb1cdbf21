/*
 * Shows a user's profile as one ListView under a header holding the avatar, username, four count
 * tabs and a follow button. Each tab attaches a different adapter to the list: collages,
 * collections, followers or following. The user comes from the field the caller sets, from saved
 * state, or from the login session, and configureAdapters builds the four adapters only when a
 * user exists. Each adapter's callback clears its own refreshing flag, and the refresh menu item
 * shows a spinner while any flag is set. updateFollowState loads the server's fuller user record
 * into extendedUser, which drives the header counts and the follow button. For the own profile,
 * tapping the header picks an image, crops it, uploads it to S3 under a policy from the server,
 * and then posts the new URL.
 */
package io.kam.studio.profile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import eu.janmuller.android.simplecropimage.CropImage;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.Configuration;
import io.kam.studio.KamioFragment;
import io.kam.studio.MainActivity;
import io.kam.studio.MainFragmentPagerAdapter;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.editor.ImagePicker;
import io.kam.studio.gallery.ActivityFeedAdapter;
import io.kam.studio.gallery.CollageFragment;
import io.kam.studio.gallery.CollectionFragment;
import io.kam.studio.gallery.CommentsActivity;
import io.kam.studio.models.Collage;
import io.kam.studio.models.S3Policy;
import io.kam.studio.models.User;
import io.kam.studio.search.CollectionsAdapter;
import io.kam.studio.util.FadeInNetworkImageView;
import io.kam.studio.util.OnAdapterUpdateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

/**
 * Hosted either by the pager or pushed on its own; the pager interface supplies willDisplay and
 * reload, and the adapter interfaces route list callbacks back here.
 */
public class ProfileFragment extends KamioFragment implements OnAdapterUpdateListener, ActivityFeedAdapter.OnCollageItemActionListener, MainFragmentPagerAdapter.MainFragmentPagerInterface {
    /**
     * The profile being shown. A caller sets it before the fragment is added; otherwise onCreate
     * fills it from saved state or the session. Its followed flag is what the follow button flips.
     */
    public User user;
    /**
     * Server copy of the user with counts, avatar and followed state. It is null until
     * updateFollowState parses a response, and willDisplay resets it to null when there is no
     * user. While it is null, configureHeader shows zero counts and a loading label.
     */
    public User extendedUser;

    /**
     * When true, willDisplay reloads user from the session every time, the header row becomes
     * clickable for changing the avatar, and the find-friends link is shown.
     */
    public boolean showsLocalProfile = false;

    TextView needsAuthenticationText;
    View needsAuthenticationView;
    Button signinButton;

    ListView photosList;

    FadeInNetworkImageView avatarImage;
    TextView usernameText;

    /**
     * Read in onCreate: the width sizes gallery items and the density picks the collections column
     * count.
     */
    DisplayMetrics outMetrics;

    /**
     * All four adapters are either built together or set to null together, and the selected tab
     * button decides which one the list shows.
     */
    ActivityFeedAdapter galleryAdapter;
    CollectionsAdapter collectionsAdapter;
    FollowersAdapter followersAdapter;
    FollowersAdapter followingAdapter;

    MenuItem refreshMenuItem;

    Button galleryButton;
    Button collectionsButton;
    Button followersButton;
    Button followingButton;
    Button followButton;

    /**
     * One flag per adapter. refresh sets all four together and each adapter's own callback clears
     * its flag; the spinner stays until all are false.
     */
    boolean galleryRefreshing;
    boolean collectionsRefreshing;
    boolean followersRefreshing;
    boolean followingRefreshing;

    /**
     * The follow or unfollow call in flight, kept so a second tap can cancel it before sending the
     * next one; it is reset to null when the call answers.
     */
    StringRequest followRequest;

    /**
     * Request code passed when opening the comments screen.
     */
    private final static int COMMENT_REQUEST = 12304;


    /**
     * Saved state is read only when the caller has not already set a user, so a fragment created
     * with a user keeps that user rather than the saved copy.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && user == null && extendedUser == null) {
            user = (User)savedInstanceState.getSerializable("user");
            extendedUser = (User)savedInstanceState.getSerializable("extended_user");
            showsLocalProfile = savedInstanceState.getBoolean("shows_local_profile", false);
        }

        // The metrics must be filled before configureAdapters, which reads the width and density.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        //SESSION
        if (user == null)
            user = LoginActivity.session(getActivity());

        // With no session and no passed user, this leaves all four adapters null, and the list is
        // later hidden by willDisplay.
        configureAdapters();
    }

    /**
     * Builds fresh adapters for the current user, or sets all four to null. willDisplay and the
     * refresh action call it again when a user first appears after creation.
     */
    private void configureAdapters() {
        if (user != null) {
            galleryAdapter = new ActivityFeedAdapter(getActivity(), R.layout.gallery_item_layout, getActivity(), outMetrics.widthPixels, ActivityFeedAdapter.FEED_TYPE.GALLERY_FEED, user.getId(), 0, false);
            galleryAdapter.onAdapterUpdateListener = this;
            galleryAdapter.onCollageItemActionListener = this;
            galleryAdapter.onStickerSelectedListener = onStickerSelectedListener();
            galleryAdapter.eventContext = "profile";

            // The column count is the density truncated, then clamped to the range 1 to 3. For
            // example, 2.75 becomes 2, 0.75 truncates to 0 and becomes 1, and 4.0 becomes 3.
            collectionsAdapter = new CollectionsAdapter(getActivity(), R.layout.collection_item_layout, user, false, false, Math.max(Math.min(3, (int)outMetrics.density), 1), true);
            collectionsAdapter.onStickerSelectedListener = onStickerSelectedListener();
            // Success and failure both clear the flag, so a failed collections load does not leave
            // the spinner running.
            collectionsAdapter.onCollectionsUpdatedListener = new CollectionsAdapter.OnCollectionsUpdatedListener() {
                @Override
                public void onCollectionsUpdated() {
                    collectionsRefreshing = false;
                    updateRefreshing();
                }

                @Override
                public void onCollectionsUpdateFailed(VolleyError error) {
                    collectionsRefreshing = false;
                    updateRefreshing();
                }
            };

            // Both follower adapters are built for the same user with the same layout; the boolean
            // passed (true here, false below) is the only difference between them.
            followersAdapter = new FollowersAdapter(getActivity(), R.layout.follower_list_item_layout, user, true, getActivity());
            followersAdapter.onFollowersAdapterUpdateListener = new FollowersAdapter.OnFollowersAdapterUpdateListener() {
                @Override
                public void onFollowersAdapterUpdated() {
                    followersRefreshing = false;
                    updateRefreshing();
                }

                @Override
                public void onFollowersAdapterUpdateFailed() {
                    followersRefreshing = false;
                    updateRefreshing();
                }
            };
            followingAdapter = new FollowersAdapter(getActivity(), R.layout.follower_list_item_layout, user, false, getActivity());
            followingAdapter.onFollowersAdapterUpdateListener = new FollowersAdapter.OnFollowersAdapterUpdateListener() {
                @Override
                public void onFollowersAdapterUpdated() {
                    followingRefreshing = false;
                    updateRefreshing();
                }

                @Override
                public void onFollowersAdapterUpdateFailed() {
                    followingRefreshing = false;
                    updateRefreshing();
                }
            };
        } else {
            collectionsAdapter = null;
            galleryAdapter = null;
            followersAdapter = null;
            followingAdapter = null;
        }
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // refresh sets the loading flags before the adapters start updating below, so their
        // callbacks have flags to clear. No menu item exists yet, so the spinner appears only once
        // onCreateOptionsMenu runs.
        View returnView = inflater.inflate(R.layout.profile_fragment_layout, container, false);
        refresh();


        photosList = (ListView)returnView.findViewById(R.id.photos_list);


        //Header
        View header = inflater.inflate(R.layout.profile_header_layout, null, false);

        avatarImage = (FadeInNetworkImageView)header.findViewById(R.id.avatar_image);

        // A header added as non-selectable does not deliver item clicks, so only the own profile
        // reaches the avatar-picking branch for position 0.
        if (showsLocalProfile) {
            photosList.addHeaderView(header, null, true);
        } else {
            //Make non-selectable
            photosList.addHeaderView(header, null, false);
        }

        usernameText = (TextView)header.findViewById(R.id.username_text);
        usernameText.setTypeface(Configuration.getRegularTypeface(getActivity()));

        // May attach null when there is no user; willDisplay then hides the list.
        photosList.setAdapter(galleryAdapter);
        photosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                Log.i("PROFILE", "ITEM CLICK");
                // The header takes position 0, so adapter rows are pos - 1. While the gallery tab
                // is selected, no branch matches a row and this listener does nothing.
                if (pos == 0) {
                    ImagePicker.pickAvatarFromGallery(ProfileFragment.this);
                } else if (followersButton.isSelected()) {
                    showUserProfile(followersAdapter.getItem(pos - 1));	//To match header position
                    Log.i("PROFILE", "FOLLOWER");
                } else if (followingButton.isSelected()) {
                    showUserProfile(followingAdapter.getItem(pos - 1));	//To match header position
                } else if (collectionsButton.isSelected()) {
                    CollectionFragment fragment = new CollectionFragment();
                    fragment.collection = collectionsAdapter.getItem(pos - 1);	//To match header position

                    pushFragment(fragment);
                }
            }
        });

        // Starts loading all four lists at once, so switching tabs later shows data that is
        // already loaded.
        if (galleryAdapter != null) {
            galleryAdapter.update(false);
        }
        if (collectionsAdapter != null) {
            collectionsAdapter.update(false);
        }
        if (followersAdapter != null) {
            followersAdapter.update();
        }
        if (followingAdapter != null) {
            followingAdapter.update();
        }

        // Each tab button attaches its adapter and selects only itself. onItemClick reads that
        // selection to decide what a row click means.
        galleryButton = (Button)header.findViewById(R.id.gallery_button);
        galleryButton.setTypeface(Configuration.getRegularTypeface(getActivity()));
        galleryButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                photosList.setAdapter(galleryAdapter);
                galleryButton.setSelected(true);
                collectionsButton.setSelected(false);
                followersButton.setSelected(false);
                followingButton.setSelected(false);
            }
        });

        collectionsButton = (Button)header.findViewById(R.id.collections_button);
        collectionsButton.setTypeface(Configuration.getRegularTypeface(getActivity()));
        collectionsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                photosList.setAdapter(collectionsAdapter);
                galleryButton.setSelected(false);
                collectionsButton.setSelected(true);
                followersButton.setSelected(false);
                followingButton.setSelected(false);
            }
        });

        followersButton = (Button)header.findViewById(R.id.followers_button);
        followersButton.setTypeface(Configuration.getRegularTypeface(getActivity()));
        followersButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                photosList.setAdapter(followersAdapter);
                galleryButton.setSelected(false);
                collectionsButton.setSelected(false);
                followersButton.setSelected(true);
                followingButton.setSelected(false);
            }
        });
        followingButton = (Button)header.findViewById(R.id.following_button);
        followingButton.setTypeface(Configuration.getRegularTypeface(getActivity()));
        followingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                photosList.setAdapter(followingAdapter);
                galleryButton.setSelected(false);
                collectionsButton.setSelected(false);
                followersButton.setSelected(false);
                followingButton.setSelected(true);
            }
        });

        followButton = (Button)header.findViewById(R.id.follow_button);
        followButton.setTypeface(Configuration.getRegularTypeface(getActivity()));
        followButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the state from before the tap, and followUnfollowUser inverts it.
                followUnfollowUser(user.followed);
            }
        });

        // Only the own profile offers finding friends.
        if (showsLocalProfile) {
            View findFriendsButton = header.findViewById(R.id.find_friends_contacts_text);
            findFriendsButton.setVisibility(View.VISIBLE);
            findFriendsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), FindFriendsActivity.class));
                }
            });
        }

        // Sets the first label from the passed user; configureHeader below replaces it with the
        // server state, or with the loading label.
        if (user != null) {
            followButton.setSelected(user.followed);
            if (user.followed) {
                followButton.setText(R.string.unfollow);
            } else {
                followButton.setText(R.string.follow);
            }
        }


        // Matches the gallery adapter attached above as the starting tab.
        galleryButton.setSelected(true);

        //Authentication Request
        needsAuthenticationView = returnView.findViewById(R.id.require_login_view);
        needsAuthenticationText = (TextView)returnView.findViewById(R.id.needs_authentication_text);
        needsAuthenticationText.setTypeface(Configuration.getRegularTypeface(getActivity()));


        signinButton = (Button)returnView.findViewById(R.id.signin_button);
        signinButton.setTypeface(Configuration.getRegularTypeface(getActivity()));
        signinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // Uses the same login request code as the other sign-in prompts in this class.
                startActivityForResult(intent, 12289);
            }
        });

        // This must come after all the header buttons are assigned, because configureHeader writes
        // to each of them.
        configureHeader();

        setHasOptionsMenu(true);

        return returnView;
    }


    /**
     * The keys match those read in onCreate. Absent users are not written, so onCreate then reads
     * them back as null.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (user != null) {
            savedInstanceState.putSerializable("user", user);
        }
        if (extendedUser != null) {
            savedInstanceState.putSerializable("extended_user", extendedUser);
        }
        savedInstanceState.putBoolean("shows_local_profile", showsLocalProfile);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Writes to the header views, so it must only run after onCreateView has assigned them. The
     * username comes from user; the counts, avatar and follow state come from extendedUser.
     */
    void configureHeader() {
        if (user != null) {
            usernameText.setText(""+user.username);
        }

        if (extendedUser != null) {
            // Show extended user information received from server

            if (extendedUser != null && extendedUser.avatar_url != null && extendedUser.avatar_url.length() > 0) {
                if (avatarImage != null) {
                    avatarImage.setImageUrl(extendedUser.avatar_url, MainActivity.getImageLoader(getActivity()));
                }
                // For the own profile, copies the server's avatar URL onto user so both objects
                // agree.
                if (showsLocalProfile && user != null) {
                    //Keep in sync
                    user.avatar_url = extendedUser.avatar_url;
                }
            }

            // Each tab label is a count above a caption, so 12 collages gives "12", a newline,
            // then the collages caption.
            galleryButton.setText(extendedUser.collages_count + "\n" + getString(R.string.collages_caps));
            collectionsButton.setText(extendedUser.collections_count + "\n" + getString(R.string.collections_caps));
            followersButton.setText(extendedUser.followers_count + "\n" + getString(R.string.followers_caps));
            followingButton.setText(extendedUser.following_count + "\n" + getString(R.string.following_caps));

            followButton.setSelected(extendedUser.followed);
            if (extendedUser.followed) {
                followButton.setText(R.string.unfollow);
            } else {
                followButton.setText(R.string.follow);
            }
        } else {
            // Show zeroes
            galleryButton.setText("" + 0 + "\n" + getString(R.string.collages_caps));
            collectionsButton.setText("" + 0 + "\n" + getString(R.string.collections_caps));
            followersButton.setText("" + 0 + "\n" + getString(R.string.followers_caps));
            followingButton.setText("" + 0 + "\n" + getString(R.string.following_caps));

            // Without server data the follow state is unknown, so the button is unselected and
            // shows the loading text.
            followButton.setSelected(false);
            followButton.setText(R.string.loading);
        }
    }



    /* Avatar image */

    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        // Copies in 1024-byte chunks until read returns -1, writing only the bytes read each time.
        // Neither stream is closed here; the caller closes them.
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Handles two steps of changing the avatar: 8196 carries a picked image and 8197 carries the
     * cropped result from runCropImage. Any other request code, including login and comments, is
     * ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or crop returns without a result code of OK, so nothing happens for it.
        if (requestCode == 8196) {
            if (resultCode == Activity.RESULT_OK) {
                try {

                    // The content URI is copied to a local file first, because the crop activity
                    // is given a file path rather than a URI.
                    InputStream inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                    File externalFile = ImagePicker.getOutputMediaFile();
                    FileOutputStream fileOutputStream = new FileOutputStream(externalFile);
                    copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();
                    // Cropping starts only after both streams are closed, so the file is complete.
                    // If any step throws, the crop is never started and only a log entry remains.
                    runCropImage(externalFile.getAbsolutePath());

                } catch (Exception e) {
                    Log.e("PROFILE", "Error while creating temp file", e);
                }

            }
        } else if (requestCode == 8197) {

            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(getActivity(), R.string.uploading, Toast.LENGTH_SHORT).show();
                // The upload runs off the main thread because requestPolicy blocks until the
                // server answers.
                new AsyncTask<Void, Void, String>() {

                    protected String doInBackground(Void... parameters) {
                        // A random name with a .jpg suffix. The public URL below is the policy's
                        // key prefix followed by this name.
                        String key = ImagePicker.generateUUID() + ".jpg";
                        String filepath = data.getStringExtra("image-path");
                        Log.i("PROFILE", "AVATAR PATH: " + filepath);

                        S3Policy policy = requestPolicy();

                        // A missing policy or an upload exception both make this method return
                        // null, which onPostExecute reports with an error toast.
                        if (policy != null) {
                            Exception exception = ImagePicker.postImage(policy, key, new File(filepath), "image/jpeg");

                            if (exception == null) {
                                String url = "https://s3.amazonaws.com/example-bucket/" + policy.key + key;
                                Log.i("PROFILE", "REMOTE FILE: " + url);
                                return url;
                            }
                        }
                        return null;
                    }

                    // Runs on the main thread. The session is read again so the auth token below
                    // is the current one.
                    public void onPostExecute(String avatarUrl) {
                        if (avatarUrl != null) {
                            user = LoginActivity.session(getActivity());

                            if (user != null) {
                                //Successful
                                if (avatarImage != null) {
                                    avatarImage.setImageUrl(avatarUrl, MainActivity.getImageLoader(getActivity()));
                                }

                                // The preview has already switched before the server is told the
                                // new URL. If that call fails, only a toast appears and the stored
                                // avatar_url fields keep their old value.
                                String endpoint = "https://api.collage-studio.example/api/users/set_avatar.json?apikey=YOUR_API_KEY&auth_token=" + user.auth_token;
                                endpoint = endpoint + "&avatar_url=" + avatarUrl;

                                StringRequest request = new StringRequest(Request.Method.POST, endpoint, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String result) {
                                        if (user != null) {
                                            //Set in local logged in User object
                                            user.avatar_url = avatarUrl;
                                        }
                                        if (extendedUser != null) {
                                            //Make sure we keep a consistent state
                                            extendedUser.avatar_url = avatarUrl;
                                        }
                                    }

                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        //Show error (in case of failure)
                                        Toast.makeText(getActivity(), R.string.error_uploading_avatar, Toast.LENGTH_SHORT).show();
                                    }
                                }){};
                                // Tagged with the activity rather than this fragment, so
                                // cancelAll(this) in onPause does not cancel it.
                                request.setTag(getActivity());

                                MainActivity.getRequestQueue(getActivity()).add(request);
                            }
                        } else {
                            //Show error
                            Toast.makeText(getActivity(), R.string.error_uploading_avatar, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Looks up the media DATA column for a content URI and returns null when the query yields no
     * rows.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
        // moveToFirst is false on an empty result, leaving res null.
        if(cursor.moveToFirst()){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

    // Starts crop import (intent)
    private void runCropImage(String source) {
        // create explicit intent
        Intent intent = new Intent(getActivity(), CropImage.class);

        // tell CropImage activity to load a file
        intent.putExtra("image-path", source);

        // allow scale
        intent.putExtra("scale", true);

        // aspect ratio x
        intent.putExtra("aspectX", 1);

        // aspect ratio y
        intent.putExtra("aspectY", 1);

        // use the large size
        intent.putExtra("outputX", 120);
        // Asks for a square 120 by 120 output that matches the 1:1 aspect ratio set above. The
        // result comes back to onActivityResult under 8197 with an image-path extra.
        intent.putExtra("outputY", 120);

        // start activity CropImage with certain request code and listen for result
        startActivityForResult(intent, 8197);
    }

    // ACTION BAR
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Every time the menu is built, it inflates the main menu resource into the fragment's
        // options.
        inflater.inflate(R.menu.main, menu);

        // Kept so updateRefreshing can swap its action view. It is null until this runs, and
        // updateRefreshing skips it while null.
        refreshMenuItem = menu.findItem(R.id.refresh_item);

        // The menu is created after onCreateView's refresh(), so the spinner is shown on the new
        // item for the adapters that are still loading.
        if (isRefreshing()) {
            updateRefreshing();
        }
    }

    /**
     * The refresh item first retries the session when there is no user, then always reloads. Every
     * other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh_item:
            {
                // A user who signed in elsewhere gets adapters here, and the list shows them. Without
                // this, refresh stays a no-op while user is null.
                if (user == null) {
                    //Last attempt to refresh user
                    user = LoginActivity.session(getActivity());
                    // Only called with a user, because updateFollowState reads the user's id.
                    if (user != null) {
                        updateFollowState();
                    }
                    configureAdapters();
                    photosList.setAdapter(galleryAdapter);
                    willDisplay();
                }
                // Runs whether or not a user was found: it redraws the header and reloads every
                // adapter that exists.
                update();

                handled = true;
                break;
            }

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Each resume can re-run the display logic and always re-checks the follow button and follow
     * state.
     */
    public void onResume() {
        super.onResume();

        // When pagerAdapter() returns null, the fragment calls willDisplay itself on resume.
        if (pagerAdapter() == null) {
            willDisplay();
        }

        if (user != null) {
            User currentUser = LoginActivity.session(getActivity());
            // Ids are compared, so opening your own profile from another screen also hides the
            // follow button.
            if (currentUser != null && currentUser.getId() == user.getId()) {
                //Local current user; don't allow following him/herself
                followButton.setVisibility(View.GONE);
            } else {
                followButton.setVisibility(View.VISIBLE);
            }
            // The server record is fetched again on every resume, so counts and follow state
            // reflect changes made elsewhere.
            updateFollowState();
        } else {
            followButton.setVisibility(View.GONE);
        }
    }

    public void onPause() {
        // Cancels the follow-state and follow requests tagged with this fragment. The avatar
        // request is tagged with the activity, and the policy request runs on its own queue.
        MainActivity.getRequestQueue(getActivity()).cancelAll(this);

        super.onPause();
    }

    /**
     * Shared by the refresh action and willDisplay: it redraws the header, marks all lists as
     * loading, and reloads the adapters that exist.
     */
    private void update() {
        configureHeader();
        refresh();

        if (galleryAdapter != null) {
            galleryAdapter.update(false);
        }
        if (collectionsAdapter != null) {
            collectionsAdapter.update(false);
        }
        if (followersAdapter != null) {
            followersAdapter.update();
        }
        if (followingAdapter != null) {
            followingAdapter.update();
        }
    }

    /**
     * Requires user to be non-null. The auth token is added only when a session exists, so
     * anonymous viewers still get the record.
     */
    private void updateFollowState() {
        User currentUser = LoginActivity.session(getActivity());

        String userEP = "https://api.collage-studio.example/api/users/" + user.getId() + ".json?apikey=YOUR_API_KEY";
        if (currentUser != null) {
            userEP = userEP + "&auth_token=" + currentUser.auth_token;
        }
        StringRequest request = new StringRequest(userEP,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        try {
                            // A response that parses to null clears extendedUser, and the header
                            // then shows zeroes. A parse exception is swallowed and leaves the
                            // previous header in place.
                            extendedUser = gson.fromJson(response, User.class);
                            if (extendedUser != null) {
                                //Update the valid user.followed
                                user.followed = extendedUser.followed;
                            }
                            //Update info on UI
                            configureHeader();
                        } catch (Exception e) {
                            //	Error parsing object/report failure, do nothing
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
        // The tag lets onPause cancel this request along with the follow calls.
        request.setTag(this);

        MainActivity.getRequestQueue(getActivity()).add(request);
    }


    /**
     * Does nothing unless hosted by the pager. The opened profile is never the local one, so it
     * neither reloads from the session nor allows changing the avatar.
     */
    private void showUserProfile(User theUser) {
        if (pagerAdapter() != null) {
            ProfileFragment profileFragment = new ProfileFragment();
            profileFragment.user = theUser;
            profileFragment.showsLocalProfile = false;

            pushFragment(profileFragment);
        }
    }


    /**
     * Optimistic update: the flag and button flip at once, a POST follows or a DELETE unfollows,
     * and an error restores the old value. For example, a tap while followed is false sends POST,
     * sets followed to true and shows the unfollow text; on error it goes back to false.
     */
    private void followUnfollowUser(final boolean followed) {
        if (user != null) {
            // Signed-out users are sent to login with a toast, and nothing else changes.
            if (!LoginActivity.isAuthenticated(getActivity())) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivityForResult(intent, 12289);

                Toast.makeText(getActivity(), getActivity().getText(R.string.needs_authentication), Toast.LENGTH_SHORT).show();
                return;
            }

            User currentUser = LoginActivity.session(getActivity());

            // Cancelling the earlier call stops its callbacks from redrawing the button after the
            // newer state is set.
            if (followRequest != null) {
                followRequest.cancel();
            }

            // The method comes from the state before the tap: followed means the user is now being
            // unfollowed, so DELETE is used.
            int method = Request.Method.POST;
            if (followed)
                method = Request.Method.DELETE;

            user.followed = !followed;
            followButton.setSelected(user.followed);
            if (user.followed) {
                followButton.setText(R.string.unfollow);
                AnalyticsHelper.track(getActivity(), "Follow User");
            } else {
                followButton.setText(R.string.follow);
                AnalyticsHelper.track(getActivity(), "Unfollow User");
            }

            String endpoint = "https://api.collage-studio.example/api/users/" + user.getId() + "/follow.json?apikey=YOUR_API_KEY&auth_token=" + currentUser.auth_token;
            followRequest = new StringRequest(method, endpoint, new Response.Listener<String>() {

                @Override
                public void onResponse(String result) {
                    // On success the optimistic value is kept; the button is redrawn from it.
                    followButton.setSelected(user.followed);
                    if (user.followed) {
                        followButton.setText(R.string.unfollow);
                    } else {
                        followButton.setText(R.string.follow);
                    }

                    followRequest = null;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Rollback on failure: followed still holds the state from before the tap.
                    user.followed = followed;
                    followButton.setSelected(user.followed);
                    if (user.followed) {
                        followButton.setText(R.string.unfollow);
                    } else {
                        followButton.setText(R.string.follow);
                    }

                    followRequest = null;
                }
            });
            // The tag lets onPause cancel a pending follow call.
            followRequest.setTag(this);

            MainActivity.getRequestQueue(getActivity()).add(followRequest);
        }
    }

    /**
     * True while any of the four lists is still loading.
     */
    boolean isRefreshing() {
        return galleryRefreshing || collectionsRefreshing || followersRefreshing || followingRefreshing;
    }

    /**
     * With no user nothing will load, so every flag is cleared and the spinner hides. Otherwise
     * all four are set before the adapters start their updates.
     */
    void refresh() {
        if (user == null) {
            galleryRefreshing = collectionsRefreshing = followersRefreshing = followingRefreshing = false;
        } else {
            galleryRefreshing = collectionsRefreshing = followersRefreshing = followingRefreshing = true;
        }
        updateRefreshing();
    }

    /**
     * Only the action view changes: it becomes the progress layout while loading and is removed
     * otherwise.
     */
    private void updateRefreshing() {
        if (refreshMenuItem != null) {
            if (isRefreshing()) {
                refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
            } else {
                refreshMenuItem.setActionView(null);
            }
        }
    }

    /**
     * Only the gallery adapter registers this fragment as its update listener, so these callbacks
     * clear only galleryRefreshing, whichever adapter they are given.
     */
    public void onAdapterUpdated(Adapter adapter) {
        galleryRefreshing = false;
        updateRefreshing();
    }

    public void onAdapterUpdateError(Adapter adapter) {
        galleryRefreshing = false;
        updateRefreshing();
    }

    public void onAdapterIsUpdating(Adapter adapter) {

    }

    public void onCollageUserClicked(Collage collage) {

    }

    /**
     * Signed-out users get the login prompt. Otherwise the collage is handed to the comments
     * screen through a static field set just before it starts.
     */
    public void onCollageCommentButtonClicked(Collage collage) {
        if (!LoginActivity.isAuthenticated(getActivity())) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, 12289);

            Toast.makeText(getActivity(), getActivity().getText(R.string.needs_authentication), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(getActivity(), CommentsActivity.class);

        // The static field must be set before startActivityForResult, because the comments screen
        // reads it from there.
        CommentsActivity.sharedCommentable = collage;

        startActivityForResult(intent, COMMENT_REQUEST);
    }

    /**
     * wasNull catches the moment a user first appears, such as after signing in. Then the adapters
     * are rebuilt, the gallery tab is selected, and everything is loaded. When a user was already
     * present, only the avatar, title and visibility are refreshed.
     */
    public void willDisplay() {
        boolean wasNull = (user == null);
        if (showsLocalProfile) {
            //Select current session
            user = LoginActivity.session(getActivity());
            Log.i("PROFILE", "SET AVATAR 1");
        }

        if (user != null && user.avatar_url != null && user.avatar_url.length() > 0) {
            //Successful
            Log.i("PROFILE", "SET AVATAR 2");
            if (avatarImage != null) {
                avatarImage.setImageUrl(user.avatar_url, MainActivity.getImageLoader(getActivity()));
            }
        }

        if (user != null) {
            // A user that was present before keeps its adapters, so repeated calls do not reload
            // the lists.
            if (wasNull) {
                //NEW texts and adapters/request
                configureAdapters();
                if (galleryButton != null)
                    galleryButton.setSelected(true);
                if (photosList != null) {
                    photosList.setAdapter(galleryAdapter);
                }
                updateFollowState();
                update();
            }

            getActivity().setTitle(""+user.username);

            if (needsAuthenticationView != null) {
                needsAuthenticationView.setVisibility(View.GONE);
            }
            if (photosList != null) {
                photosList.setVisibility(View.VISIBLE);
            }
        } else {
            // Clearing the server record makes the next configureHeader show zeroes and the
            // loading label.
            extendedUser = null;
            getActivity().setTitle(R.string.profile);

            if (needsAuthenticationView != null) {
                needsAuthenticationView.setVisibility(View.VISIBLE);
            }
            if (photosList != null) {
                photosList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must run off the main thread: Volley delivers responses on the main thread, so blocking
     * there in future.get would never return.
     */
    private S3Policy requestPolicy() {
        // A separate queue is created for this call, and stopped after it, so onPause cancelling
        // the shared queue by tag does not touch this request.
        RequestQueue queue = Volley.newRequestQueue(getActivity());

        // This local variable shadows the field, so the token always comes from the current
        // session.
        User user = LoginActivity.session(getActivity());
        String endpoint = "https://api.collage-studio.example/api/users/get_s3policy.json?apikey=YOUR_API_KEY&auth_token=" + user.auth_token ;

        RequestFuture<String> future = RequestFuture.newFuture();
        // The future serves as both the success and the error listener. A failed request surfaces
        // as an ExecutionException, and the method then returns null.
        StringRequest request = new StringRequest(Configuration.rewriteUrl(endpoint), future, future);

        queue.add(request);

        try {
            String response = future.get();

            Gson gson = new Gson();

            return gson.fromJson(response, S3Policy.class);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            // The private queue is stopped in finally, so its threads end on success and on
            // failure alike.
            queue.stop();
        }

        return null;
    }

    /**
     * Shares the login request code and toast used by the other sign-in prompts.
     */
    @Override
    public void onCollageActionRequireLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivityForResult(intent, 12289);

        Toast.makeText(getActivity(), getActivity().getText(R.string.needs_authentication), Toast.LENGTH_SHORT).show();
    }

    /**
     * Passes the likes already loaded, plus an endpoint and field name the list screen can use.
     * stickers=0 is fixed in the query, and the auth token is appended only when signed in.
     */
    @Override
    public void onCollageLikesClicked(Collage collage) {
        UserListFragment userListFragment = new UserListFragment();
        userListFragment.userList = collage.likes;
        userListFragment.title = getActivity().getString(R.string.likes);
        userListFragment.field = "likes";
        userListFragment.endpoint = "https://api.collage-studio.example/api/collages/" + collage.id + ".json?apikey=YOUR_API_KEY&stickers=0";

        User currentUser = LoginActivity.session(getActivity());
        if (currentUser != null) {
            userListFragment.endpoint = userListFragment.endpoint + "&auth_token=" + currentUser.auth_token;
        }
        pushFragment(userListFragment);
    }

    /**
     * Empty: a reload from the pager does nothing for this fragment.
     */
    @Override
    public void reload() {

    }

    /**
     * Opens the parent collage by id, and only when hosted by the pager.
     */
    @Override
    public void onCollageRemixEditClicked(Collage collage) {
        if (pagerAdapter() != null) {
            CollageFragment collageFragment = new CollageFragment();

            collageFragment.collage_id = collage.parent_collage_id;
            pushFragment(collageFragment);
        }
    }

    /**
     * Opens the parent collage's author as a non-local profile, and only when hosted by the pager.
     */
    @Override
    public void onCollageRemixUserClicked(Collage collage) {
        if (pagerAdapter() != null) {
            ProfileFragment profileFragment = new ProfileFragment();
            profileFragment.user = collage.parent_collage_user;
            profileFragment.showsLocalProfile = false;

            pushFragment(profileFragment);
        }
    }
}
