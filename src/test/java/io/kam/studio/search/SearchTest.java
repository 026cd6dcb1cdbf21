/*
 * Robolectric tests drive the search screen, the editor and the main activity's trending page
 * against a stub server, then check what the screens show, store and hand back. Helpers type a
 * term and fire the keyboard search action, bind adapter rows the way a scrolling list would, and
 * poll with waitFor until server-backed adapters fill. Another helper looks into the app's request
 * queue without cancelling anything. Several tests chain activities: the editor starts the search
 * activity for a result, the test builds that activity from the captured intent, and then passes
 * its result intent back to the editor with receiveResult. Besides the views, checks read
 * StubServer.store, static fields of SearchActivity and StickersAdapter, and the local Sticker
 * table through ActiveAndroid's Select.
 */
package io.kam.studio.search;

import static io.kam.studio.TestServer.idle;
import static io.kam.studio.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.util.concurrent.Callable;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import io.kam.app.R;
import io.kam.studio.Configuration;
import io.kam.studio.MainActivity;
import io.kam.studio.PickPhotoFragment;
import io.kam.studio.TestAccounts;
import io.kam.studio.TestServer;
import io.kam.studio.editor.EditorActivity;
import io.kam.studio.editor.EditorFragment;
import io.kam.studio.gallery.ActivityFeedAdapter;
import io.kam.studio.gallery.CollectionFragment;
import io.kam.studio.models.Collection;
import io.kam.studio.models.Sticker;
import io.kam.studio.models.UdonActivity;
import io.kam.studio.models.User;
import io.kam.studio.profile.ProfileFragment;
import io.kam.studio.stickermaker.StickerMakerActivity;
import io.kam.studio.stickermaker.StickerMakerFragment;
import io.kam.studio.util.DraggableView;
import io.kam.stubserver.Store;
import io.kam.stubserver.StubServer;

import org.json.JSONObject;

import it.sephiroth.android.library.widget.HListView;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void server() {
        // Runs before every test, so each test's server calls and app requests have a server to
        // reach; the offline test calls it again in its finally block after pointing the server
        // property elsewhere.
        StubServer.start();
    }

    static void search(Activity activity, String term) {
        // Fires IME_ACTION_SEARCH on the field, the same path as the keyboard's search key; an
        // empty term goes through unchanged, which the tests use to clear a search.
        EditText text = (EditText) activity.findViewById(R.id.search_text);
        text.setText(term);
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static View row(AdapterView<?> list, int position) {
        // Passing no recycled view makes the adapter build and bind the row as it would during a
        // scroll; the paging and ad tests rely on that binding to set off their loads. For lists
        // with headers the adapter here is the header wrapper, so position 1 is the first data
        // row.
        return list.getAdapter().getView(position, null, list);
    }

    /** Whether the app's request queue still holds a request whose URL contains part. */
    static boolean pending(final String part) {
        // A one-element array lets the anonymous filter write a result back, since the local
        // itself must stay effectively final.
        final boolean[] found = new boolean[1];
        // cancelAll hands every queued request to the filter; because apply returns false each
        // time nothing is cancelled, and the call serves only to visit the queue.
        MainActivity.getRequestQueue(RuntimeEnvironment.getApplication()).cancelAll(new RequestQueue.RequestFilter() {
            public boolean apply(Request<?> request) {
                // OR-ing keeps the flag true once any URL has matched, whatever requests follow.
                found[0] |= request.getUrl().contains(part);
                return false;
            }
        });
        return found[0];
    }

    /** A search with the stickers grid filled from the server; returns the grid. */
    static GridView searchStickers(Activity activity, final String term) throws InterruptedException {
        search(activity, term);
        final GridView grid = (GridView) activity.findViewById(R.id.search_results_grid);
        // Polls until the grid holds the term's results, which arrive asynchronously from the stub
        // server.
        waitFor("sticker results", new Callable<Boolean>() {
            public Boolean call() {
                // The grid shows the term's stickers or web images, not the listing it had before.
                Set<String> shown = new HashSet<String>(), stickers = new HashSet<String>(), web = new HashSet<String>();
                // The set of image URLs the grid shows now.
                for (int i = 0; i < grid.getAdapter().getCount(); i++)
                    shown.add(((Sticker) grid.getAdapter().getItem(i)).image_url);
                // The image URLs the server's sticker search returns for the term.
                for (Store.StickerRec s : StubServer.store.search(term))
                    stickers.add(s.imageUrl);
                // The image URLs of web images that match the term, for when the web tab is
                // selected.
                for (Store.StickerRec s : StubServer.store.webImages)
                    if (Store.matches(s, term))
                        web.add(s.imageUrl);
                // Comparing sets ignores order and duplicates; requiring a non-empty grid stops an
                // empty grid from matching an empty expected set, so this helper serves only terms
                // that have results.
                return grid.getVisibility() == View.VISIBLE && !shown.isEmpty() && (shown.equals(stickers) || shown.equals(web));
            }
        });
        return grid;
    }

    @Test
    public void searchShowsStickersWebImagesAndCollectionsAndUnknownTermShowsNoResults() throws Exception {
        User owner = TestAccounts.signUp(RuntimeEnvironment.getApplication(), "ballfan");
        // A collection whose name holds "ball", so the collections tab has one match later.
        TestServer.call("POST", "/api/collections.json?name=Ball%20games&auth_token=" + owner.auth_token, null);
        // An extra web record named to match "ball", reusing the first web image's URL; the web
        // tab later shows exactly this one record.
        Store.StickerRec web = new Store.StickerRec();
        web.name = "beach ball photo";
        web.imageUrl = StubServer.store.webImages.get(0).imageUrl;
        StubServer.store.webImages.add(web);

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        final GridView grid = searchStickers(activity, "ball");
        // The stickers tab shows every sticker the server's search returns for the term.
        assertEquals(StubServer.store.search("ball").size(), grid.getAdapter().getCount());
        assertTrue(((Sticker) grid.getAdapter().getItem(0)).image_url.contains("/seed/"));

        // Switching to the web tab reruns the current term against web images.
        activity.findViewById(R.id.web_search_button).performClick();
        waitFor("web results", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 1;
            }
        });
        // The one web result is the record added above.
        assertEquals(web.imageUrl, ((Sticker) grid.getAdapter().getItem(0)).image_url);

        activity.findViewById(R.id.collection_search_button).performClick();
        // The collections list is visible as soon as its tab is chosen, before its results arrive.
        final ListView collections = (ListView) activity.findViewById(R.id.collections_list);
        assertEquals(View.VISIBLE, collections.getVisibility());
        waitFor("collection results", new Callable<Boolean>() {
            public Boolean call() {
                return collections.getAdapter().getCount() == 1;
            }
        });
        // The row shows the collection's name in upper case.
        assertEquals("BALL GAMES", ((TextView) row(collections, 0).findViewById(R.id.sticker_keyword_text)).getText().toString());

        // Back on the stickers tab, a term with no match shows the no_results label and empties
        // the grid.
        activity.findViewById(R.id.sticker_search_button).performClick();
        search(activity, "zebra");
        final TextView status = (TextView) activity.findViewById(R.id.search_status_label);
        waitFor("no results", new Callable<Boolean>() {
            public Boolean call() {
                return status.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(activity.getString(R.string.no_results), status.getText().toString());
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void pickedStickerLandsInTheCollageAndTheRecentStrip() throws Exception {
        // The editor's add button starts the search activity for a result, captured here.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        editor.findViewById(R.id.add_button).performClick();
        Intent searchIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), searchIntent.getComponent().getClassName());

        // Built from the captured intent, so the search activity sees the same extras the editor
        // sent.
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        GridView grid = searchStickers(activity, "star");
        Sticker picked = (Sticker) grid.getAdapter().getItem(0);
        // Tapping a sticker downloads it and then finishes the activity, so isFinishing marks the
        // end of the download.
        grid.performItemClick(row(grid, 0), 0, 0);
        waitFor("the sticker's download", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Hands the search activity's result to the editor; idle then runs the work it posts.
        shadowOf(editor).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        idle();

        ViewGroup collage = (ViewGroup) editor.findViewById(R.id.editorLayout);
        // The picked sticker becomes the collage's last child, carrying the sticker as its
        // metadata and a loaded bitmap.
        DraggableView part = (DraggableView) collage.getChildAt(collage.getChildCount() - 1);
        assertEquals(picked.id, ((Sticker) part.metadata).id);
        assertNotNull(part.image.getBitmap(editor));
        HListView recent = (HListView) editor.findViewById(R.id.sticker_list);
        // The recent strip holds one entry, stored with a use count of 1 for this first pick.
        assertEquals(1, recent.getAdapter().getCount());
        Sticker stored = (Sticker) recent.getAdapter().getItem(0);
        assertEquals(picked.id, stored.id);
        assertEquals(1, stored.local_use_count);
    }

    @Test
    public void webImageIsNotKeptAndARepickedStickerCountsItsUsesFromItsLocalCopy() throws Exception {
        final SearchActivity webSearch = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The web tab is chosen before searching, so the picked item is a web image.
        webSearch.findViewById(R.id.web_search_button).performClick();
        GridView grid = searchStickers(webSearch, "heart");
        Sticker web = (Sticker) grid.getAdapter().getItem(0);
        grid.performItemClick(row(grid, 0), 0, 0);
        waitFor("the web image's download", new Callable<Boolean>() {
            public Boolean call() {
                return webSearch.isFinishing();
            }
        });
        // A web image comes back through SearchActivity's static temporary fields as the very
        // object shown in the grid, with its bitmap loaded.
        assertSame(web, SearchActivity.temporaryMetadata);
        assertNotNull(SearchActivity.temporarySticker.getBitmap(webSearch));
        // No Sticker row is stored locally for a web image.
        assertTrue(new Select().from(Sticker.class).execute().isEmpty());

        // Two picks of the same sticker, each from a new search activity on the stickers tab.
        for (int pick = 1; pick <= 2; pick++) {
            final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
            activity.findViewById(R.id.sticker_search_button).performClick();
            grid = searchStickers(activity, "yellow star");
            grid.performItemClick(row(grid, 0), 0, 0);
            waitFor("the pick", new Callable<Boolean>() {
                public Boolean call() {
                    return activity.isFinishing();
                }
            });
        }
        List<Sticker> stored = new Select().from(Sticker.class).execute();
        // The second pick reuses the row stored by the first and raises its count from 1 to 2
        // instead of adding a row.
        assertEquals(1, stored.size());
        assertEquals(2, stored.get(0).local_use_count);
    }

    @Test
    public void heldStickerGoesIntoANewCollectionAndABlankNameIsRefused() throws Exception {
        final User user = TestAccounts.signUp(RuntimeEnvironment.getApplication(), "collector");
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        GridView grid = searchStickers(activity, "gem");
        Sticker held = (Sticker) grid.getAdapter().getItem(0);
        // A long press opens the collection picker; idle lets its fragment transaction commit so
        // the tag lookup finds it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, row(grid, 0), 0, 0);
        idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("COLLECTION_PICKER");
        View dialog = picker.getView();

        ((EditText) dialog.findViewById(R.id.collection_name_edit)).setText("  ");
        dialog.findViewById(R.id.add_collection_button).performClick();
        assertEquals(activity.getString(R.string.collection_name_lenght_zero), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isAdded());

        ((EditText) dialog.findViewById(R.id.collection_name_edit)).setText("My gems");
        dialog.findViewById(R.id.add_collection_button).performClick();
        final Store.CollectionRec[] created = new Store.CollectionRec[1];
        // Polls for the success toast, recording along the way the server collection this user
        // created under the new name.
        waitFor("the new collection", new Callable<Boolean>() {
            public Boolean call() {
                for (Store.CollectionRec c : StubServer.store.collections.values())
                    if (c.userId == user.getId() && c.name.equals("My gems"))
                        created[0] = c;
                return activity.getString(R.string.sticker_added_succesfully).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Success closes the picker.
        assertFalse(picker.isAdded());

        // Opens the new collection through the search fragment's own screen stack to see what the
        // server stored in it.
        CollectionFragment collectionScreen = new CollectionFragment();
        collectionScreen.collection = new Collection();
        collectionScreen.collection.id = created[0].id;
        collectionScreen.collection.name = created[0].name;
        ((NewSearchFragment) activity.getSupportFragmentManager().findFragmentByTag(NewSearchFragment.TAG)).pushFragment(collectionScreen);
        idle();
        final GridView stickers = (GridView) collectionScreen.getView().findViewById(R.id.stickers_grid);
        waitFor("the collection's stickers", new Callable<Boolean>() {
            public Boolean call() {
                return stickers.getAdapter().getCount() == 1;
            }
        });
        // The new collection holds exactly the sticker that was long-pressed.
        assertEquals(held.id, ((Sticker) stickers.getAdapter().getItem(0)).id);
    }

    @Test
    public void collectionPickerPausedDuringItsFirstDownloadLeavesNoProgressShowing() throws Exception {
        TestAccounts.signUp(RuntimeEnvironment.getApplication(), "pausedpicker");
        ActivityController<SearchActivity> page = Robolectric.buildActivity(SearchActivity.class).setup();
        GridView grid = searchStickers(page.get(), "gem");
        grid.getOnItemLongClickListener().onItemLongClick(grid, row(grid, 0), 0, 0);
        // Commits the picker now, so the pause and resume below reach it while its first load of
        // the user's collections is still running.
        page.get().getSupportFragmentManager().executePendingTransactions();
        page.pause().resume();
        final CollectionPickerDialogFragment picker = (CollectionPickerDialogFragment) page.get().getSupportFragmentManager().findFragmentByTag("COLLECTION_PICKER");
        // The picker's collections field stays null until that load ends.
        waitFor("the user's collections", new Callable<Boolean>() {
            public Boolean call() {
                return picker.collections != null;
            }
        });
        // Once the load ends after the pause and resume, no progress dialog is left showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
    }

    /** The stickers page's collections tab searched for term, which 17 new collections hold; returns its list with the first page. */
    static ListView foundCollections(String owner, final String term) throws Exception {
        User user = TestAccounts.signUp(RuntimeEnvironment.getApplication(), owner);
        // Seventeen matches are one page of 15 plus 2, so a second page brings exactly 2 more.
        for (int i = 0; i < 17; i++)
            TestServer.call("POST", "/api/collections.json?name=" + URLEncoder.encode(term + " " + i, "UTF-8") + "&auth_token=" + user.auth_token, null);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        activity.findViewById(R.id.collection_search_button).performClick();
        search(activity, term);
        final ListView list = (ListView) activity.findViewById(R.id.collections_list);
        waitFor("the first page", new Callable<Boolean>() {
            public Boolean call() {
                // Checking the first name against the term tells the search results apart from the
                // tab's own listing, which may also hold 15 rows.
                return list.getAdapter().getCount() == 15 && ((Collection) list.getAdapter().getItem(0)).name.startsWith(term);
            }
        });
        return list;
    }

    @Test
    public void collectionSearchOfTwoWordsLoadsItsNextPage() throws Exception {
        ListView list = foundCollections("tidepooler", "Tide pool");
        final CollectionsAdapter found = (CollectionsAdapter) list.getAdapter();
        // Binding the fifth row from the end, as a scroll would, asks for the next page.
        found.getView(found.getCount() - 5, null, list);
        waitFor("the next page", new Callable<Boolean>() {
            public Boolean call() {
                // 15 from the first page plus the 2 left over gives 17.
                return found.getCount() == 17;
            }
        });
    }

    @Test
    public void collectionSearchAsksOnceForTheNextPageWhileItLoads() throws Exception {
        ListView list = foundCollections("kilnmaker", "Kiln");
        final CollectionsAdapter found = (CollectionsAdapter) list.getAdapter();
        // The same row is bound twice while the first page request is still loading.
        found.getView(found.getCount() - 5, null, list);
        found.getView(found.getCount() - 5, null, list);
        waitFor("the next page", new Callable<Boolean>() {
            public Boolean call() {
                // Waiting for the queue to hold no search request as well as for a higher count
                // makes sure any further page request has ended before the ids are counted.
                return !pending("search=Kiln") && found.getCount() > 15;
            }
        });
        List<Long> ids = collectionIds(found);
        assertEquals(17, ids.size());
        // 17 distinct ids show the second bind added no repeated page.
        assertEquals(17, new HashSet<Long>(ids).size());
    }

    @Test
    public void favoritedCollectionShowsAmongFavorites() throws Exception {
        final User user = TestAccounts.signUp(RuntimeEnvironment.getApplication(), "fan");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        activity.findViewById(R.id.collection_search_button).performClick();
        search(activity, "shapes");
        final ListView collections = (ListView) activity.findViewById(R.id.collections_list);
        waitFor("the found collection", new Callable<Boolean>() {
            public Boolean call() {
                return collections.getVisibility() == View.VISIBLE && collections.getAdapter().getCount() > 0;
            }
        });
        final Collection shapes = (Collection) collections.getAdapter().getItem(0);
        View favorite = row(collections, 0).findViewById(R.id.favorite_button);
        // The favorite button is selected at once, before the server records the favorite.
        favorite.performClick();
        assertTrue(favorite.isSelected());
        waitFor("the favorite", new Callable<Boolean>() {
            public Boolean call() {
                // Polls the server until the collection lists this user among its favorites.
                return StubServer.store.collections.get(shapes.id).favorites.contains(user.getId());
            }
        });

        // An empty search goes back to the tab's own listing: the user's favorite collections.
        search(activity, "");
        waitFor("the favorites", new Callable<Boolean>() {
            public Boolean call() {
                // The identity check makes sure the adapter holds a freshly loaded object and not
                // the search result still on display.
                return collections.getAdapter().getCount() == 1 && collections.getAdapter().getItem(0) != shapes;
            }
        });
        assertEquals(shapes.id, ((Collection) collections.getAdapter().getItem(0)).id);
        assertEquals(View.VISIBLE, collections.getVisibility());
    }

    @Test
    public void trendingPhotoBecomesTheEditorsBackground() throws Exception {
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        EditorFragment editorFragment = (EditorFragment) editor.getSupportFragmentManager().findFragmentByTag("HOME");
        // Choosing the trending source starts the search activity for a result, captured here.
        editorFragment.onPhotoSourcePicked(PickPhotoFragment.PHOTO_SOURCE.TWITTER_TRENDING);
        Intent trendingIntent = shadowOf(editor).getNextStartedActivityForResult().intent;

        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, trendingIntent).setup().get();
        final ListView topics = (ListView) activity.findViewById(R.id.search_terms_list);
        waitFor("trending topics", new Callable<Boolean>() {
            public Boolean call() {
                return topics.getAdapter().getCount() > 0;
            }
        });
        View topic = row(topics, 0);
        // Tapping a topic opens its strip of photos inside the row.
        topic.performClick();
        assertEquals(View.VISIBLE, topic.findViewById(R.id.sticker_list_layout).getVisibility());
        ((HListView) topic.findViewById(R.id.sticker_list)).getChildAt(0).performClick();
        waitFor("the photo's download", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The editor gets the downloaded photo and adds it as the collage's first child, marked as
        // background.
        shadowOf(editor).receiveResult(trendingIntent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        final ViewGroup collage = (ViewGroup) editor.findViewById(R.id.editorLayout);
        waitFor("the background", new Callable<Boolean>() {
            public Boolean call() {
                return collage.getChildCount() > 0 && ((DraggableView) collage.getChildAt(0)).isBackground;
            }
        });
    }

    static Intent trendingTopics() {
        // Opens the trending topics list directly, without going through the editor.
        return new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("trending", true);
    }

    @Test
    public void trendingPageClosedWhileAPhotoDownloadsDropsTheDownload() throws Exception {
        ActivityController<SearchActivity> page = Robolectric.buildActivity(SearchActivity.class, trendingTopics()).setup();
        final ListView topics = (ListView) page.get().findViewById(R.id.search_terms_list);
        waitFor("trending topics", new Callable<Boolean>() {
            public Boolean call() {
                return topics.getAdapter().getCount() > 0;
            }
        });
        View topic = row(topics, 0);
        topic.performClick();
        ((HListView) topic.findViewById(R.id.sticker_list)).getChildAt(0).performClick();
        // The topics fragment keeps its image request, so its URL can be read before the page
        // closes.
        final String photo = ((TrendingTopicsFragment) page.get().getSupportFragmentManager().findFragmentById(R.id.content_frame)).imageRequest.getUrl();
        // The page goes through pause, stop and destroy while that photo request may still be
        // queued.
        page.pause().stop().destroy();
        waitFor("the photo's download to end", new Callable<Boolean>() {
            public Boolean call() {
                // The test passes once no queued request has the photo's URL.
                return !pending(photo);
            }
        });
    }

    @Test
    public void trendingPageWithoutAConnectionShowsTheTopSearchesItKept() throws Exception {
        // A first open while the server is reachable loads the top searches, one row per stored
        // keyword.
        final ListView first = (ListView) Robolectric.buildActivity(SearchActivity.class, trendingTopics()).setup().get().findViewById(R.id.top_searches_list);
        waitFor("the top searches", new Callable<Boolean>() {
            public Boolean call() {
                return first.getCount() == StubServer.store.keywords.size();
            }
        });
        // Pointing the server property elsewhere makes the second page's keyword update fail.
        System.setProperty(Configuration.SERVER_PROPERTY, "http://127.0.0.1:9");
        try {
            SearchActivity offline = Robolectric.buildActivity(SearchActivity.class, trendingTopics()).setup().get();
            waitFor("the failed update", new Callable<Boolean>() {
                public Boolean call() {
                    // The update has ended once no keywords request is queued.
                    return !pending("/api/keywords.json");
                }
            });
            // The offline page still lists as many top searches as the first page loaded.
            assertEquals(first.getCount(), ((ListView) offline.findViewById(R.id.top_searches_list)).getCount());
        } finally {
            // Starts the stub server again whether or not the checks above pass.
            StubServer.start();
        }
    }

    @Test
    public void clearedSearchGoesBackToEachTabsOwnListingAndTheTabIsKept() throws Exception {
        ActivityController<SearchActivity> page = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity activity = page.get();
        final ListView topSearches = (ListView) activity.findViewById(R.id.top_searches_list);
        final GridView grid = searchStickers(activity, "star");
        // While results show, the top searches list is hidden.
        assertEquals(View.INVISIBLE, topSearches.getVisibility());

        // Clearing the term on the stickers tab resets StickersAdapter's cached term, shows top
        // searches and hides the grid.
        search(activity, "");
        assertEquals("", StickersAdapter.cachedTerm);
        assertEquals(View.VISIBLE, topSearches.getVisibility());
        assertEquals(View.INVISIBLE, grid.getVisibility());
        waitFor("the top searches", new Callable<Boolean>() {
            public Boolean call() {
                return topSearches.getAdapter().getCount() == StubServer.store.keywords.size();
            }
        });

        // On the web tab an empty term shows the grid with every web image in the store.
        activity.findViewById(R.id.web_search_button).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        waitFor("the web listing", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == StubServer.store.webImages.size();
            }
        });

        // The tab is saved when the page pauses; the next stickers page opens on it.
        page.pause();
        SearchActivity next = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertTrue(next.findViewById(R.id.web_search_button).isSelected());
    }

    static long postCollage(User user) throws Exception {
        // Creates a collage for the user from the server's JSON reply and returns its id.
        return new JSONObject(TestServer.call("POST", "/api/collages.json?auth_token=" + user.auth_token + "&user_id=" + user.getId()
                + "&photo_url=http://media.kam.example/seed/t_sea.png", null)).getLong("id");
    }

    static ListAdapter shown(ListView list) {
        // The trending lists carry a header view, so their adapter is a wrapper; this returns the
        // adapter underneath.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static int rowOfCollage(ActivityFeedAdapter feed, long collageId) {
        // Returns the first feed position whose collage has the given id, skipping items without a
        // collage, or -1 when there is none.
        for (int i = 0; i < feed.getCount(); i++) {
            UdonActivity item = feed.getItem(i);
            if (item.collage != null && item.collage.id == collageId)
                return i;
        }
        return -1;
    }

    static MainActivity trendingPage() {
        // Each call builds a new main activity and opens its trending page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.trending_button).performClick();
        return activity;
    }

    @Test
    public void trendingPageShowsTopCollectionsAndTopEditsAndOpensACollectionAndItsOwner() throws Exception {
        User fan = TestAccounts.signUp(RuntimeEnvironment.getApplication(), "trendfan");
        User owner = TestAccounts.signUp(RuntimeEnvironment.getApplication(), "trendsetter");
        // Favorited by both its owner and the fan, this collection heads the top collections.
        final long picks = new JSONObject(TestServer.call("POST", "/api/collections.json?name=Trend%20picks&auth_token=" + owner.auth_token, null)).getLong("id");
        for (User user : new User[] { owner, fan })
            TestServer.call("POST", "/api/collections/" + picks + "/favorite.json?auth_token=" + user.auth_token, null);
        // Two collages, of which only the first gets a like.
        final long liked = postCollage(owner), newer = postCollage(owner);
        TestServer.call("POST", "/api/collages/" + liked + "/like.json?auth_token=" + fan.auth_token, null);

        MainActivity activity = trendingPage();
        final ListView list = topCollections(activity);
        final CollectionsAdapter collections = (CollectionsAdapter) shown(list);
        assertEquals(picks, collections.getItem(0).id);

        activity.findViewById(R.id.top_edits_button).performClick();
        final ActivityFeedAdapter edits = (ActivityFeedAdapter) shown(list);
        // Polls until the newer collage appears in the top edits.
        waitFor("the top edits", new Callable<Boolean>() {
            public Boolean call() {
                return rowOfCollage(edits, newer) >= 0;
            }
        });
        // The liked collage ranks above the newer unliked one.
        assertTrue(rowOfCollage(edits, liked) < rowOfCollage(edits, newer));
        FragmentManager screens = activity.getSupportFragmentManager();
        // Tapping an edit row pushes nothing on the back stack.
        list.performItemClick(row(list, 1), 1, 0);
        idle();
        assertEquals(0, screens.getBackStackEntryCount());

        // Position 1 is the first row under the header of the two toggles.
        activity.findViewById(R.id.top_collections_button).performClick();
        // Switching back to top collections shows the same adapter object as before, not a
        // reloaded one.
        assertSame(collections, shown(list));
        list.performItemClick(row(list, 1), 1, 0);
        idle();
        CollectionFragment opened = (CollectionFragment) screens.findFragmentById(R.id.content_frame);
        // The tapped row opens that collection, showing its name in upper case.
        assertEquals("TREND PICKS", ((TextView) opened.getView().findViewById(R.id.collection_name_text)).getText().toString());

        activity.onBackPressed();
        idle();
        // After going back, tapping the row's sticker count opens the owner's profile.
        row(list, 1).findViewById(R.id.sticker_count_text).performClick();
        idle();
        assertEquals(owner.getId(), ((ProfileFragment) screens.findFragmentById(R.id.content_frame)).user.getId());
    }

    /** The trending page's list, once its top collections are in. */
    static ListView topCollections(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.top_collections_list);
        final ListAdapter collections = shown(list);
        waitFor("the top collections", new Callable<Boolean>() {
            public Boolean call() {
                return collections.getCount() > 0;
            }
        });
        return list;
    }

    @Test
    public void trendingPageOpenedAgainAfterTheTopEditsOpensATappedCollection() throws Exception {
        // The first trending page is left on top edits; a second, new one is then opened.
        trendingPage().findViewById(R.id.top_edits_button).performClick();
        MainActivity activity = trendingPage();
        ListView list = topCollections(activity);
        // On the new page, tapping the first collection row opens that collection.
        list.performItemClick(row(list, 1), 1, 0);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CollectionFragment);
    }

    @Test
    public void trendingAdRowThatGetsNoAdLeavesTheList() throws Exception {
        User owner = TestAccounts.signUp(RuntimeEnvironment.getApplication(), "adless");
        // Five collections give the top list enough rows to include an ad row.
        for (int i = 0; i < 5; i++)
            TestServer.call("POST", "/api/collections.json?name=Adless%20" + i + "&auth_token=" + owner.auth_token, null);
        ListView list = topCollections(trendingPage());
        final CollectionsAdapter collections = (CollectionsAdapter) shown(list);
        int first = 0;
        // Collection rows have view type 0, so the first other type found is the ad row; the loop
        // assumes one exists among the rows.
        while (collections.getItemViewType(first) == 0)
            first++;
        final int ad = first, shownCollections = collectionIds(collections).size();
        // Binding the ad row asks for its ad; when none comes, the row leaves the list.
        collections.getView(ad, null, list);
        waitFor("the ad row to go", new Callable<Boolean>() {
            public Boolean call() {
                // The next row moves up into the ad row's position, so its type turns to 0.
                return collections.getItemViewType(ad) == 0;
            }
        });
        // Removing the ad row leaves every collection row in place.
        assertEquals(shownCollections, collectionIds(collections).size());
    }

    static List<Long> collectionIds(CollectionsAdapter adapter) {
        List<Long> ids = new ArrayList<Long>();
        // Collects ids only from type-0 rows, skipping ad rows whose items are not collections.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItemViewType(i) == 0)
                ids.add(adapter.getItem(i).id);
        return ids;
    }

    @Test
    public void trendingCollectionsLoadTheirNextPageWhenScrolledNearTheEnd() throws Exception {
        User owner = TestAccounts.signUp(RuntimeEnvironment.getApplication(), "prolific");
        // Sixteen new collections make more than one 15-row page of top collections.
        for (int i = 0; i < 16; i++)
            TestServer.call("POST", "/api/collections.json?name=Pile%20" + i + "&auth_token=" + owner.auth_token, null);

        MainActivity activity = trendingPage();
        ListView list = topCollections(activity);
        final CollectionsAdapter collections = (CollectionsAdapter) shown(list);
        // Only the first page of 15 collections is shown at first.
        assertEquals(15, collectionIds(collections).size());

        // A scroll binds the fifth row from the end.
        collections.getView(collections.getCount() - 5, null, list);
        waitFor("the next page", new Callable<Boolean>() {
            public Boolean call() {
                return collectionIds(collections).size() > 15;
            }
        });
        // Two pages of 15, each collection once.
        List<Long> ids = collectionIds(collections);
        // Two pages allow at most 30, fewer if the store holds fewer collections.
        assertEquals(Math.min(30, StubServer.store.collections.size()), ids.size());
        assertEquals(ids.size(), new HashSet<Long>(ids).size());
    }

    /** The stickers page's make-sticker button, and the result the sticker maker returns. */
    static Sticker makeSticker(FragmentActivity host, int color) {
        // Tapping make-sticker starts the sticker maker for a result, captured here instead of
        // run.
        host.findViewById(R.id.make_sticker_button).performClick();
        Intent maker = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(StickerMakerActivity.class.getName(), maker.getComponent().getClassName());
        // A 60 by 40 image in one color stands for what the maker would draw.
        Bitmap image = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        Sticker sticker = new Sticker();
        sticker.image_url = "";
        sticker.width = 60;
        sticker.height = 40;
        sticker.is_custom = true;
        // Caches the sticker's image with a copy scaled by 3 to 180 by 120 before the result is
        // delivered; later asserts compare the returned sticker's local_image_path with the placed
        // part's.
        SearchUtils.cacheCustomSticker(host, sticker, image, Bitmap.createScaledBitmap(image, 180, 120, false));
        // Delivers the sticker as the maker's result under its extra key; idle runs the handling
        // the host posts.
        shadowOf(host).receiveResult(maker, Activity.RESULT_OK, new Intent().putExtra(StickerMakerFragment.STICKER_TAG, sticker));
        idle();
        return sticker;
    }

    static DraggableView lastPart(EditorActivity editor) {
        ViewGroup collage = (ViewGroup) editor.findViewById(R.id.editorLayout);
        // The most recently added part is the collage's last child.
        return (DraggableView) collage.getChildAt(collage.getChildCount() - 1);
    }

    @Test
    public void customStickerFromTheStickersPageOpensTheEditorAndFromTheEditorJoinsItsCollage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.stickers_button).performClick();
        Sticker red = makeSticker(main, Color.RED);
        // On the main activity's stickers page, a made sticker opens the editor through a plain
        // start, not one for a result.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), opened.getComponent().getClassName());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, opened).setup().get();
        DraggableView part = lastPart(editor);
        assertEquals(red.local_image_path, ((Sticker) part.metadata).local_image_path);
        // Point (30, 20) is the centre of the 60 by 40 image, so it shows the sticker's color.
        assertEquals(Color.RED, part.image.getBitmap(editor).getPixel(30, 20));

        editor.findViewById(R.id.add_button).performClick();
        Intent searchIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        Sticker blue = makeSticker(search, Color.BLUE);
        // From the editor's search page, a made sticker finishes the search activity at once, with
        // the sticker in its result.
        assertTrue(search.isFinishing());
        shadowOf(editor).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        idle();
        part = lastPart(editor);
        assertEquals(blue.local_image_path, ((Sticker) part.metadata).local_image_path);
        assertEquals(Color.BLUE, part.image.getBitmap(editor).getPixel(30, 20));
    }
}
