/*
 * Shows a paged, scroll-loaded list of collections and can intersperse native ad rows among them.
 * update and search build a list URL, send one JsonObjectRequest through the shared Volley queue,
 * then turn the response's "collections" array into rows with Gson. When ads are on,
 * insertAdsToList adds placeholder rows according to the response's ad settings. getView binds a
 * collection row or an ad row, and binding the fifth-from-last row asks for the next page. The
 * request field, nextPage and searching are shared by both loading paths, and the collections list
 * backs every position the adapter reports.
 */
package io.kam.studio.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.Configuration;
import io.kam.studio.MainActivity;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.models.AdSettings;
import io.kam.studio.models.Collection;
import io.kam.studio.models.Sticker;
import io.kam.studio.models.User;
import io.kam.studio.util.FadeInNetworkImageView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads collections from the server and populates the list with them
 * Requests the next page from the server as the user scrolls down
 */
public class CollectionsAdapter extends ArrayAdapter<Collection> {

    /**
     * Told the outcome of each list load; onCollectionsUpdated runs after the rows are replaced or
     * extended but before notifyDataSetChanged.
     */
    public interface OnCollectionsUpdatedListener {
        public void onCollectionsUpdated();
        /**
         * error is null when the response has no "collections" array or Gson could not parse it,
         * and holds the Volley error when the request itself failed.
         */
        public void onCollectionsUpdateFailed(VolleyError error);
    }

    /**
     * Receives taps that the row cannot handle itself: a tap on the owner's name, and a favorite
     * tap made without a logged-in session.
     */
    public interface OnCollectionItemActionListener {
        public void onCollectionUserClicked(Collection collection);
        public void onCollectionActionRequireLogin();
    }

    /**
     * No item list goes to ArrayAdapter; rows live in the collections field and are served through
     * the getCount and getItem overrides.
     */
    public CollectionsAdapter(Context context, int resource, User user,
                              boolean editMode, boolean favorite, int density, boolean showAds) {
        super(context, resource);
        this.resource = resource;
        this.user = user;
        this.editMode = editMode;
        this.favorite = favorite;
        this.density = density;
        this.showAds = showAds;
    }

    /**
     * Sent unchanged as the density query parameter of every list request.
     */
    int density = 1;
    /**
     * Loaded native ads keyed by adapter position, each entry holding the ad under "ad" and its
     * load time under "date"; callForFacebookAd reuses an entry on later binds of that position.
     */
    private HashMap<Integer, HashMap<String, Object>> facebookAds = new HashMap<>();
    /**
     * Adds "test_group=a" to list requests and lets response ad settings through to
     * insertAdsToList; while false, adString stays empty and no ad placeholder rows are added.
     */
    public boolean showAds;
    private static final String AD_TESTGROUP_KEY = "kTestGroup";

    @Override
    public int getCount() {
        return collections.size();
    }

    @Override
    public Collection getItem(int position) {
        return collections.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Ad placeholder rows appear only when showAds is set, so a second view type is declared
        // only then, keeping recycled ad and collection views apart.
        return (showAds)? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        Collection item = collections.get(position);
        // Placeholder rows made by insertAdsToList carry the name "fb" and id 0, which marks type
        // 1.
        return (item.name.equalsIgnoreCase("fb") && item.id == 0) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Android recycles views per view type, so a non-null convertView already has the layout
        // this position needs.
        View returnView = convertView;

        if (returnView == null) {
            if (getItemViewType(position) == 0) {
                returnView = LayoutInflater.from(getContext()).inflate(this.resource, parent, false);
            }
            else {
                returnView = LayoutInflater.from(getContext()).inflate(R.layout.facebook_ad_layout, parent, false);
            }
        }

        // Placeholder rows are Collection objects as well, so getItem works for both row types.
        final Collection collection = getItem(position);

        if (getItemViewType(position) == 0) {
            configureCollectionCell(collection, returnView);
            // Binding the fifth-from-last row triggers the next page, continuing whichever mode
            // loaded the list. Rows bound again at that position call in again; update and a
            // paginated search ignore the call while a request is pending.
            if (collections != null && position == collections.size() - 5) {
                if (searching) {
                    search(searchTerm, true);
                }
                else {
                    update(true);
                }
            }
        }
        else {
            // Ad rows never start paging; only a collection row at the trigger position does.
            callForFacebookAd(returnView, position);
        }

        return returnView;
    }

    /**
     * Rebinds every part of a recycled row, so any state left from another collection is
     * overwritten.
     */
    public void configureCollectionCell(final Collection collection, View returnView) {
        View userView = returnView.findViewById(R.id.user_view);
        // The owner section of the row layout is hidden; the owner's username appears in the count
        // text instead.
        userView.setVisibility(View.GONE);

        TextView phraseText = (TextView)returnView.findViewById(R.id.sticker_keyword_text);
        phraseText.setTypeface(Configuration.getRegularTypeface(getContext()));
        phraseText.setText(collection.name.toUpperCase());

        TextView countText = (TextView)returnView.findViewById(R.id.sticker_count_text);
        countText.setTypeface(Configuration.getRegularTypeface(getContext()));
        // Despite the view id, this text shows the owner's username, and tapping it hands the
        // collection to the item action listener.
        countText.setText("" + collection.user.username);
        countText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCollectionItemActionListener != null) {
                    onCollectionItemActionListener.onCollectionUserClicked(collection);
                }
            }
        });

        final Button addStickerToCollection = (Button)returnView.findViewById(R.id.add_sticker_collection_button);

        final ImageButton favoriteButton = (ImageButton)returnView.findViewById(R.id.favorite_button);
        // The button's selected state mirrors the collection's favorited flag.
        if (collection.favorited) {
            favoriteButton.setSelected(true);
        }
        else {
            favoriteButton.setSelected(false);
        }
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a session no request is made, and the listener is asked to handle login.
                if (!LoginActivity.isAuthenticated(getContext())) {
                    if (onCollectionItemActionListener != null) {
                        onCollectionItemActionListener.onCollectionActionRequireLogin();
                    }
                }
                else {
                    // A favorited collection is removed with remove=true (a DELETE request);
                    // otherwise remove=false adds it with a POST.
                    if (collection.favorited) {
                        favorite(collection, true);
                        favoriteButton.setSelected(false);

                        Map <String, String> params = new HashMap<>();
                        params.put("name", collection.name);
                        params.put("id", "" + collection.id);
                        params.put("context", "collection feed");
                        AnalyticsHelper.track(getContext(), "Un-Favorite Collection", params);
                    }
                    else {
                        favorite(collection, false);
                        favoriteButton.setSelected(true);

                        Map <String, String> params = new HashMap<>();
                        params.put("name", collection.name);
                        params.put("id", "" + collection.id);
                        params.put("context", "collection feed");
                        AnalyticsHelper.track(getContext(), "Favorite Collection", params);
                    }
                    // The flag flips at once, without waiting for the server; favorite's error
                    // callback puts the old value back if the request fails.
                    collection.favorited = (collection.favorited)? false : true;
                }
            }
        });
        addStickerToCollection.setVisibility(View.GONE);

        final ImageButton shareButton = (ImageButton)returnView.findViewById(R.id.share_button);
        // The share button is shown only when the collection has a share URL.
        if (collection.share_url != null) {
            shareButton.setVisibility(View.VISIBLE);
        }
        else {
            shareButton.setVisibility(View.GONE);
        }
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared text is "<name> by <username> <share_url>", with the collection name
                // also used as the subject.
                sendIntent.putExtra(Intent.EXTRA_TEXT, collection.name + " by " + collection.user.username + " " + collection.share_url);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, collection.name);
                getContext().startActivity(Intent.createChooser(sendIntent, getContext().getString(R.string.share)));

                Map <String, String> params = new HashMap<>();
                params.put("context", "collections");
                params.put("collection_id", "" + collection.id);
                params.put("name", "" + collection.name);
                AnalyticsHelper.track(getContext(), "Share Collection", params);
            }
        });

        View stickerListLayout = returnView.findViewById(R.id.sticker_list_layout);
        HListView stickerList = (HListView) returnView.findViewById(R.id.sticker_list);
        // A new StickersAdapter is made on each bind, starting from the collection's stored
        // stickers.
        final StickersAdapter stickerAdapter = new StickersAdapter(getContext(), R.layout.search_result_item_layout, false, collection.stickers, false);
        final ProgressBar stickerListProgress = (ProgressBar)returnView.findViewById(R.id.sticker_list_progress);
        // Whatever the outcome, the strip's spinner is hidden; on success the loaded stickers are
        // stored back on the collection so later binds start from them.
        stickerAdapter.updateListener = new StickersAdapter.OnStickersUpdateListener() {
            @Override
            public void onStickersUpdated(ArrayList<Sticker> stickers, boolean cached) {
                stickerListProgress.setVisibility(View.GONE);
                collection.stickers = stickers;
            }

            @Override
            public void onStickersUpdateFailed(VolleyError error) {
                stickerListProgress.setVisibility(View.GONE);
            }
        };
        // The per-row stickers adapter goes to the horizontal strip, and the item handlers below
        // read stickers from it by position.
        stickerList.setAdapter(stickerAdapter);
        stickerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // With no sticker listener set, a long press does nothing except consume the
                // event.
                if (onStickerSelectedListener != null) {
                    User currentUser = LoginActivity.session(getContext());
                    Sticker sticker = stickerAdapter.getItem(position);

                    // The fourth argument to onStickerHeld is true only when the session user's id
                    // equals the collection owner's id; a missing session or owner gives false.
                    if (currentUser != null && collection != null && collection.user != null && currentUser.getId() == collection.user.getId()) {
                        onStickerSelectedListener.onStickerHeld(sticker, null, true, collection);
                    }
                    else {
                        onStickerSelectedListener.onStickerHeld(sticker, null, false, collection);
                    }

                    Map <String, String> params = new HashMap<>();
                    params.put("source", "Collection");
                    params.put("sticker_id", "" + sticker.id);
                    AnalyticsHelper.track(getContext(), "Add Sticker to Collection", params);
                }
                // Returning true consumes the long press, so the plain item click handler does not
                // also run.
                return true;
            }
        });
        stickerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the long press, the tracking event is sent even when no sticker listener
                // is set.
                Sticker sticker = stickerAdapter.getItem(position);
                if (onStickerSelectedListener != null) {
                    onStickerSelectedListener.onStickerSelected(sticker, false);
                }
                Map <String, String> params = new HashMap<>();
                params.put("source", "Collection");
                params.put("sticker_id", "" + sticker.id);
                AnalyticsHelper.track(getContext(), "Add Sticker to Collage", params);
            }
        });

        final ImageButton moreButton = (ImageButton)returnView.findViewById(R.id.more_button);
        moreButton.setVisibility(View.GONE);

        // Each bound row is marked expanded, so the sticker strip is shown and its stickers are
        // requested for collection.id on every bind.
        collection.expanded = true;
        if (collection.expanded) {
            stickerListLayout.setVisibility(View.VISIBLE);
            moreButton.setSelected(true);

            stickerListProgress.setVisibility(View.VISIBLE);
            // The spinner was made visible just above; the update listener hides it when the
            // sticker request finishes.
            stickerAdapter.collectionStickers(collection.id);
        }
        else {
            stickerListLayout.setVisibility(View.GONE);
            moreButton.setSelected(false);
            stickerListProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the add or remove request for one collection's favorite status. Callers must have a
     * logged-in session, since the session user's auth token goes into the URL; the click handler
     * checks this first.
     */
    public void favorite(final Collection collection, final boolean remove) {
        User user = LoginActivity.session(getContext());

        // A single favorite request field is shared by all rows, so a pending request for any
        // collection is cancelled before the new one is made.
        if (favoriteRequest != null) {
            favoriteRequest.cancel();
            favoriteRequest = null;
        }

        // Prepare the HTTP Request
        String url = "https://open.studio.example/api/collections/" + collection.id + "/favorite.json";
        // The session user's token is sent as the auth_token query parameter.
        url += "?apikey=YOUR_API_KEY&auth_token=" + user.auth_token;

        // POST adds the favorite; remove switches the method to DELETE on the same URL.
        int method = Request.Method.POST;
        if (remove) {
            method = Request.Method.DELETE;
        }

        favoriteRequest = new JsonObjectRequest(method, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject object) {
                        Log.i("FAVORITE", " " + object.toString());
                        favoriteRequest = null;
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Restores the flag the click handler flipped: a failed remove sets it
                        // back to true, a failed add back to false.
                        if (remove) {
                            Toast.makeText(getContext(), getContext().getString(R.string.error_removing_favorites), Toast.LENGTH_SHORT).show();
                            collection.favorited = true;
                        }
                        else {
                            Toast.makeText(getContext(), getContext().getString(R.string.error_adding_favorites), Toast.LENGTH_SHORT).show();
                            collection.favorited = false;
                        }

                        Log.i("FAVORITE", " ERROR ");
                        favoriteRequest = null;
                    }
                });
        // Tagging with the context lets Volley's cancelAll drop every request made from it.
        favoriteRequest.setTag(getContext());

        // Access the RequestQueue through your singleton class.
        RequestQueue requestQueue = MainActivity.getRequestQueue(getContext());

        requestQueue.add(favoriteRequest);
    }

    /**
     * Gson-serializes the whole list into private shared preferences under the key "COLLECTIONS";
     * a null list deletes the key.
     */
    public static void cacheCollectionNamesAndIds(Context context, ArrayList<Collection> collections) {
        SharedPreferences sharedPref = context.getSharedPreferences("KamioSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        Log.i("COLLECTIONS", "SAVE TO CACHE");

        if (collections == null) {
            editor.remove("COLLECTIONS");
        }
        else {
            Gson gson = new Gson();
            String collectonsString = gson.toJson(collections);
            editor.putString("COLLECTIONS", collectonsString);
        }

        // commit writes synchronously, so the data is stored once this method returns.
        editor.commit();
    }

    /**
     * Returns null when nothing is cached, otherwise the list Gson builds from the stored JSON.
     */
    public static ArrayList<Collection> loadFromCacheCollectionNamesAndIds(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("KamioSharedPreferences", Context.MODE_PRIVATE);

        ArrayList<Collection> cachedCollections = null;
        String cachedString = sharedPref.getString("COLLECTIONS", null);

        // Gson errors on malformed stored JSON are not caught here.
        if (cachedString != null) {
            Log.i("COLLECTIONS", "LOAD FROM CACHE: " + cachedString);

            Gson gson = new Gson();
            cachedCollections = gson.fromJson(cachedString, new TypeToken<ArrayList<Collection>>(){}.getType());
        }

        return cachedCollections;
    }

    /**
     * Loads the favorite or browse list. paginate=false replaces the rows with the first page;
     * paginate=true appends the page numbered nextPage.
     */
    public void update(final boolean paginate) {
        // Clearing searching makes the scroll trigger in getView continue this list rather than a
        // search.
        searching = false;
        // At most one list request is pending; a call made while one is pending is ignored, even a
        // non-paginated one.
        if (request == null) {
            User user = LoginActivity.session(getContext());

            // The first page goes out with no page parameter, so the next paginated call asks for
            // page 2.
            if (!paginate) {
                nextPage = 2;
            }

            String url = "";
            // In favorite mode the list is the session user's favorite collections, or the
            // featured collections when no one is logged in.
            if (favorite) {
                if (user == null) {
                    url = "https://open.studio.example/api/collections.json?per_page=15&featured=true&density=" + density;
                }
                else {
                    url = "https://open.studio.example/api/users/" + user.getId() + "/favorite_collections.json?per_page=15&featured=true&density=" + density;
                }
            }
            else {
                // Otherwise the browse list is narrowed to the profile user's collections when one
                // was given, or asks for 10 stickers per collection when not.
                url = "https://open.studio.example/api/collections.json?per_page=15&density=" + density;
                if (this.user != null) {
                    url += "&user_id=" + this.user.getId();
                }
                else {
                    url += "&stickers=10";
                }

                // The session token goes only into the browse URL, not into the favorite-mode URL.
                if (user != null) {
                    url += "&auth_token=" + user.auth_token;
                }
            }
            // Example: after a first load nextPage is 2, so the next paginated call adds
            // "&page=2", and a successful reply moves nextPage to 3.
            if (paginate) {
                url += "&page=" + nextPage;
            }
            // Both modes add "favorites=3" to the query.
            url += "&favorites=3";
            if (showAds) {
                url += "&test_group=a";
            }

            // Prepare the HTTP Request
            request = new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject object) {
                            // Ad settings are used only while showAds is set; an empty adString
                            // makes insertAdsToList return the page unchanged.
                            JSONObject adObj = object.optJSONObject("ad_settings");
                            String adString = "";
                            if (adObj != null && showAds) {
                                adString = adObj.toString();
                            }

                            JSONArray collectionsObj = object.optJSONArray("collections");
                            if (collectionsObj != null) {
                                Gson gson = new Gson();
                                String collectionsString = collectionsObj.toString();

                                ArrayList<Collection> tempResults = null;
                                // A parse failure leaves tempResults null, and that is reported
                                // through onCollectionsUpdateFailed with a null error.
                                try {
                                    tempResults = gson.fromJson(collectionsString, new TypeToken<ArrayList<Collection>>(){}.getType());
                                } catch (Exception e) {

                                }

                                if (tempResults != null) {
                                    // Ad placeholders are added per page, so their positions
                                    // depend on each page's own indices before it is appended.
                                    if (paginate && collections != null) {
                                        collections.addAll(insertAdsToList(tempResults, adString));
                                    } else {
                                        collections = insertAdsToList(tempResults, adString);
                                    }

                                    // nextPage moves on after every successful paginated reply,
                                    // even one with no collections.
                                    if (paginate) {
                                        nextPage++;
                                    }
                                    User user = LoginActivity.session(getContext());
                                    // When the session user is viewing their own profile in
                                    // favorite mode, every row, placeholders included, is marked
                                    // favorited.
                                    if (user != null && CollectionsAdapter.this.user != null && user.getId() == CollectionsAdapter.this.user.getId() && favorite) {
                                        for (Collection collection: collections) {
                                            collection.favorited = true;
                                        }
                                    }

                                    if (onCollectionsUpdatedListener != null) {
                                        onCollectionsUpdatedListener.onCollectionsUpdated();
                                    }
                                    // An empty paginated page changes nothing, so the redraw is
                                    // skipped; a fresh load always redraws, even when empty.
                                    if (!paginate || tempResults.size() > 0) {
                                        notifyDataSetChanged();
                                    }
                                } else {
                                    if (onCollectionsUpdatedListener != null) {
                                        onCollectionsUpdatedListener.onCollectionsUpdateFailed(null);
                                    }
                                }
                            }
                            else {
                                if (onCollectionsUpdatedListener != null) {
                                    onCollectionsUpdatedListener.onCollectionsUpdateFailed(null);
                                }
                            }

                            // Clearing the field ends the in-flight guard, allowing the next
                            // update or paginated search.
                            request = null;
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The field is cleared on failure too, or no later page could ever be
                            // requested.
                            if (onCollectionsUpdatedListener != null) {
                                onCollectionsUpdatedListener.onCollectionsUpdateFailed(error);
                            }

                            request = null;
                        }
                    });
            request.setTag(getContext());

            // Access the RequestQueue through your singleton class.
            RequestQueue requestQueue = MainActivity.getRequestQueue(getContext());

            requestQueue.add(request);
        }
    }

    /**
     * Loads collections matching term; paginate=false replaces the rows and resets nextPage to 2,
     * and paginate=true appends the next page of the stored term.
     */
    public void search(String term, final boolean paginate) {
        // Setting searching makes the scroll trigger in getView call search with the stored term.
        searching = true;
        // As in update, a next page is not asked for again while a request is pending.
        if (paginate && request != null)
            return;
        // The stored term is the trimmed form, and that stored value is what pagination passes
        // back in; only the URL gets it encoded.
        this.searchTerm = term.trim();
        // If encoding throws, the raw trimmed term goes into the URL.
        String encodedTerm = searchTerm;

        try {
            encodedTerm = URLEncoder.encode(searchTerm, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        User user = LoginActivity.session(getContext());
        String url = "https://open.studio.example/api/collections.json?apikey=YOUR_API_KEY&per_page=15"
                + "&search=" + encodedTerm + "&density=" + density;

        // A fresh search carries no page parameter and resets nextPage to 2, as in update.
        if (paginate) {
            url += "&page=" + nextPage;
        }
        else {
            nextPage = 2;
        }

        if (user != null) {
            url += "&auth_token=" + user.auth_token;
        }

        if (showAds) {
            url += "&test_group=a";
        }

        // Prepare the HTTP Request
        request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject object) {
                        JSONObject adObj = object.optJSONObject("ad_settings");
                        String adString = "";
                        // Response handling matches update, except no rows are marked favorited.
                        if (adObj != null && showAds) {
                            adString = adObj.toString();
                        }

                        JSONArray collectionsObj = object.optJSONArray("collections");
                        if (collectionsObj != null) {
                            Gson gson = new Gson();
                            String collectionsString = collectionsObj.toString();

                            ArrayList<Collection> tempResults = null;
                            try {
                                tempResults = gson.fromJson(collectionsString, new TypeToken<ArrayList<Collection>>(){}.getType());
                            } catch (Exception e) {

                            }

                            // Pagination appends after the existing rows; a fresh search replaces
                            // them, placeholders included.
                            if (tempResults != null) {
                                if (paginate && collections != null) {
                                    collections.addAll(insertAdsToList(tempResults, adString));
                                } else {
                                    collections = insertAdsToList(tempResults, adString);
                                }

                                if (paginate) {
                                    nextPage++;
                                }

                                if (onCollectionsUpdatedListener != null) {
                                    onCollectionsUpdatedListener.onCollectionsUpdated();
                                }
                                // As in update, an empty paginated page does not trigger a redraw.
                                if (!paginate || tempResults.size() > 0) {
                                    notifyDataSetChanged();
                                }
                            } else {
                                if (onCollectionsUpdatedListener != null) {
                                    onCollectionsUpdatedListener.onCollectionsUpdateFailed(null);
                                }
                            }
                        }
                        else {
                            if (onCollectionsUpdatedListener != null) {
                                onCollectionsUpdatedListener.onCollectionsUpdateFailed(null);
                            }
                        }

                        // Clearing the field lets a later paginated search or update through.
                        request = null;
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (onCollectionsUpdatedListener != null) {
                            onCollectionsUpdatedListener.onCollectionsUpdateFailed(error);
                        }

                        request = null;
                    }
                });
        request.setTag(getContext());

        // Access the RequestQueue through your singleton class.
        RequestQueue requestQueue = MainActivity.getRequestQueue(getContext());

        requestQueue.add(request);
    }

    /**
     * Loads one native ad for the row at adapter position key. Each call keeps its own ad, so
     * loads of several rows at once each fill their own row.
     */
    private void loadFacebookAd(final View returnView, final Integer key) {
        // The NativeAd is held in a final local, so the listener can check which ad a callback
        // belongs to.
        final NativeAd facebookAd = new NativeAd(getContext(), "YOUR_PLACEMENT_ID");
        facebookAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                Log.i("ADS", "Facebook Ad failed to load - " + error.getErrorCode() + " " + error.getErrorMessage());

                // Post the list change to the UI thread
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                // The list change is posted to the main looper, since adapter data and
                // notifyDataSetChanged are handled on the UI thread.
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (facebookAds) {
                            // The placeholder is removed only if the position is still inside the
                            // list and still holds an ad placeholder.
                            if (key < collections.size() && getItemViewType(key) == 1) {
                                // If the ad failed to load, remove ad from list
                                facebookAds.remove(key);
                                // Removal is by the row object fetched at key, and the cached ad
                                // entry for key is dropped with it.
                                Collection adRow = collections.get(key);
                                collections.remove(adRow);

                                notifyDataSetChanged();
                            }
                        }
                    }
                };
                mainHandler.post(myRunnable);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Only the ad this call requested is accepted.
                if (ad == facebookAd) {
                    // Ad is ready
                    Log.i("ADS", "Loaded FB Ad:" + ad.toString());
                    // The map stored for key is what callForFacebookAd reads on later binds of
                    // that position.
                    HashMap<String, Object> adMap = new HashMap<>();
                    adMap.put("ad", ad);
                    adMap.put("date", new Date());
                    facebookAds.put(key, adMap);

                    // Fills the row view passed in when the load started, and counts the
                    // impression through analytics.
                    configureFacebookAdCell(ad, returnView);

                    Map<String, String> params = new HashMap<>();
                    params.put("test_group", Configuration.getTestGroup(getContext()));
                    params.put("ad_type", "facebook");
                    AnalyticsHelper.track(getContext(), "Ad view", params);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                Map<String, String> params = new HashMap<>();
                params.put("test_group", Configuration.getTestGroup(getContext()));
                params.put("ad_type", "facebook");
                AnalyticsHelper.track(getContext(), "Ad click", params);
            }
        });
        // The result arrives later through onAdLoaded or onError; until then the row shows the
        // loading state from resetAdCell.
        facebookAd.loadAd();
    }

    /**
     * Returns the page with ad placeholder rows added, or the same list object when adString is
     * empty.
     */
    private ArrayList<Collection> insertAdsToList(ArrayList<Collection> collectionList, String adString) {
        // A copy receives the inserts, so indices read from the original list stay fixed during
        // the loop.
        if (!adString.equalsIgnoreCase("")) {
            ArrayList<Collection> newList = new ArrayList<>(collectionList);
            Gson gson = new Gson();

            // Gson errors from malformed ad settings are not caught here, unlike the collections
            // parse in the callers.
            AdSettings adSettings = gson.fromJson(adString, new TypeToken<AdSettings>(){}.getType());

            // The server's test group is saved only when none is stored yet, so the first value
            // received is kept.
            if (Configuration.getTestGroup(getContext()).equalsIgnoreCase("") && adSettings.test_group != null) {
                Configuration.saveTestGroup(adSettings.test_group, getContext());
            }

            Log.i("ADS", "Ad Settings: " + adString);

            // A frequency of zero or below adds no placeholders, but the test group above is still
            // saved.
            if (adSettings.frequency > 0) {
                for (int i = 0; i < collectionList.size(); i++) {
                    // Indices come from the original list and are inserted into the growing copy:
                    // with frequency 3 and seven collections, placeholders go in at index 3 and
                    // then 6, giving c0 c1 c2 ad c3 c4 ad c5 c6.
                    if (i > 0 && i % adSettings.frequency == 0) {
                        Collection adRow = new Collection();
                        adRow.id = 0;
                        adRow.name = "fb";

                        newList.add(i, adRow);
                    }
                }
            }
            // The caller gets the copy only when ad settings were present.
            collectionList = newList;
        }

        return collectionList;
    }

    /**
     * Binds an ad row: the view is reset to its loading state, then filled from the ad cached for
     * this position or a new load is started.
     */
    public void callForFacebookAd(View returnView, int position) {
        // The reset runs first so a recycled view never shows another position's ad while this one
        // loads.
        resetAdCell(returnView);
        // Keyed by adapter position, so scrolling back to a row reuses its loaded ad instead of
        // requesting a new one.
        HashMap<String, Object> adMap = facebookAds.get(position);
        Log.i("ADS", "Pos: " + position + " Ad: " + adMap);
        if (adMap != null) {
            configureFacebookAdCell((NativeAd) adMap.get("ad"), returnView);
        }
        else {
            loadFacebookAd(returnView, position);
        }
    }

    /**
     * Title, call to action and cover image are read from the given ad.
     */
    public void configureFacebookAdCell(Ad ad, View returnView) {
        // The cast requires a NativeAd; both callers pass one.
        NativeAd facebookAd = (NativeAd) ad;
        final FadeInNetworkImageView imageView = (FadeInNetworkImageView)returnView.findViewById(R.id.fb_ad_image);
        final RelativeLayout imageFrame = (RelativeLayout) returnView.findViewById(R.id.ad_image_layer);
        final RelativeLayout mainFrame = (RelativeLayout)returnView.findViewById(R.id.fb_ad_main_layer);
        final LinearLayout buttonsFrame = (LinearLayout)returnView.findViewById(R.id.fb_ad_buttons_layer);
        final ProgressBar progressBar = (ProgressBar)returnView.findViewById(R.id.fb_ad_progress_bar);
        TextView adTitle = (TextView) returnView.findViewById(R.id.fb_ad_title_text);
        Button adButton = (Button)returnView.findViewById(R.id.fb_ad_button);

        progressBar.setVisibility(View.GONE);
        imageFrame.setVisibility(View.VISIBLE);
        buttonsFrame.setVisibility(View.VISIBLE);

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // The cover image gets a 16:9 box using integer division: on a 1080-pixel-wide screen,
        // 1080/16 = 67, times 9 gives 603 pixels high.
        int height = (width / 16) * 9;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        imageView.setLayoutParams(params);

        // When the image loads, the main frame's fixed loading height is released to wrap its
        // content; after a failure it keeps the height set by resetAdCell.
        FadeInNetworkImageView.FadeInNetworkImageViewListener imgListener = new FadeInNetworkImageView.FadeInNetworkImageViewListener() {
            @Override
            public void onImageViewLoadSuccess(FadeInNetworkImageView imageView) {
                // Replaces the height that resetAdCell set, so the frame grows to fit the loaded
                // image and buttons.
                ViewGroup.LayoutParams params = mainFrame.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mainFrame.setLayoutParams(params);
            }

            @Override
            public void onImageViewLoadFailure(FadeInNetworkImageView imageView) {

            }
        };

        adTitle.setText(facebookAd.getAdTitle());
        adButton.setText(facebookAd.getAdCallToAction());

        // The cover image goes through the app's shared image loader.
        imageView.setImageUrl(facebookAd.getAdCoverImage().getUrl(), MainActivity.getImageLoader(getContext()));
        imageView.setFadeInNetworkImageViewListener(imgListener);

        // Registering the whole row lets the ad SDK handle taps anywhere on it, which reach
        // onAdClicked.
        facebookAd.registerViewForInteraction(returnView);
    }

    /**
     * Puts an ad row in its loading state: fixed height, spinner shown, content hidden.
     */
    private void resetAdCell(View returnView) {
        RelativeLayout imageFrame = (RelativeLayout) returnView.findViewById(R.id.ad_image_layer);
        RelativeLayout mainFrame = (RelativeLayout)returnView.findViewById(R.id.fb_ad_main_layer);
        LinearLayout buttonsFrame = (LinearLayout)returnView.findViewById(R.id.fb_ad_buttons_layer);
        ProgressBar progressBar = (ProgressBar)returnView.findViewById(R.id.fb_ad_progress_bar);

        ViewGroup.LayoutParams params = mainFrame.getLayoutParams();
        // 200 dp is turned into pixels with the screen density: at density 2.0 the frame is 400
        // pixels high.
        params.height = (int)(200.f * getContext().getResources().getDisplayMetrics().density);
        mainFrame.setLayoutParams(params);

        // INVISIBLE hides the image and buttons while keeping their layout space.
        imageFrame.setVisibility(View.INVISIBLE);
        buttonsFrame.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * All three listeners are optional; each call site checks for null first.
     */
    public OnCollectionsUpdatedListener onCollectionsUpdatedListener = null;
    public OnCollectionItemActionListener onCollectionItemActionListener = null;
    public OnStickerSelectedListener onStickerSelectedListener = null;

    /**
     * Layout inflated for collection rows; ad rows always use the ad layout.
     */
    int resource = -1;
    /**
     * Profile whose collections the browse list shows; null shows collections of all users.
     */
    User user = null;
    boolean editMode = false;
    /**
     * Selects the favorite-collections URL in update and, with a matching session user, marks
     * loaded rows as favorited.
     */
    boolean favorite = false;

    /**
     * Rows in adapter order, placeholders included; getCount, getItem and the paging trigger all
     * read this list.
     */
    ArrayList<Collection> collections = new ArrayList<Collection>();
    /**
     * The page the next paginated call asks for; a fresh load or search sets it to 2 and each
     * successful paginated reply raises it by one.
     */
    int nextPage = 2;

    /**
     * Chooses whether the scroll trigger continues a search or an update, and searchTerm is the
     * trimmed term that search pagination reuses.
     */
    boolean searching;
    String searchTerm;

    /**
     * Pending list request shared by update and search; non-null means a page is loading, and both
     * callbacks set it back to null.
     */
    JsonObjectRequest request;
    /**
     * Pending favorite request; favorite cancels it before sending another, and its callbacks set
     * it back to null.
     */
    JsonObjectRequest favoriteRequest;
}
