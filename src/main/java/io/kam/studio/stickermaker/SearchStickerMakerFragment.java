/*
 * Searches the web for stickers, shows the results in a grid and hands a tapped result to the
 * sticker-selected listener inherited from KamioFragment. searchWeb records the query, switches
 * the screen to its loading state, asks StickersAdapter to search, hides the keyboard and logs an
 * analytics event. The adapter reports back through onStickersUpdated or onStickersUpdateFailed,
 * which settle the grid, progress bar and status text. The query is kept in searchString, saved
 * with the instance state and run again when the view is created.
 * StickerMakerActivity.openSearchWithString uses this by setting searchString before adding the
 * fragment.
 */
package io.kam.studio.stickermaker;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.Configuration;
import io.kam.studio.KamioFragment;
import io.kam.studio.models.Sticker;
import io.kam.studio.search.StickersAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchStickerMakerFragment extends KamioFragment implements StickersAdapter.OnStickersUpdateListener {

    GridView gridView;
    ProgressBar progressBar;
    TextView statusText;
    EditText searchEditText;
    StickersAdapter adapter;
    /**
     * onCreateView runs a search whenever this is non-null, including the empty default; onCreate
     * overwrites it from saved state.
     */
    public String searchString = "";

    /**
     * Serves as the saved-state key here and as the fragment tag and back-stack name in
     * StickerMakerActivity.
     */
    public static final String SEARCH_TAG = "STICKER_MAKER_SEARCH";

    @Override
    public void willDisplay() {

    }

    @Override
    public void reload() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            searchString = savedInstanceState.getString(SEARCH_TAG);
        }
        adapter = new StickersAdapter(this.getActivity(), R.layout.search_result_item_layout, true, true);
        adapter.webSearch = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View returnView = inflater.inflate(R.layout.create_sticker_search_layout, container, false);
        gridView = (GridView)returnView.findViewById(R.id.web_search_grid);
        progressBar = (ProgressBar)returnView.findViewById(R.id.web_search_progress);
        statusText = (TextView)returnView.findViewById(R.id.search_status_text);
        searchEditText = (EditText)returnView.findViewById(R.id.web_search_text);

        statusText.setTypeface(Configuration.getRegularTypeface(SearchStickerMakerFragment.this.getActivity()));
        searchEditText.setTypeface(Configuration.getRegularTypeface(SearchStickerMakerFragment.this.getActivity()));

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean returnValue = false;
                // Only the keyboard's search action runs a query; any other action returns false
                // and gets the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchWeb(v.getText().toString());
                    returnValue = true;
                }
                return returnValue;
            }
        });

        AdapterView.OnItemClickListener stickerItemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The second argument true marks the sticker as chosen from a search.
                Sticker sticker = adapter.getItem(position);
                if (onStickerSelectedListener() != null) {
                    onStickerSelectedListener().onStickerSelected(sticker, true);
                }
            }
        };

        if (searchString != null) {
            // Fills the box so the restored or passed-in query stays visible beside its results.
            searchEditText.setText(searchString);
            searchWeb(searchString);
        }

        gridView.setOnItemClickListener(stickerItemClickListener);
        gridView.setAdapter(adapter);
        adapter.updateListener = this;

        setHasOptionsMenu(true);

        return returnView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SEARCH_TAG, searchString);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.create_sticker_menu, menu);
        // The sticker maker's menu is inflated but its group is hidden while the search is shown.
        menu.setGroupVisible(R.id.create_sticker_menu_group, false);
    }

    public void searchWeb(String searchText) {
        // Stored first so that a later onSaveInstanceState saves the latest query.
        searchString = searchText;
        statusText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.INVISIBLE);

        // The analytics event records the source as web together with the raw query text.
        Map<String, String> params = new HashMap<>();
        params.put("source", "web");

        adapter.search(searchText);

        // Hides the soft keyboard so the grid of results is not covered.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        params.put("search term", searchText);
        AnalyticsHelper.track(getActivity(), "Search", params);
    }

    @Override
    public void onStickersUpdated(ArrayList<Sticker> stickers, boolean cached) {
        progressBar.setVisibility(View.INVISIBLE);
        // The adapter's own count decides, not the stickers or cached arguments. With results the
        // grid appears; with none, the no-results message shows instead.
        if (adapter.getCount() != 0) {
            gridView.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.no_results);
        }
    }

    @Override
    public void onStickersUpdateFailed(VolleyError error) {
        // On failure the grid stays hidden and the status text reports the failed request.
        progressBar.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.request_failed);
    }
}
