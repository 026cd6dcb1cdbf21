/*
 * Lists keywords fetched page by page, 30 per request, and caches a replacing response as JSON in
 * shared preferences so an empty list can be filled before the network answers. update starts at
 * most one request at a time, tracked in the request field, and either appends a page or replaces
 * the list and rewrites the cache. Each row can expand, remembering the state on the Keyword, to
 * load that keyword's stickers into a horizontal list through a StickersAdapter. Taps and long
 * presses on stickers go to the OnStickerSelectedListener and are tracked for analytics, and
 * showing a row four from the end starts loading the next page.
 */
package io.kam.studio.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.Configuration;
import io.kam.studio.MainActivity;
import io.kam.studio.models.Keyword;
import io.kam.studio.models.Sticker;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeywordsAdapter extends ArrayAdapter<Keyword> {

    private static final String KEYWORDS_CACHE = "keywords_cache";
    /**
     * The adapter keeps its data here and overrides getItem and getCount to read it, so the
     * ArrayAdapter's own storage is never filled.
     */
    private ArrayList<Keyword> keywords;
    public OnStickerSelectedListener listener;
    public OnKeywordsUpdatedListener keywordsListener;

    private int resource;

    /**
     * Non-null while a request is in flight; update does nothing then, which stops repeated scroll
     * triggers from fetching the same page twice, and both response paths set it back to null.
     */
    JsonObjectRequest request;
    /**
     * The next page to request; reset to 1 when next_page is false and increased only after a page
     * parses.
     */
    int current_page = 1;


    public KeywordsAdapter(Context context, int resource) {
        super(context, resource);
        this.keywords = new ArrayList();
        this.resource = resource;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        View returnView = convertView;

        if (returnView == null) {
            returnView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        final Keyword keyword = getItem(position);

        TextView phraseText = (TextView) returnView.findViewById(R.id.sticker_keyword_text);
        phraseText.setTypeface(Configuration.getRegularTypeface(getContext()));
        phraseText.setText(keyword.phrase);

        TextView countText = (TextView) returnView.findViewById(R.id.sticker_count_text);
        countText.setTypeface(Configuration.getRegularTypeface(getContext()));
        countText.setText(keyword.sticker_count + " " + getContext().getString(R.string.stickers));

        final View stickerListLayout = returnView.findViewById(R.id.sticker_list_layout);

        final HListView stickerList = (HListView) returnView.findViewById(R.id.sticker_list);

        // A new StickersAdapter is built on each bind, so an expanded row fetches its stickers
        // again every time it is shown or recycled.
        final StickersAdapter stickerAdapter = new StickersAdapter(getContext(), R.layout.search_result_item_layout, false, false);
        final ProgressBar stickerListProgress = (ProgressBar) returnView.findViewById(R.id.sticker_list_progress);

        // The favorite button in the shared row layout is always hidden in this list.
        returnView.findViewById(R.id.favorite_button).setVisibility(View.GONE);


        stickerAdapter.updateListener = new StickersAdapter.OnStickersUpdateListener() {
            @Override
            public void onStickersUpdateFailed(VolleyError error) {
                // The spinner hides on failure as well as success, so a failed load leaves an
                // empty sticker strip rather than a spinner that never stops.
                stickerListProgress.setVisibility(View.GONE);
            }

            @Override
            public void onStickersUpdated(ArrayList<Sticker> stickers, boolean cached) {
                stickerListProgress.setVisibility(View.GONE);
            }
        };


        stickerList.setAdapter(stickerAdapter);


        stickerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Sticker sticker = stickerAdapter.getItem(position);

                if (listener != null) {
                    // Tapping a sticker selects it with isCached false; the analytics event below
                    // is sent even when no listener is set.
                    listener.onStickerSelected(sticker, false);

                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("source", "Top Searches");
                params.put("sticker_id", "" + sticker.id);
                AnalyticsHelper.track(getContext(), "Add Sticker to Collage", params);
            }
        });

        stickerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Sticker sticker = stickerAdapter.getItem(position);

                if (listener != null) {
                    // A long press passes no search query or collection and marks favorites as not
                    // editable; returning true consumes the press so no plain click follows.
                    listener.onStickerHeld(sticker, null, false, null);
                }


                Map<String, String> params = new HashMap<String, String>();
                params.put("source", "Top Searches");
                params.put("sticker_id", "" + sticker.id);
                AnalyticsHelper.track(getContext(), "Add Sticker to Collection", params);

                return true;
            }
        });

        final ImageButton moreButton = (ImageButton) returnView.findViewById(R.id.more_button);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The expanded state lives on the Keyword itself, so it survives view recycling
                // and is restored by the block further down.
                keyword.expanded = !keyword.expanded;
                if (keyword.expanded) {
                    stickerListLayout.setVisibility(View.VISIBLE);
                    moreButton.setSelected(true);
                    stickerListProgress.setVisibility(View.VISIBLE);
                    stickerAdapter.list(keyword.id);
                } else {
                    stickerListLayout.setVisibility(View.GONE);
                    moreButton.setSelected(false);
                    stickerListProgress.setVisibility(View.GONE);
                }
            }
        };

        moreButton.setOnClickListener(clickListener);
        // The whole row and the more button share one listener, so a tap on either toggles the
        // sticker strip.
        returnView.setOnClickListener(clickListener);

        if (keyword.expanded) {
            stickerListLayout.setVisibility(View.VISIBLE);
            moreButton.setSelected(true);
            stickerListProgress.setVisibility(View.VISIBLE);
            stickerAdapter.list(keyword.id);
        } else {
            stickerListLayout.setVisibility(View.GONE);
            moreButton.setSelected(false);
            stickerListProgress.setVisibility(View.GONE);
        }

        // Loads the next page once the row four from the end is drawn, for example row 26 of 30;
        // with fewer than four items no index matches, so no further page loads from here.
        if (position == getCount() - 4) {
            update(true);
        }

        return returnView;
    }

    @Override
    public Keyword getItem(int index) {
        return keywords.get(index);
    }

    @Override
    public int getCount() {
        return keywords.size();
    }

    public void update(final boolean next_page) {

        if (request == null) {

            //If the keywords are empty, then populate using the shared preferences
            if (keywords == null || keywords.size() == 0) {
                SharedPreferences preferences = getContext().getSharedPreferences("KamioSharedPreferences", Context.MODE_PRIVATE);
                String cachedKeywordsString = preferences.getString(KEYWORDS_CACHE, null);

                if (cachedKeywordsString != null) {
                    Gson gson = new Gson();
                    // The TypeToken keeps the generic ArrayList<Keyword> type, which erasure would
                    // otherwise lose, so Gson builds Keyword objects.
                    ArrayList<Keyword> tempResults = gson.fromJson(cachedKeywordsString, new TypeToken<ArrayList<Keyword>>() {
                    }.getType());

                    if (tempResults != null) {
                        keywords = tempResults;
                        notifyDataSetChanged();

                        if (keywordsListener != null) {
                            keywordsListener.onKeywordsUpdated();
                        }
                    }
                }
            }

            if (!next_page) {
                current_page = 1;
            }

            String endpoint = "https://api.stickerstudio.example/api/keywords.json?per_page=" + 30 + "&page=" + current_page;
            request = new JsonObjectRequest(endpoint, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    JSONArray keywordsArray = response.optJSONArray("keywords");

                    if (keywordsArray != null) {
                        Gson gson = new Gson();
                        String keywordsString = keywordsArray.toString();
                        ArrayList<Keyword> tempResults = gson.fromJson(keywordsString, new TypeToken<ArrayList<Keyword>>() {
                        }.getType());

                        if (tempResults != null) {
                            // Appends only when a next page was asked for and rows already exist;
                            // otherwise, for example a next page request on an empty list, the
                            // response replaces the list and also becomes the new cache.
                            if (next_page && keywords != null && getCount() > 0) {
                                keywords.addAll(tempResults);
                            } else {
                                keywords = tempResults;

                                SharedPreferences preferences = getContext().getSharedPreferences("KamioSharedPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(KEYWORDS_CACHE, keywordsString);
                                // commit writes synchronously on the thread running this response
                                // callback.
                                editor.commit();
                            }

                            current_page++;

                            if (keywordsListener != null) {
                                keywordsListener.onKeywordsUpdated();
                            }
                        } else {
                            // A missing keywords array or a null parse is reported as a failure
                            // with a null error; the list is left as it was but still redrawn.
                            if (keywordsListener != null) {
                                keywordsListener.onKeywordsUpdateFailed(null);
                            }
                        }
                    } else {
                        if (keywordsListener != null) {
                            keywordsListener.onKeywordsUpdateFailed(null);
                        }
                    }
                    notifyDataSetChanged();
                    request = null;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error the list is neither changed nor redrawn, and clearing the
                    // request lets the next call retry the same page, since current_page was not
                    // advanced.
                    if (keywordsListener != null) {
                        keywordsListener.onKeywordsUpdateFailed(error);
                    }
                    request = null;
                }
            });
            // Tags the request with the context, the key Volley's cancelAll(tag) matches on.
            request.setTag(getContext());
            MainActivity.getRequestQueue(getContext()).add(request);
        }
    }

    public interface OnKeywordsUpdatedListener {
        void onKeywordsUpdated();

        void onKeywordsUpdateFailed(VolleyError error);
    }

}
