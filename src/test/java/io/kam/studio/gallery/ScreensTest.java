/*
 * Robolectric tests for three gallery screens. Each test signs up a fresh account on the test
 * server, pushes or starts a screen in a MainActivity, and polls with waitFor until the server's
 * answer reaches the views. The collage detail is loaded from nothing but an id: a known id fills
 * the photos list with the poster's row, and an unknown id shows the error layout. A collection's
 * grid is filled with its one sticker. A locally saved LocalCollage shows as a pending row in the
 * feed, and deleting that row is checked both in the list and in the database.
 */
package io.kam.studio.gallery;

import static io.kam.studio.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.Gson;

import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.kam.app.R;
import io.kam.studio.MainActivity;
import io.kam.studio.TestAccounts;
import io.kam.studio.TestServer;
import io.kam.studio.models.Collection;
import io.kam.studio.models.LocalCollage;
import io.kam.studio.models.Sticker;
import io.kam.studio.models.UdonActivity;
import io.kam.studio.models.User;
import io.kam.stubserver.StubServer;

/** Collage detail by id, one collection, and a pending upload in the Following feed. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    Context context = RuntimeEnvironment.getApplication();

    /**
     * Replaces content_frame with the fragment and runs the transaction at once with
     * executePendingTransactions, so getView() is non-null as soon as this returns.
     */
    FragmentActivity push(Fragment fragment) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    @Test
    public void collageDetailLoadsByIdOrShowsTheError() throws Exception {
        User alice = TestAccounts.signUp(context, "alice" + System.nanoTime());
        long collageId = Gallery.postCollage(alice);
        CollageFragment detail = new CollageFragment();
        // Only the id is set, so the fragment has to fetch the collage itself.
        detail.collage_id = collageId;
        push(detail);
        final ListView photos = (ListView) detail.getView().findViewById(R.id.photos_list);
        // Polls until a row keyed collage.create for this id is in the list.
        Gallery.waitForCollageRow(photos, collageId);
        assertEquals(alice.username, ((TextView) Gallery.row(photos, 0).findViewById(R.id.username_text)).getText().toString());
        assertEquals(View.GONE, detail.getView().findViewById(R.id.gallery_progress_bar).getVisibility());

        final CollageFragment missing = new CollageFragment();
        // Adds 100000 to the id just posted, an id this test expects the server not to know, so
        // the fragment should show its error layout.
        missing.collage_id = collageId + 100000;
        push(missing);
        waitFor("the error layout", new Callable<Boolean>() {
            public Boolean call() {
                return missing.getView().findViewById(R.id.gallery_error_layout).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void oneCollectionShowsItsStickers() throws Exception {
        User bob = TestAccounts.signUp(context, "bob" + System.nanoTime());
        // Creates the collection Shapes on the stub server with one sticker, the first one in the
        // store.
        String answer = TestServer.call("POST", "/api/collections.json?auth_token=" + bob.auth_token + "&name=Shapes&sticker_id=" + firstStickerId(), null);
        Collection collection = new Gson().fromJson(answer, Collection.class);
        // Clears the parsed stickers, so the one sticker the grid must show can only come from the
        // fragment's own load.
        collection.stickers = null;
        CollectionFragment fragment = new CollectionFragment();
        fragment.collection = collection;
        push(fragment);

        // The name is typed as Shapes but is expected on screen in upper case.
        assertEquals("SHAPES", ((TextView) fragment.getView().findViewById(R.id.collection_name_text)).getText().toString());
        final GridView grid = (GridView) fragment.getView().findViewById(R.id.stickers_grid);
        waitFor("the collection's sticker", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 1;
            }
        });
        assertEquals(firstStickerId(), ((Sticker) grid.getAdapter().getItem(0)).id);
    }

    long firstStickerId() {
        // Takes the first key of the stub store's sticker map; both calls in the test read the
        // same map, so they agree.
        return StubServer.store.stickers.keySet().iterator().next();
    }

    @Test
    public void aPendingUploadShowsInFollowingAndIsDeleted() throws Exception {
        // Signs up an account only so that there is a session; the returned user is not needed.
        TestAccounts.signUp(context, "carol" + System.nanoTime());
        LocalCollage local = new LocalCollage();
        local.file_path = context.getCacheDir() + "/collage.jpg";
        local.save();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.activity_list);
        // Expects the pending upload at position 1; row() lays the list out at 320 by 4000 px so
        // the row view exists.
        View row = Gallery.row(list, 1);
        assertEquals(context.getString(R.string.touch_to_upload), ((TextView) row.findViewById(R.id.comment_text)).getText().toString());

        row.findViewById(R.id.delete_button).performClick();
        // The loop starts at 1, the position the pending row held, and casts each later item to
        // UdonActivity.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            assertNull(((UdonActivity) list.getAdapter().getItem(i)).local_collage);
        }
        // Reloads the saved row by its database Id; a remote_id of -1 is the value the delete is
        // expected to leave.
        LocalCollage stored = new Select().from(LocalCollage.class).where("Id = " + local.getId()).executeSingle();
        assertEquals(-1, stored.remote_id);
    }
}
