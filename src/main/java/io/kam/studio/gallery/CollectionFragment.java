/*
 * Builds the adapter in onCreate from the collection set by whoever creates the fragment, or from
 * saved state after recreation, and starts loading the stickers in onCreateView. The adapter's
 * update callback writes the loaded stickers back into collection, so onSaveInstanceState saves
 * them along with the rest. Taps and long presses go to the listener returned by
 * onStickerSelectedListener, when there is one.
 */
package io.kam.studio.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import io.kam.app.R;
import io.kam.studio.Configuration;
import io.kam.studio.KamioFragment;
import io.kam.studio.MainFragmentPagerAdapter;
import io.kam.studio.models.Collection;
import io.kam.studio.models.Sticker;
import io.kam.studio.search.OnStickerSelectedListener;
import io.kam.studio.search.StickersAdapter;

import java.util.ArrayList;

/**
 * Shows one collection: its name and all its stickers, fetched from the server. A tap adds the
 * sticker to the collage, a long press offers it for a collection, as on the feed's collection
 * cards.
 */
public class CollectionFragment extends KamioFragment implements MainFragmentPagerAdapter.MainFragmentPagerInterface {

    /**
     * Must be set before onCreate when there is no saved state; onCreate, onCreateView and
     * willDisplay all read it without a null check.
     */
    public Collection collection;
    StickersAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            collection = (Collection) savedInstanceState.getSerializable("collection");
        }

        // The adapter is given collection.stickers as its starting list.
        adapter = new StickersAdapter(getActivity(), R.layout.search_result_item_layout, false, collection.stickers, false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saving the whole collection keeps its stickers as last loaded, since the update callback
        // stores them there.
        savedInstanceState.putSerializable("collection", collection);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.collection_fragment_layout, container, false);

        TextView nameText = (TextView) returnView.findViewById(R.id.collection_name_text);
        nameText.setTypeface(Configuration.getRegularTypeface(getActivity()));
        // The heading is upper-cased here, while willDisplay uses the name as stored.
        nameText.setText(collection.name.toUpperCase());

        final View progress = returnView.findViewById(R.id.progress_wheel);
        adapter.updateListener = new StickersAdapter.OnStickersUpdateListener() {
            @Override
            public void onStickersUpdated(ArrayList<Sticker> stickers, boolean cached) {
                // The wheel is hidden on success and on failure alike; the cached flag is not
                // used.
                progress.setVisibility(View.GONE);
                collection.stickers = stickers;
            }

            @Override
            public void onStickersUpdateFailed(VolleyError error) {
                progress.setVisibility(View.GONE);
                // getActivity is null once the fragment is detached, which a slow response can
                // outlast; the toast is then skipped.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.error_loading_collection, Toast.LENGTH_SHORT).show();
                }
            }
        };

        GridView stickersGrid = (GridView) returnView.findViewById(R.id.stickers_grid);
        stickersGrid.setAdapter(adapter);
        stickersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OnStickerSelectedListener listener = onStickerSelectedListener();
                if (listener != null) {
                    listener.onStickerSelected(adapter.getItem(position), false);
                }
            }
        });
        stickersGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                OnStickerSelectedListener listener = onStickerSelectedListener();
                if (listener != null) {
                    listener.onStickerHeld(adapter.getItem(position), null, false, collection);
                }
                // Returning true consumes the long press, so it does not also count as a tap.
                return true;
            }
        });

        // Each view creation asks for the collection's stickers again by its id.
        adapter.collectionStickers(collection.id);

        return returnView;
    }

    @Override
    public void willDisplay() {
        // getActivity must not be null when this is called, as it is used without a check.
        getActivity().setTitle(collection.name);
    }
}
