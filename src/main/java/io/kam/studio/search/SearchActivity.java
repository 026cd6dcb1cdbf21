/*
 * Hosts either the trending topics or the sticker search, then turns a picked sticker into a
 * collage part. Picking a sticker shows a progress dialog and starts a download through
 * SearchUtils. The download callbacks build a CacheableBitmap and pass it to returnSticker, which
 * fills the two static fields, sets RESULT_OK and finishes. The caller reads those fields after
 * the result. The static helpers open the sign-in screen or the collection picker, and send
 * collection changes to the server with the session's auth token.
 */
package io.kam.studio.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.MainActivity;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.editor.CacheableBitmap;
import io.kam.studio.models.Collection;
import io.kam.studio.models.Sticker;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * The stickers page opened from the editor. The picked sticker is downloaded, handed to the editor
 * through temporarySticker and temporaryMetadata, and the result says whether it came from the
 * search results (from_search), so that the next search starts from the cached results. With
 * the extra "trending" it shows the trending topics instead, to pick the editor's background.
 */
public class SearchActivity extends FragmentActivity implements OnStickerSelectedListener, OnStickerDownloadedListener {
    /**
     * Set only by returnSticker, just before finish, and never cleared here, so they keep the last
     * returned sticker until the next one.
     */
    public static CacheableBitmap temporarySticker;
    public static Object temporaryMetadata;

    ProgressDialog dialog;
    ImageRequest imageRequest;
    /**
     * Kept because onWebStickerDownloaded receives only the bitmap, not the sticker it belongs to.
     */
    Sticker selectedSticker;
    boolean fromSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity_layout);
        // Only on first creation; after recreation the fragment manager restores the fragment, and
        // adding another would stack a duplicate.
        if (savedInstanceState == null && getIntent().getBooleanExtra("trending", false)) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new TrendingTopicsFragment()).commit();
        }
        else if (savedInstanceState == null) {
            NewSearchFragment fragment = new NewSearchFragment();
            fragment.useCache = getIntent().getBooleanExtra("use_cache", false);
            // The earlier term is reused only when the cache is asked for and holds a term; with
            // cachedTerm "" the search starts blank even when use_cache is true.
            if (fragment.useCache && StickersAdapter.cachedTerm.length() > 0)
                fragment.initialSearchText = StickersAdapter.cachedTerm;
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, NewSearchFragment.TAG).commit();
        }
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

    @Override
    public void onStickerSelected(Sticker sticker, boolean isCached) {
        selectedSticker = sticker;
        fromSearch = isCached;
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.loading));
        // Dismissing the dialog, including by back, cancels a running download. returnSticker and
        // onStickerDownloadFailed null imageRequest before dismissing, so a finished request is
        // not cancelled.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (imageRequest != null)
                    imageRequest.cancel();
            }
        });
        dialog.show();
        // Stored so that the dismiss listener can cancel it.
        imageRequest = SearchUtils.downloadImage(this, MainActivity.getRequestQueue(this), sticker, this);
    }

    @Override
    public void onWebStickerSelected(Sticker sticker) {
        // Web stickers always count as coming from the search results.
        onStickerSelected(sticker, true);
    }

    @Override
    public void onStickerDownloaded(Sticker sticker, Object image, boolean isCached) {
        // The image argument is not used; the part is built from the paths stored on the sticker.
        returnSticker(stickerBitmap(sticker), sticker);
    }

    @Override
    public void onWebStickerDownloaded(Bitmap bitmap) {
        // Relies on onStickerSelected having stored selectedSticker first.
        returnSticker(webStickerBitmap(this, selectedSticker, bitmap), selectedSticker);
    }

    /** The collage part of a downloaded sticker, from its local copy. */
    public static CacheableBitmap stickerBitmap(Sticker sticker) {
        // A local GIF uses its animated URL and path, with the last flag true; any other sticker
        // uses the still image.
        if (sticker.isLocalGif())
            return new CacheableBitmap(sticker.animated_url, sticker.local_animated_image_path, false, true);
        return new CacheableBitmap(sticker.image_url, sticker.local_image_path, false, false);
    }

    /** The collage part of a downloaded web image, which is kept in the private cache. */
    public static CacheableBitmap webStickerBitmap(Context context, Sticker sticker, Bitmap bitmap) {
        MainActivity.getImageCache().putImage(sticker.image_url, bitmap);
        // The bitmap goes into the memory cache under image_url, and the path returned by
        // SearchUtils.cacheBitmap becomes the part's local path.
        return new CacheableBitmap(sticker.image_url, SearchUtils.cacheBitmap(context, bitmap), false, false);
    }

    @Override
    public void onStickerDownloadFailed(Sticker sticker, VolleyError error, boolean isCached) {
        imageRequest = null;
        dialog.dismiss();
        Toast.makeText(this, R.string.download_error, Toast.LENGTH_SHORT).show();
    }

    /** A custom sticker made from the stickers page goes straight into the collage. */
    public void onStickerCreated(Sticker sticker, Bitmap bitmap) {
        // The local path serves as both the cache key and the URL of the part.
        MainActivity.getImageCache().putImage(sticker.local_image_path, bitmap);
        // A created sticker never reports from_search.
        fromSearch = false;
        returnSticker(new CacheableBitmap(sticker.local_image_path, sticker.local_image_path, false, false), sticker);
    }

    void returnSticker(CacheableBitmap bitmap, Sticker sticker) {
        // Nulled before dismiss so that the dismiss listener finds no request to cancel. The
        // dialog is null when no sticker was picked first, as in onStickerCreated.
        imageRequest = null;
        if (dialog != null)
            dialog.dismiss();
        temporarySticker = bitmap;
        temporaryMetadata = sticker;
        setResult(RESULT_OK, new Intent().putExtra("from_search", fromSearch));
        finish();
    }

    @Override
    public void onStickerHeld(Sticker sticker, String searchQuery, boolean isFavoriteEditable, Collection collection) {
        showCollectionPicker(this, sticker, searchQuery, isFavoriteEditable, collection);
    }

    @Override
    public void onStickerActionRequireLogin() {
        requireLogin(this);
    }

    /** Asks for the sign-in, as the trending page does. */
    public static void requireLogin(Activity activity) {
        // Request code 12289; LoginActivity ends with RESULT_OK once an account is accepted, and
        // that result goes to the given activity.
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), 12289);
        Toast.makeText(activity, R.string.needs_authentication, Toast.LENGTH_SHORT).show();
    }

    /**
     * The collection picker for a held sticker (any host of the stickers page): adds the sticker
     * to a picked or new collection of the signed-in user, or removes it from the held collection.
     */
    public static void showCollectionPicker(final FragmentActivity activity, Sticker sticker, String searchQuery, boolean isFavoriteEditable, Collection collection) {
        // Collection changes need an auth token, so a signed-out user is sent to sign in instead.
        if (!LoginActivity.isAuthenticated(activity)) {
            requireLogin(activity);
            return;
        }
        // Used by the request callbacks and their toasts, which can run after the activity has
        // finished.
        final Context context = activity.getApplicationContext();
        CollectionPickerDialogFragment picker = new CollectionPickerDialogFragment();
        picker.showRemoveButton = isFavoriteEditable;
        // The picker passes this map back to the listener methods, which read the sticker and the
        // held collection from it.
        picker.metaData = new HashMap<String, Object>();
        picker.metaData.put("sticker", sticker);
        picker.metaData.put("collection", collection);
        picker.metaData.put("search_term", searchQuery);
        picker.onCollectionPickedListener = new CollectionPickerDialogFragment.OnCollectionPickedListener() {
            @Override
            public void onExistingCollectionPicked(Collection picked, HashMap<String, Object> metaData) {
                // Each path already opens a query with "?", so sendCollectionRequest can append
                // "&auth_token=…".
                sendCollectionRequest(context, Request.Method.POST, "/api/collections/" + picked.id + "/stickers.json?sticker_id=" + ((Sticker) metaData.get("sticker")).id, R.string.error_adding_sticker_to_collection);
            }

            @Override
            public void onNewCollectionPicked(String name, HashMap<String, Object> metaData) {
                try {
                    // If encoding fails, the exception is only printed and no request is sent.
                    sendCollectionRequest(context, Request.Method.POST, "/api/collections.json?name=" + URLEncoder.encode(name, "UTF-8") + "&sticker_id=" + ((Sticker) metaData.get("sticker")).id, R.string.error_adding_sticker_to_collection);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRemoveFromCollectionPicked(HashMap<String, Object> metaData) {
                Collection held = (Collection) metaData.get("collection");
                // The path ends in ".json?", so the final URL reads ".json?&auth_token=…" and the
                // token is still part of the query.
                sendCollectionRequest(context, Request.Method.DELETE, "/api/collections/" + held.id + "/stickers/" + ((Sticker) metaData.get("sticker")).id + ".json?", R.string.error_remove_sticker_collection);
            }
        };
        picker.show(activity.getSupportFragmentManager(), "COLLECTION_PICKER");
    }

    static void sendCollectionRequest(final Context context, final int method, String path, final int errorMessage) {
        // Requires a stored session, since session(context) returns null when signed out; the
        // picker is shown only after isAuthenticated passed.
        String url = "https://api.stickerstudio.example" + path + "&auth_token=" + LoginActivity.session(context).auth_token;
        JsonObjectRequest request = new JsonObjectRequest(method, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only adding reports success; a successful DELETE shows nothing.
                if (method == Request.Method.POST)
                    Toast.makeText(context, R.string.sticker_added_succesfully, Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The caller picks the message, so adding and removing report different errors.
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
        MainActivity.getRequestQueue(context).add(request);
    }
}
