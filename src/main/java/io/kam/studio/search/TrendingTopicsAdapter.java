package io.kam.studio.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.kam.app.R;
import io.kam.studio.Configuration;
import io.kam.studio.MainActivity;
import io.kam.studio.models.TrendingPhoto;
import io.kam.studio.models.TrendingTopic;
import io.kam.studio.util.FadeInNetworkImageView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Trending topics, each row with its name and photo count; a tapped row expands into a strip of
 * its photos, and a tapped photo goes to onPhotoSelectedListener.
 */
public class TrendingTopicsAdapter extends ArrayAdapter<TrendingTopic> {

    public interface OnTrendingTopicsUpdatedListener {
        public void onTrendingTopicsUpdated();
        public void onTrendingTopicsUpdateFailed(VolleyError error);
    }

    public interface OnTrendingTopicPhotoSelected {
        public void onTrendingTopicPhotoSelected(TrendingPhoto photo);
    }

    public OnTrendingTopicsUpdatedListener onTopicsUpdatedListener;
    public OnTrendingTopicPhotoSelected onPhotoSelectedListener;
    ArrayList<TrendingTopic> topics = new ArrayList<TrendingTopic>();
    int resource;

    public TrendingTopicsAdapter(Context context, int resource) {
        super(context, resource);
        this.resource = resource;
    }

    @Override
    public TrendingTopic getItem(int position) {
        return topics.get(position);
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View returnView = convertView;
        if (returnView == null)
            returnView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final TrendingTopic topic = getItem(position);

        TextView nameText = (TextView) returnView.findViewById(R.id.sticker_keyword_text);
        nameText.setTypeface(Configuration.getRegularTypeface(getContext()));
        nameText.setText(topic.name);
        TextView countText = (TextView) returnView.findViewById(R.id.sticker_count_text);
        countText.setTypeface(Configuration.getRegularTypeface(getContext()));
        countText.setText(topic.photos_counter + " " + getContext().getString(R.string.photos));
        returnView.findViewById(R.id.favorite_button).setVisibility(View.GONE);
        returnView.findViewById(R.id.sticker_list_progress).setVisibility(View.GONE);

        final View photoListLayout = returnView.findViewById(R.id.sticker_list_layout);
        final ImageButton moreButton = (ImageButton) returnView.findViewById(R.id.more_button);
        HListView photoList = (HListView) returnView.findViewById(R.id.sticker_list);
        photoList.setAdapter(new ArrayAdapter<TrendingPhoto>(getContext(), R.layout.search_result_item_layout, topic.photos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = convertView;
                if (itemView == null)
                    itemView = LayoutInflater.from(getContext()).inflate(R.layout.search_result_item_layout, parent, false);
                FadeInNetworkImageView thumbnail = (FadeInNetworkImageView) itemView.findViewById(R.id.item_thumbnail);
                thumbnail.setImageUrl(getItem(position).media_url, MainActivity.getImageLoader(getContext()));
                return itemView;
            }
        });
        photoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onPhotoSelectedListener != null)
                    onPhotoSelectedListener.onTrendingTopicPhotoSelected(topic.photos.get(position));
            }
        });

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topic.expanded = !topic.expanded;
                photoListLayout.setVisibility(topic.expanded ? View.VISIBLE : View.GONE);
                moreButton.setSelected(topic.expanded);
            }
        };
        moreButton.setOnClickListener(clickListener);
        returnView.setOnClickListener(clickListener);
        photoListLayout.setVisibility(topic.expanded ? View.VISIBLE : View.GONE);
        moreButton.setSelected(topic.expanded);
        return returnView;
    }

    public void update() {
        String url = "https://api.stickerstudio.example/api/trending_topics.json?per_page=30";
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray array = response.optJSONArray("trending_topics");
                ArrayList<TrendingTopic> results = array == null ? null : new Gson().<ArrayList<TrendingTopic>>fromJson(array.toString(), new TypeToken<ArrayList<TrendingTopic>>() {
                }.getType());
                if (results == null) {
                    if (onTopicsUpdatedListener != null)
                        onTopicsUpdatedListener.onTrendingTopicsUpdateFailed(null);
                    return;
                }
                topics = results;
                notifyDataSetChanged();
                if (onTopicsUpdatedListener != null)
                    onTopicsUpdatedListener.onTrendingTopicsUpdated();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (onTopicsUpdatedListener != null)
                    onTopicsUpdatedListener.onTrendingTopicsUpdateFailed(error);
            }
        });
        request.setTag(getContext());
        MainActivity.getRequestQueue(getContext()).add(request);
    }
}
