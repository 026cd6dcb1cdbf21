/*
 * Runs a three-tab search screen: sticker results or top searches, collections, and web stickers,
 * each fed by its own adapter that loads data asynchronously and reports back through callbacks
 * implemented on this fragment. onCreate builds the adapters, onCreateView wires the views and the
 * first load, and every onResume reloads all three adapters and restores the saved tab from shared
 * preferences, which onPause writes. Three refreshing flags, all set by refresh() and each cleared
 * by its adapter's callback, decide whether the refresh menu item shows a spinner. The button
 * handlers and callbacks recompute which of the progress bar, status label, grid and lists are
 * visible, using selectedCategory and isSearching.
 */
package io.kam.studio.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;

import io.kam.app.R;
import io.kam.studio.AnalyticsHelper;
import io.kam.studio.Configuration;
import io.kam.studio.KamioFragment;
import io.kam.studio.MainActivity;
import io.kam.studio.MainFragmentPagerAdapter;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.gallery.CollectionFragment;
import io.kam.studio.models.Sticker;
import io.kam.studio.models.User;
import io.kam.studio.stickermaker.StickerMakerActivity;
import io.kam.studio.stickermaker.StickerMakerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the sticker, keyword and pager callbacks itself, so the adapters' updateListener and
 * keywordsListener fields are pointed at this instance rather than at separate listener objects.
 */
public class NewSearchFragment extends KamioFragment implements StickersAdapter.OnStickersUpdateListener, KeywordsAdapter.OnKeywordsUpdatedListener, MainFragmentPagerAdapter.MainFragmentPagerInterface {
    public static String TAG = "SEARCH";
    /**
     * Read in onCreate when the main sticker adapter is built, so it must be set before the
     * fragment is created; in onCreateView it also decides whether a preset initialSearchText is
     * queried again or the loaded results are shown as they are.
     */
    public boolean useCache;
    StickersAdapter adapter;
    StickersAdapter webAdapter;
    GridView stickersResultsGrid;
    KeywordsAdapter topSearchesAdapter;
    ListView topSearchesList;
    CollectionsAdapter collectionsAdapter;
    ListView collectionsList;
    EditText searchText;
    /**
     * May be preset by the caller to open with a query, and is overwritten by each submitted
     * search; null or empty means browse mode, where adapters load popular, web and collection
     * lists instead of search results.
     */
    public String initialSearchText;
    TextView statusText;
    /**
     * The tab chosen by the user; its constant name is written to shared preferences and read back
     * through toSearchCategory.
     */
    public enum SearchCategory {
        STICKERS, COLLECTIONS, WEB;

        // Falls back to STICKERS for unknown or null values
        public static SearchCategory toSearchCategory(String myEnumString) {
            // valueOf matches the exact constant name only, so a stored "web" in lowercase also
            // falls back to STICKERS, and a null string makes valueOf throw, which the catch
            // handles the same way.
            SearchCategory category;
            try {
                category = valueOf(myEnumString);
            } catch (Exception e) {
                category = STICKERS;
            }
            return category;
        }
    }
    public SearchCategory selectedCategory;
    ProgressBar progressBar;
    Button stickersButton;
    Button collectionsButton;
    Button webButton;
    /**
     * True once a non-empty query is submitted or a preset search text is applied; it picks
     * between the results grid and the top-searches list on the sticker tab, and routes web taps
     * to onWebStickerSelected.
     */
    boolean isSearching;
    public User user;
    MenuItem refreshMenuItem;
    /**
     * One flag per data source; the refresh spinner stays up while any of the three is true.
     */
    boolean topSearchesRefreshing;
    boolean collectionsRefreshing;
    boolean webRefreshing;

    boolean isRefreshing() {
        return (topSearchesRefreshing || collectionsRefreshing || webRefreshing);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both sticker adapters feed the same grid, which is switched between them; only the main
        // adapter honours useCache, and webSearch marks which source each one queries.
        adapter = new StickersAdapter(getActivity(), R.layout.search_result_item_layout, this.useCache, true);
        adapter.webSearch = false;
        webAdapter = new StickersAdapter(getActivity(), R.layout.search_result_item_layout, false, false);
        webAdapter.webSearch = true;

        // Uses an injected user when one was set before creation, otherwise the session from
        // LoginActivity.
        if (this.user == null)
            this.user = LoginActivity.session(getActivity());

        // Display metrics are needed only for the density value passed to the collections adapter.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        this.topSearchesAdapter = new KeywordsAdapter(getActivity(), R.layout.search_directory_item_layout);
        this.topSearchesAdapter.listener = this.onStickerSelectedListener();
        this.topSearchesAdapter.keywordsListener = this;

        // The density is truncated and clamped to the range 1 to 3: 2.75 gives 2, 0.75 gives 0 and
        // then 1, and 4.0 gives 3.
        this.collectionsAdapter = new CollectionsAdapter(getActivity(), R.layout.collection_item_layout, user, false, true, Math.max(Math.min(3, (int) outMetrics.density), 1), false);
        this.collectionsAdapter.onStickerSelectedListener = onStickerSelectedListener();
        // Both callbacks always clear collectionsRefreshing, but they change the progress bar and
        // status label only while the collections tab is selected, so a load finishing in the
        // background does not disturb another tab.
        this.collectionsAdapter.onCollectionsUpdatedListener = new CollectionsAdapter.OnCollectionsUpdatedListener() {
            @Override
            public void onCollectionsUpdated() {
                Log.i(TAG, "Collection updated " + collectionsAdapter.getCount());
                collectionsRefreshing = false;
                updateRefreshing();

                if (selectedCategory == SearchCategory.COLLECTIONS) {
                    progressBar.setVisibility(View.INVISIBLE);
                    collectionsList.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                    if (collectionsAdapter.getCount()==0) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(R.string.no_results);
                    }
                }
            }
            @Override
            public void onCollectionsUpdateFailed(VolleyError error) {
                if (selectedCategory == SearchCategory.COLLECTIONS) {
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.request_failed);
                }
                collectionsRefreshing = false;
                updateRefreshing();

                // The list is hidden on failure whichever tab is shown.
                collectionsList.setVisibility(View.INVISIBLE);
            }
        };

        // Starting defaults only; loadSearchState replaces the category on every resume.
        this.isSearching = false;
        this.selectedCategory = SearchCategory.STICKERS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.search_fragment_new_layout, container, false);

        progressBar = (ProgressBar) returnView.findViewById(R.id.progress_stickers_list);
        statusText = (TextView) returnView.findViewById(R.id.search_status_label);
        statusText.setTypeface(Configuration.getRegularTypeface(getActivity()));
        this.searchText = (EditText) returnView.findViewById(R.id.search_text);
        this.searchText.setTypeface(Configuration.getRegularTypeface(getActivity()));
        this.searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key is consumed; any other editor action returns false so the
                // default handling still runs.
                boolean handled = true;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    statusText.setVisibility(View.INVISIBLE);

                    initialSearchText = searchText.getText().toString();
                    // Only a truly empty field counts as clearing; a field holding just spaces is
                    // submitted as a query. Clearing resets the shared static
                    // StickersAdapter.cachedTerm and sends all three adapters back to browse
                    // content.
                    if (initialSearchText.equalsIgnoreCase("")) {
                        StickersAdapter.cachedTerm = "";
                        isSearching = false;
                        progressBar.setVisibility(View.INVISIBLE);
                        stickersResultsGrid.setVisibility(View.INVISIBLE);
                        collectionsList.setVisibility(View.INVISIBLE);
                        topSearchesList.setVisibility(View.INVISIBLE);

                        // After hiding every list, only the view that belongs to the current tab
                        // is shown again.
                        switch (selectedCategory) {
                            case STICKERS:
                                topSearchesList.setVisibility(View.VISIBLE);
                                break;
                            case COLLECTIONS:
                                collectionsList.setVisibility(View.VISIBLE);
                                break;
                            case WEB:
                                stickersResultsGrid.setVisibility(View.VISIBLE);
                                break;
                        }
                        collectionsAdapter.update(false);
                        webAdapter.web();
                        adapter.popular();
                    }
                    else {
                        // A query is sent to all three adapters at once, so switching tabs later
                        // shows results for the same term without a new request; the progress bar
                        // stays up until a callback hides it.
                        isSearching = true;
                        progressBar.setVisibility(View.VISIBLE);
                        stickersResultsGrid.setVisibility(View.INVISIBLE);
                        collectionsList.setVisibility(View.INVISIBLE);
                        topSearchesList.setVisibility(View.INVISIBLE);

                        Map<String, String> params = new HashMap<>();
                        switch (selectedCategory) {
                            case STICKERS:
                                params.put("source", "stickers");
                                break;
                            case COLLECTIONS:
                                params.put("source", "collections");
                                break;
                            case WEB:
                                params.put("source", "web");
                                break;
                        }

                        adapter.search(initialSearchText);
                        webAdapter.search(initialSearchText);
                        collectionsAdapter.search(initialSearchText, false);
                        // Hides the soft keyboard so the results are not covered.
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

                        // The analytics event records the tab the search started from plus the
                        // term.
                        params.put("search term", initialSearchText);
                        AnalyticsHelper.track(getActivity(), "Search", params);
                    }
                }
                else {
                    handled = false;
                }
                return handled;
            }
        });

        // Sets all refreshing flags before the first loads below; the menu item does not exist
        // yet, so the spinner appears only once onCreateOptionsMenu calls refresh again.
        this.refresh();

        AdapterView.OnItemClickListener stickerItemClickListener= new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the grid uses this listener, and the grid shows webAdapter on every tab
                // except STICKERS, so any other category reads from webAdapter.
                Sticker sticker = null;
                if (selectedCategory == SearchCategory.STICKERS)
                    sticker = adapter.getItem(position);
                else
                    sticker = webAdapter.getItem(position);

                // Web stickers go through onWebStickerSelected only for search results; web items
                // shown while browsing are handled like ordinary stickers.
                if (onStickerSelectedListener() != null)
                    if (selectedCategory == SearchCategory.WEB && isSearching)
                        onStickerSelectedListener().onWebStickerSelected(sticker);
                    else
                        onStickerSelectedListener().onStickerSelected(sticker, true);

                Map<String, String> params = new HashMap<>();
                params.put("source", "Search");
                params.put("sticker_id", ""+sticker.id);
                AnalyticsHelper.track(getActivity(), "Add Sticker to Collage", params);
            }
        };

        AdapterView.OnItemLongClickListener stickerItemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A blank or whitespace-only field is passed on as a null term: "  " trims to
                // length 0 and becomes null.
                String searchTerm = searchText.getText().toString();
                if (searchTerm != null && searchTerm.trim().length() <= 0)
                    searchTerm = null;

                Sticker sticker;
                if (selectedCategory == SearchCategory.STICKERS)
                    sticker = adapter.getItem(position);
                else
                    sticker = webAdapter.getItem(position);

                // A long press hands the sticker and the current term to onStickerHeld, logged as
                // adding to a collection.
                if (onStickerSelectedListener() != null)
                    onStickerSelectedListener().onStickerHeld(sticker, searchTerm, false, null);

                Map<String, String> params = new HashMap<>();
                params.put("source", "Search");
                params.put("sticker_id", ""+sticker.id);
                AnalyticsHelper.track(getActivity(), "Add Sticker to Collection", params);

                return true;
            }
        };

        // The grid adapter chosen here follows selectedCategory, which is STICKERS from onCreate
        // unless a caller changed it.
        stickersResultsGrid = (GridView) returnView.findViewById(R.id.search_results_grid);
        stickersResultsGrid.setOnItemClickListener(stickerItemClickListener);
        stickersResultsGrid.setOnItemLongClickListener(stickerItemLongClickListener);
        if (selectedCategory == SearchCategory.STICKERS)
            stickersResultsGrid.setAdapter(adapter);
        else
            stickersResultsGrid.setAdapter(webAdapter);

        // Both adapters must report to this fragment before the search and popular calls further
        // down, or their first results would never update the views.
        webAdapter.updateListener = this;
        adapter.updateListener = this;

        topSearchesList = (ListView) returnView.findViewById(R.id.top_searches_list);
        topSearchesList.setAdapter(this.topSearchesAdapter);
        if (this.topSearchesAdapter != null)
            this.topSearchesAdapter.update(false);

        collectionsList = (ListView) returnView.findViewById(R.id.collections_list);
        collectionsList.setAdapter(this.collectionsAdapter);
        // The collections list opens on search results when a preset term exists, otherwise on the
        // full list.
        if (this.collectionsAdapter != null) {
            if (initialSearchText!=null)
                collectionsAdapter.search(initialSearchText, false);
            else
                collectionsAdapter.update(false);
        }
        // Tapping a collection opens it in a new CollectionFragment pushed onto the fragment
        // stack.
        collectionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CollectionFragment fragment = new CollectionFragment();
                fragment.collection = collectionsAdapter.getItem(position);
                pushFragment(fragment);
            }
        });

        // With a preset term and useCache false, all three adapters query again and the spinner
        // shows until callbacks arrive; with useCache true no request is made and the current
        // tab's view is shown at once.
        if (initialSearchText != null) {
            this.searchText.setText(initialSearchText);
            isSearching = true;
            if (!this.useCache) {
                this.collectionsAdapter.search(this.initialSearchText, false);
                this.adapter.search(this.initialSearchText);
                this.webAdapter.search(this.initialSearchText);
                this.progressBar.setVisibility(View.VISIBLE);
                stickersResultsGrid.setVisibility(View.INVISIBLE);
                collectionsList.setVisibility(View.INVISIBLE);
                topSearchesList.setVisibility(View.INVISIBLE);
            }
            else {
                stickersResultsGrid.setVisibility(View.INVISIBLE);
                collectionsList.setVisibility(View.INVISIBLE);
                topSearchesList.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);

                switch (selectedCategory) {
                    case STICKERS:
                        stickersResultsGrid.setVisibility(View.VISIBLE);
                        stickersResultsGrid.setAdapter(adapter);
                        break;
                    case COLLECTIONS:
                        collectionsList.setVisibility(View.VISIBLE);
                        break;
                    case WEB:
                        stickersResultsGrid.setVisibility(View.VISIBLE);
                        stickersResultsGrid.setAdapter(webAdapter);
                        break;
                }
            }
        }
        else {
            // Browse mode: the grid stays hidden because onStickersUpdated reveals it on the
            // sticker tab only while searching; the top-searches list is shown instead by
            // onKeywordsUpdated.
            isSearching = false;
            adapter.popular();
            webAdapter.web();
            progressBar.setVisibility(View.GONE);
            stickersResultsGrid.setVisibility(View.INVISIBLE);
        }

        this.stickersButton = (Button) returnView.findViewById(R.id.sticker_search_button);
        stickersButton.setTypeface(Configuration.getRegularTypeface(getActivity()));
        this.stickersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sticker tab shows the results grid while searching and the top-searches list
                // otherwise, and reports no results only for a search.
                Log.i(TAG, "Searching " + isSearching);
                if (isSearching) {
                    stickersResultsGrid.setVisibility(View.VISIBLE);
                    topSearchesList.setVisibility(View.INVISIBLE);
                }
                else {
                    stickersResultsGrid.setVisibility(View.INVISIBLE);
                    topSearchesList.setVisibility(View.VISIBLE);
                }
                stickersResultsGrid.setAdapter(adapter);
                collectionsList.setVisibility(View.INVISIBLE);
                stickersButton.setSelected(true);
                webButton.setSelected(false);
                collectionsButton.setSelected(false);
                selectedCategory = SearchCategory.STICKERS;

                statusText.setVisibility(View.INVISIBLE);
                if (adapter.getCount()==0 && isSearching) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.no_results);
                }
                AnalyticsHelper.track(getActivity(), "View: Search Stickers");
            }
        });
        this.webButton = (Button) returnView.findViewById(R.id.web_search_button);
        webButton.setTypeface(Configuration.getRegularTypeface(getActivity()));
        this.webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The web tab always shows the grid; the no-results label waits until
                // webRefreshing is false so an empty list during loading is not reported as empty.
                stickersResultsGrid.setVisibility(View.VISIBLE);
                topSearchesList.setVisibility(View.INVISIBLE);
                collectionsList.setVisibility(View.INVISIBLE);
                stickersResultsGrid.setAdapter(webAdapter);
                stickersButton.setSelected(false);
                webButton.setSelected(true);
                collectionsButton.setSelected(false);
                selectedCategory = SearchCategory.WEB;

                statusText.setVisibility(View.INVISIBLE);
                if (webAdapter.getCount()==0 && !webRefreshing) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.no_results);
                }
                AnalyticsHelper.track(getActivity(), "View: Top Searches");
            }
        });
        this.collectionsButton = (Button) returnView.findViewById(R.id.collection_search_button);
        collectionsButton.setTypeface(Configuration.getRegularTypeface(getActivity()));
        this.collectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The no-results label is held back while a collections load is still pending.
                stickersResultsGrid.setVisibility(View.INVISIBLE);
                topSearchesList.setVisibility(View.INVISIBLE);
                collectionsList.setVisibility(View.VISIBLE);
                stickersButton.setSelected(false);
                webButton.setSelected(false);
                collectionsButton.setSelected(true);
                selectedCategory = SearchCategory.COLLECTIONS;

                statusText.setVisibility(View.INVISIBLE);
                if (collectionsAdapter.getCount()==0 && !collectionsRefreshing) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.no_results);
                }
                AnalyticsHelper.track(getActivity(), "View: Favorite Collections");
            }
        });
        Button makeStickerBtn = (Button) returnView.findViewById(R.id.make_sticker_button);
        makeStickerBtn.setTypeface(Configuration.getRegularTypeface(getActivity()));
        makeStickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new sticker comes back through onActivityResult with the same request code.
                Intent intent = new Intent(getActivity(), StickerMakerActivity.class);
                startActivityForResult(intent, StickerMakerActivity.STICKER_MAKER_CODE);
            }
        });

        // Matches the STICKERS default; loadSearchState later clicks whichever tab was saved.
        stickersButton.setSelected(true);
        setHasOptionsMenu(true);

        return returnView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // willDisplay is called here only when pagerAdapter() returns null.
        if (pagerAdapter() == null)
            this.willDisplay();
        // Runs on every resume and needs the buttons created in onCreateView, because it clicks
        // the saved tab and reloads all three adapters each time.
        loadSearchState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause lets the next resume reopen on the same tab.
        saveSearchState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful sticker-maker result is handled; the cached image is forwarded only
        // when it loads as a Bitmap and only to a MainActivity or SearchActivity host, otherwise
        // nothing happens.
        if (requestCode == StickerMakerActivity.STICKER_MAKER_CODE && resultCode == Activity.RESULT_OK) {
            Sticker sticker = (Sticker) data.getSerializableExtra(StickerMakerFragment.STICKER_TAG);
            Object image = SearchUtils.loadBitmapFromCachedSticker(getActivity(), sticker);
            Activity activity = getActivity();
            if (activity instanceof MainActivity) {
                MainActivity act = (MainActivity) activity;
                if (image instanceof Bitmap)
                    act.onStickerCreated(sticker, (Bitmap) image);
            }
            else if (activity instanceof SearchActivity) {
                SearchActivity act = (SearchActivity) activity;
                if (image instanceof Bitmap)
                    act.onStickerCreated(sticker, (Bitmap) image);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        // The item is kept so updateRefreshing can swap its action view; if any load is still
        // pending, refresh() marks all three flags as refreshing again and puts the spinner on the
        // new item.
        this.refreshMenuItem = menu.findItem(R.id.refresh_item);

        if (isRefreshing())
            this.refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh_item:
                // After setting the flags, each source reloads either the current search or its
                // browse list; a missing adapter has its flag cleared at once so the spinner
                // cannot stay up waiting for it.
                this.refresh();

                if (this.webAdapter != null) {
                    if (isSearching && this.initialSearchText != null)
                        this.webAdapter.search(this.initialSearchText);
                    else
                        this.webAdapter.web();
                }
                else
                    webRefreshing = false;

                if (this.topSearchesAdapter != null)
                    this.topSearchesAdapter.update(false);
                else
                    topSearchesRefreshing = false;

                if (this.collectionsAdapter != null) {
                    if (isSearching && this.initialSearchText != null)
                        this.collectionsAdapter.search(this.initialSearchText, false);
                    else
                        this.collectionsAdapter.update(false);
                }
                else
                    collectionsRefreshing = false;
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void willDisplay() {
        Log.i("STICKERS", "SET TITLE");
        // Sets the activity title to the stickers string.
        getActivity().setTitle(R.string.stickers);
    }

    @Override
    public void reload() {
    }

    @Override
    public void onKeywordsUpdated() {
        // The flag is cleared whatever the tab, but the progress bar and list change only on the
        // sticker tab, and the list appears only when not searching.
        topSearchesRefreshing = false;
        updateRefreshing();

        if (selectedCategory == SearchCategory.STICKERS)
        {
            progressBar.setVisibility(View.GONE);
            if (!isSearching)
                topSearchesList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onKeywordsUpdateFailed(VolleyError error) {
        // On failure the top-searches list is hidden and the request-failed message shown, again
        // only on the sticker tab.
        topSearchesRefreshing = false;
        updateRefreshing();

        if (selectedCategory == SearchCategory.STICKERS)
        {
            progressBar.setVisibility(View.GONE);
            topSearchesList.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.request_failed);
        }
    }

    @Override
    public void onStickersUpdated(ArrayList<Sticker> stickers, boolean cached) {
        // Both sticker adapters report here, so webRefreshing is cleared only once the web
        // adapter has no request pending.
        webRefreshing = webAdapter.request != null;

        Log.i(TAG, "Category: " + selectedCategory);
        // && binds tighter than ||, so this reads as WEB or (STICKERS and searching); popular
        // stickers loaded while browsing never reveal the grid.
        if (selectedCategory == SearchCategory.WEB || selectedCategory == SearchCategory.STICKERS && isSearching) {
            progressBar.setVisibility(View.GONE);
            Log.i(TAG, "Setting visible grid");
            stickersResultsGrid.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.INVISIBLE);
            // On the sticker tab an empty result shows no-results at once; on the web tab only
            // when no web request is still pending.
            if (((selectedCategory == SearchCategory.STICKERS) && adapter.getCount()==0) ||
                ((selectedCategory == SearchCategory.WEB)&& webAdapter.getCount()==0 && !webRefreshing)) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.no_results);
            }
        }
        updateRefreshing();
    }

    @Override
    public void onStickersUpdateFailed(VolleyError error) {
        // A failure from either sticker adapter hides the grid on every tab, and shows the failure
        // message only on the two grid tabs.
        webRefreshing = webAdapter.request != null;
        stickersResultsGrid.setVisibility(View.GONE);
        if (selectedCategory == SearchCategory.STICKERS || selectedCategory == SearchCategory.WEB) {
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.request_failed);
        }
        updateRefreshing();
    }

    /**
     * Only marks every source as loading and updates the spinner; the requests themselves are
     * started by the callers.
     */
    void refresh() {
        this.collectionsRefreshing = true;
        this.topSearchesRefreshing = true;
        this.webRefreshing = true;
        updateRefreshing();
    }

    /**
     * Does nothing before onCreateOptionsMenu has stored the menu item.
     */
    private void updateRefreshing() {
        if (this.refreshMenuItem != null) {
            if (isRefreshing())
                this.refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
            else
                this.refreshMenuItem.setActionView(null);
        }
    }

    public void saveSearchState() {
        Log.i(TAG, "Save search state");
        // Stores the enum constant name under a fixed preferences file and key, written
        // synchronously by commit.
        SharedPreferences preferences = getActivity().getSharedPreferences("KamioSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("selected_category", selectedCategory.toString());
        editor.commit();
    }

    public void loadSearchState() {
        Log.i(TAG, "Load search state");
        SharedPreferences preferences = getActivity().getSharedPreferences("KamioSharedPreferences", Context.MODE_PRIVATE);

        // A missing key defaults to STICKERS, and an unreadable value also ends up as STICKERS
        // through toSearchCategory.
        String selected = preferences.getString("selected_category", SearchCategory.STICKERS.toString());
        this.selectedCategory = SearchCategory.toSearchCategory(selected);

        // Reloads all three adapters on each resume: a non-empty search text reruns the search,
        // otherwise browse lists are loaded.
        if (initialSearchText != null && !initialSearchText.equalsIgnoreCase("")) {
            adapter.search(initialSearchText);
            webAdapter.search(initialSearchText);
            collectionsAdapter.search(initialSearchText, false);
        }
        else {
            adapter.popular();
            webAdapter.web();
            collectionsAdapter.update(false);
        }

        // performClick runs the same handler as a user tap, so visibility, button selection and
        // the view analytics event all follow the restored tab.
        switch (selectedCategory) {
            case STICKERS:
                stickersButton.performClick();
                break;
            case COLLECTIONS:
                collectionsButton.performClick();
                break;
            case WEB:
                webButton.performClick();
                break;
        }
    }

}
