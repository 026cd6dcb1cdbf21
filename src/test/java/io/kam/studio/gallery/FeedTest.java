/*
 * Exercises the main feed page against StubServer with two accounts, bob viewing and alice
 * posting, covering feed filters, collection cards, paging, profile refresh, photo drawing, and
 * local collages waiting for upload. Most tests seed data through TestServer.call or
 * Gallery.postCollage, open the feed, and poll with waitFor until rows appear, since loads finish
 * off the test thread. Local collages are saved with ActiveAndroid and posted through
 * UploadCollageService, whose broadcasts both the feed and the tests observe. The types helper
 * records each row's view type under the header, so a test can compare the feed's shape before and
 * after an action.
 */
package io.kam.studio.gallery;

import static io.kam.studio.TestServer.idle;
import static io.kam.studio.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import io.kam.app.R;
import io.kam.studio.MainActivity;
import io.kam.studio.TestServer;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.models.LocalCollage;
import io.kam.studio.models.UdonActivity;
import io.kam.studio.models.User;
import io.kam.stubserver.Store;
import io.kam.stubserver.StubServer;

/** The feed page against the server stand-in, with two accounts. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends Gallery {

    @Test
    public void aCollagePostedByOneShowsInTheOthersFeeds() throws Exception {
        // setup brings MainActivity to resumed; the All and Following buttons are found through
        // the list, so they sit inside its view hierarchy.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.activity_list);

        // All: the new collage is the newest activity, shown as a collage card.
        list.findViewById(R.id.all_button).performClick();
        View card = Gallery.waitForCollageRow(list, collageId);
        assertEquals(alice.username, ((TextView) card.findViewById(R.id.username_text)).getText().toString());

        // Following: not there until bob follows alice and refreshes.
        list.findViewById(R.id.following_button).performClick();
        // After idle the Following filter has loaded without alice's collage, because bob does not
        // follow her yet.
        idle();
        assertEquals(-1, Gallery.rowOf(list, collageId));
        TestServer.call("POST", "/api/users/" + alice.getId() + "/follow.json?auth_token=" + bob.auth_token, null);
        // Refreshing through the options menu reloads the Following feed, which now includes
        // alice's collage.
        shadowOf(activity).clickMenuItem(R.id.refresh_item);
        card = Gallery.waitForCollageRow(list, collageId);
        // isShown also requires every ancestor to be visible, so it confirms the card is actually
        // on screen in the list.
        assertTrue(card.findViewById(R.id.like_button).isShown());
    }

    /**
     * Creates a collection named Shapes for alice and returns the id parsed from the JSON
     * response; the name reappears later in the share text.
     */
    long collectionOfAlice() throws Exception {
        return new JSONObject(TestServer.call("POST", "/api/collections.json?auth_token=" + alice.auth_token + "&name=Shapes", null)).getLong("id");
    }

    @Test
    public void aCollectionCardIsFavoritedAndShared() throws Exception {
        final long collectionId = collectionOfAlice();
        ListView list = Gallery.feedShowing(collageId);
        // Collection rows are found by activity type and id, since they cannot be matched by
        // collage id.
        View card = Gallery.row(list, Gallery.rowOf(list, "collection.create", collectionId));
        assertFalse(card.findViewById(R.id.favorite_button).isSelected());
        card.findViewById(R.id.favorite_button).performClick();
        waitFor("the favorite on the server", new Callable<Boolean>() {
            public Boolean call() {
                return StubServer.store.collections.get(collectionId).favorites.contains(bob.getId());
            }
        });

        // A new feed shows the star as the server has it, once the server's page replaces the cached one.
        final ListView feed = Gallery.feedShowing(collageId);
        waitFor("the star", new Callable<Boolean>() {
            public Boolean call() {
                return Gallery.row(feed, Gallery.rowOf(feed, "collection.create", collectionId)).findViewById(R.id.favorite_button).isSelected();
            }
        });
        Gallery.row(feed, Gallery.rowOf(feed, "collection.create", collectionId)).findViewById(R.id.share_button).performClick();
        // The share button starts a chooser, and the actual share intent is nested in its
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf((Activity) feed.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text joins the collection name, the author's username and the collection's
        // web address with its id.
        assertEquals("Shapes by " + alice.username + " https://kam.example/collections/" + collectionId, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFavoriteNotificationRowOpensItsCollection() throws Exception {
        long collectionId = collectionOfAlice();
        // Bob favoriting alice's collection creates the collection.favorite activity that the feed
        // shows as a row.
        TestServer.call("POST", "/api/collections/" + collectionId + "/favorite.json?auth_token=" + bob.auth_token, null);
        ListView list = Gallery.feedShowing(collageId);
        int position = Gallery.rowOf(list, "collection.favorite", collectionId);
        // performItemClick goes through the list's item click listener, not a button inside the
        // row; the row id passed is 0.
        list.performItemClick(Gallery.row(list, position), position, 0);

        FragmentActivity activity = (FragmentActivity) list.getContext();
        // Runs the pending fragment commit so findFragmentById returns the CollectionFragment the
        // click opened.
        activity.getSupportFragmentManager().executePendingTransactions();
        CollectionFragment shown = (CollectionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(collectionId, shown.collection.id);
    }

    @Test
    public void theEndOfTheFeedLoadsTheNextPage() throws Exception {
        long newest = 0;
        // Twenty newer collages push the inherited collage off the first page, which the -1 check
        // below confirms.
        for (int i = 0; i < 20; i++) {
            newest = Gallery.postCollage(alice);
        }
        ListView list = Gallery.feedShowing(newest);
        assertEquals(-1, Gallery.rowOf(list, collageId));

        // Asking for the last row lays it out, and the older collage is then expected to arrive
        // with the next page.
        Gallery.row(list, list.getAdapter().getCount() - 1);
        Gallery.waitForCollageRow(list, collageId);
    }

    @Test
    public void refreshOnAProfileOpenedFromTheFeedReloadsThatProfileAlone() throws Exception {
        ListView list = feedShowing(collageId);
        FragmentActivity activity = (FragmentActivity) list.getContext();
        // Tapping the avatar replaces the content frame with alice's profile.
        row(list, rowOf(list, collageId)).findViewById(R.id.avatar_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment profile = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView photos = (ListView) profile.getView().findViewById(R.id.photos_list);
        waitForCollageRow(photos, collageId);
        idle();
        // Counts refresh items in the options menu once the profile shows; exactly one must be
        // present.
        Menu menu = shadowOf(activity).getOptionsMenu();
        int refreshItems = 0;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getItemId() == R.id.refresh_item) refreshItems++;
        assertEquals(1, refreshItems);

        long newer = postCollage(alice);
        // Refresh is ignored while the profile's collages load their next page, which the shown rows ask for.
        final Object collages = ((HeaderViewListAdapter) photos.getAdapter()).getWrappedAdapter();
        waitFor("the next page", new Callable<Boolean>() {
            public Boolean call() {
                return ReflectionHelpers.getField(collages, "request") == null;
            }
        });
        // Refresh is pressed only after that wait, and the collage posted meanwhile must then
        // appear in the profile's list.
        shadowOf(activity).clickMenuItem(R.id.refresh_item);
        waitForCollageRow(photos, newer);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLoadedPhotoCoversItsSpinner() throws Exception {
        final long sea = Gallery.postCollage(alice, "http://media.kam.example/seed/t_sea.png");
        final ListView list = Gallery.feedShowing(sea);
        waitFor("the photo faded in", new Callable<Boolean>() {
            public Boolean call() {
                View photo = Gallery.row(list, Gallery.rowOf(list, sea)).findViewById(R.id.photo_image);
                // The wait needs both a drawable and no running animation, so the fade-in has
                // finished before the card is drawn.
                return ((ImageView) photo).getDrawable() != null && photo.getAnimation() == null;
            }
        });
        View card = Gallery.row(list, Gallery.rowOf(list, sea));
        Bitmap shown = drawn(card);
        // Hiding the spinner must not change a single pixel of the drawn card, so the loaded photo
        // fully covers it.
        card.findViewById(R.id.photo_progress).setVisibility(View.INVISIBLE);
        assertTrue(shown.sameAs(drawn(card)));
    }

    /** Saves a collage that waits for its upload, as the editor does. */
    LocalCollage saveCollage(int i) throws Exception {
        LocalCollage saved = new LocalCollage();
        // An 8 by 8 JPEG written to the cache directory serves as the collage file; only the file
        // path is set before the record is saved.
        saved.file_path = new File(context.getCacheDir(), "saved" + i + ".jpg").getPath();
        FileOutputStream out = new FileOutputStream(saved.file_path);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        saved.save();
        return saved;
    }

    @Test
    public void savedCollagesPostFromTheirRowsWhileTheFeedShows() throws Exception {
        for (int i = 0; i < 3; i++) saveCollage(i);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.activity_list);

        // The service saves the server's id before its broadcast: laying the rows out leaves them as they were.
        LocalCollage first = ((UdonActivity) list.getAdapter().getItem(1)).local_collage;
        first.remote_id = collageId;
        first.save();
        List<Integer> rows = types(list);
        row(list, 1);
        assertEquals(rows, types(list));
        // The broadcast carries the default category and STATUS_POSTED; after idle the feed has
        // exactly one row fewer.
        activity.sendBroadcast(new Intent(UploadCollageService.UPLOAD_COLLAGE_UPDATE).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("status", UploadCollageService.STATUS_POSTED));
        idle();
        assertEquals(rows.size() - 1, types(list).size());

        // The two others are posted one after the other from their rows, the feed laid out meanwhile.
        for (int i = 0; i < 2; i++) {
            final LocalCollage local = ((UdonActivity) list.getAdapter().getItem(1)).local_collage;
            list.performItemClick(row(list, 1), 1, 0);
            // The item click only records the service start in Robolectric, so the service is
            // built from that intent and its command run with start id 1.
            Robolectric.buildService(UploadCollageService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
            waitFor("the collage posted", new Callable<Boolean>() {
                public Boolean call() {
                    row(list, 1);
                    // The record is read from the database on each poll, since the service updates
                    // the stored row rather than the object held here.
                    LocalCollage stored = new Select().from(LocalCollage.class).where("Id = " + local.getId()).executeSingle();
                    return stored.remote_id > 0 && rowOf(list, stored.remote_id) >= 0;
                }
            });
        }
        assertFalse(types(list).contains(4));
        int posted = 0;
        // Iterating while holding the store's monitor keeps server code that synchronizes on it
        // from changing the collection mid-loop.
        synchronized (StubServer.store) {
            for (Store.CollageRec collage : StubServer.store.collages.values()) if (collage.userId == bob.getId()) posted++;
        }
        // Exactly two posts exist for bob: the first local collage was marked posted by hand, not
        // uploaded.
        assertEquals(2, posted);
    }

    @Test
    public void aPostTheServerRejectsIsReportedAsFailed() throws Exception {
        // The photo was uploaded on an earlier run; the server now refuses the session's token.
        LocalCollage saved = saveCollage(0);
        saved.remote_url = "http://media.kam.example/seed/t_sea.png";
        saved.save();
        User expired = new User();
        expired.setId(bob.getId());
        expired.auth_token = "expired";
        LoginActivity.saveSession(context, expired);
        // The service is started directly with the local id extra rather than from a row click.
        Robolectric.buildService(UploadCollageService.class, new Intent(context, UploadCollageService.class).putExtra("local_id", saved.getId()))
                .create().startCommand(0, 1);
        // The list collects every broadcast sent; it is read under its own lock while the service
        // can still append to it.
        final List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        waitFor("the outcome", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (broadcasts) {
                    // The wait ends when the last broadcast's status is at least STATUS_POSTED,
                    // which covers both success and the error outcome; a missing status reads as
                    // 0.
                    return !broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1).getIntExtra("status", 0) >= UploadCollageService.STATUS_POSTED;
                }
            }
        });
        assertEquals(UploadCollageService.STATUS_ERROR_POSTING, broadcasts.get(broadcasts.size() - 1).getIntExtra("status", 0));
        LocalCollage stored = new Select().from(LocalCollage.class).where("Id = " + saved.getId()).executeSingle();
        // The refused post leaves the record without a stored server response.
        assertEquals(null, stored.jsonString);
    }

    @Test
    public void anAdThatFailsToLoadTakesOnlyItsOwnRowOutBelowSavedCollages() throws Exception {
        // Two saved collages plus seven collages by alice, whom bob follows, give the feed enough
        // activities to reach an ad placeholder.
        for (int i = 0; i < 2; i++) saveCollage(i);
        TestServer.call("POST", "/api/users/" + alice.getId() + "/follow.json?auth_token=" + bob.auth_token, null);
        List<Long> posted = new ArrayList<Long>();
        posted.add(collageId);
        for (int i = 0; i < 6; i++) posted.add(postCollage(alice));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.activity_list);
        // Waiting for the newest collage means the first page has loaded.
        waitForCollageRow(list, posted.get(6));

        // The ad network has no ad for the placeholder after the fifth activity.
        waitFor("no ad row", new Callable<Boolean>() {
            public Boolean call() {
                row(list, 1);
                return !types(list).contains(5);
            }
        });
        // Every posted collage must keep its row: only the placeholder that got no ad is removed.
        for (long id : posted) assertTrue(rowOf(list, id) >= 0);
    }

    /** The view type of each row under the header. */
    static List<Integer> types(ListView list) {
        List<Integer> types = new ArrayList<Integer>();
        // Starts at 1 to skip the header, so index 0 of the result is the first row under it.
        for (int i = 1; i < list.getAdapter().getCount(); i++) types.add(list.getAdapter().getItemViewType(i));
        return types;
    }

    static Bitmap drawn(View view) {
        // The bitmap is sized from the view's current layout, so the view must already be laid
        // out; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
