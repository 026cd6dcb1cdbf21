package io.kam.studio.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.kam.app.R;
import io.kam.studio.MainActivity;
import io.kam.studio.models.Sticker;
import io.kam.studio.util.FadeInNetworkImageView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Stickers of one source (search, web search, popular, a keyword or a collection) loaded from the
 * server. An adapter built with useCache starts with the results last stored by an adapter built
 * with cacheResults, so a reopened search shows them without a request.
 */
public class StickersAdapter extends ArrayAdapter<Sticker> {

    public static String cachedTerm = "";
    static ArrayList<Sticker> cachedStickers;

    ArrayList<Sticker> stickers = new ArrayList<Sticker>();
    int resource;
    boolean cacheResults;
    public boolean webSearch;
    public OnStickersUpdateListener updateListener;
    JsonObjectRequest request;

    public StickersAdapter(Context context, int resource, boolean useCache, boolean cacheResults) {
        super(context, resource);
        this.resource = resource;
        this.cacheResults = cacheResults;
        if (useCache && cachedStickers != null)
            stickers.addAll(cachedStickers);
    }

    public StickersAdapter(Context context, int resource, boolean useCache, ArrayList<Sticker> stickers, boolean cacheResults) {
        this(context, resource, useCache, cacheResults);
        if (stickers != null)
            this.stickers = stickers;
    }

    @Override
    public Sticker getItem(int position) {
        return stickers.get(position);
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View returnView = convertView;
        if (returnView == null)
            returnView = LayoutInflater.from(getContext()).inflate(resource, parent, false);

        Sticker sticker = getItem(position);
        FadeInNetworkImageView itemThumbnail = (FadeInNetworkImageView) returnView.findViewById(R.id.item_thumbnail);
        itemThumbnail.setImageUrl(sticker.thumbnail_url, MainActivity.getImageLoader(getContext()));
        if (sticker.is_animated)
            wiggleEffect(getContext(), itemThumbnail);
        else
            itemThumbnail.setAnimation(null);
        return returnView;
    }

    public void search(String term) {
        String path = webSearch ? "/api/stickers/web_search.json" : "/api/stickers/search.json";
        try {
            load(path + "?term=" + URLEncoder.encode(term.trim(), "UTF-8"), term);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void web() {
        load("/api/stickers/web_search.json?term=", null);
    }

    public void popular() {
        load("/api/stickers/popular.json?page=1", null);
    }

    public void list(int keywordId) {
        load("/api/keywords/" + keywordId + "/stickers.json?page=1", null);
    }

    public void collectionStickers(long collectionId) {
        load("/api/collections/" + collectionId + "/stickers.json?page=1", null);
    }

    /**
     * Replaces the list with the "stickers" of the answer. A newer load cancels the pending one, so
     * a late answer cannot overwrite newer results.
     */
    void load(String path, final String term) {
        if (request != null)
            request.cancel();

        String url = "https://api.stickerstudio.example" + path + "&per_page=30";
        request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request = null;
                JSONArray array = response.optJSONArray("stickers");
                ArrayList<Sticker> results = array == null ? null : new Gson().<ArrayList<Sticker>>fromJson(array.toString(), new TypeToken<ArrayList<Sticker>>() {
                }.getType());
                if (results == null) {
                    if (updateListener != null)
                        updateListener.onStickersUpdateFailed(null);
                    return;
                }
                stickers = results;
                if (cacheResults && term != null) {
                    cachedTerm = term;
                    cachedStickers = new ArrayList<Sticker>(results);
                }
                notifyDataSetChanged();
                if (updateListener != null)
                    updateListener.onStickersUpdated(results, false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request = null;
                if (updateListener != null)
                    updateListener.onStickersUpdateFailed(error);
            }
        });
        request.setTag(getContext());
        MainActivity.getRequestQueue(getContext()).add(request);
    }

    /**
     * Rocks an animated sticker's thumbnail back and forth until its animation is cleared.
     */
    public static void wiggleEffect(Context context, View view) {
        RotateAnimation wiggle = new RotateAnimation(-6, 6, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        wiggle.setDuration(150);
        wiggle.setRepeatMode(Animation.REVERSE);
        wiggle.setRepeatCount(Animation.INFINITE);
        view.startAnimation(wiggle);
    }

    public interface OnStickersUpdateListener {
        public void onStickersUpdated(ArrayList<Sticker> stickers, boolean cached);
        public void onStickersUpdateFailed(VolleyError error);
    }
}
