/*
 * Drives the feed card of the inherited collage through Robolectric and checks each action both in
 * the card's views and in StubServer's store. Each test opens a feed with Gallery.feedShowing,
 * finds the card's row by collage id and clicks a button. Because the app's requests finish off
 * the test thread, the test then polls with waitFor until the store shows the change. Tests run as
 * bob unless they first save alice's session, and that choice decides whether the delete button is
 * offered. collage() reads the store afresh on each call, so every polled condition sees the
 * latest record.
 */
package io.kam.studio.gallery;

import static io.kam.studio.TestServer.waitFor;
import static io.kam.studio.TestServer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.kam.app.R;
import io.kam.studio.TestServer;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.editor.EditorActivity;
import io.kam.studio.models.User;
import io.kam.studio.profile.UserListFragment;
import io.kam.stubserver.Store;
import io.kam.stubserver.StubServer;

/** A collage card's actions in the feed, by another user (bob) and by its author (alice). */
@RunWith(RobolectricTestRunner.class)
public class CollageCardTest extends Gallery {

    /**
     * Looks the record up by id on every call instead of keeping it, so a poll sees later changes;
     * theAuthorDeletesHerCollage polls this for null once the collage is deleted.
     */
    Store.CollageRec collage() {
        return StubServer.store.collages.get(collageId);
    }

    @Test
    public void likeAndUnlike() throws Exception {
        final ListView list = Gallery.feedShowing(collageId);
        // The row is found by collage id rather than a fixed position, since the feed can hold
        // other activities around it.
        View card = Gallery.row(list, Gallery.rowOf(list, collageId));
        assertFalse(card.findViewById(R.id.like_button).isSelected());

        // The click returns before the server has the like, so the next step polls the store's
        // likes for bob's id instead of asserting at once.
        card.findViewById(R.id.like_button).performClick();
        waitFor("the like on the server", new Callable<Boolean>() {
            public Boolean call() {
                return collage().likes.contains(bob.getId());
            }
        });
        // The card view is fetched again rather than reusing the earlier reference, so the
        // assertions read the row as the list draws it now.
        card = Gallery.row(list, Gallery.rowOf(list, collageId));
        assertTrue(card.findViewById(R.id.like_button).isSelected());
        // With bob as the only liker, the likes text reads "by You"; after the unlike it becomes
        // empty.
        assertEquals("by You", ((TextView) card.findViewById(R.id.likes_text)).getText().toString());

        card.findViewById(R.id.like_button).performClick();
        waitFor("the unlike on the server", new Callable<Boolean>() {
            public Boolean call() {
                // An empty likes set serves as the unlike check because bob's like was the only
                // one on this collage.
                return collage().likes.isEmpty();
            }
        });
        card = Gallery.row(list, Gallery.rowOf(list, collageId));
        assertFalse(card.findViewById(R.id.like_button).isSelected());
        assertEquals("", ((TextView) card.findViewById(R.id.likes_text)).getText().toString());
    }

    @Test
    public void reportAfterConfirming() throws Exception {
        ListView list = Gallery.feedShowing(collageId);
        Gallery.row(list, Gallery.rowOf(list, collageId)).findViewById(R.id.flag_button).performClick();

        // The flag button only opens this confirmation; nothing is reported until its positive
        // button is clicked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.confirm_flag_description), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test relies on the toast coming after the server has recorded the report, so the
        // store assertion that follows it does not poll.
        waitFor("the report toast", new Callable<Boolean>() {
            public Boolean call() {
                return context.getString(R.string.confirm_flag_confirmation).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(collage().reports.contains(bob.getId()));
    }

    @Test
    public void likersListShowsWhoLiked() throws Exception {
        // The like is made directly through the API before the feed loads, so the card is drawn
        // already liked by bob.
        TestServer.call("POST", "/api/collages/" + collageId + "/like.json?auth_token=" + bob.auth_token, null);
        ListView list = Gallery.feedShowing(collageId);
        View card = Gallery.row(list, Gallery.rowOf(list, collageId));
        assertEquals("by You", ((TextView) card.findViewById(R.id.likes_text)).getText().toString());

        // Tapping the likes text replaces the content frame with a UserListFragment, and
        // executePendingTransactions runs that commit so findFragmentById can return it.
        card.findViewById(R.id.likes_text).performClick();
        FragmentActivity activity = (FragmentActivity) list.getContext();
        activity.getSupportFragmentManager().executePendingTransactions();
        UserListFragment likers = (UserListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(activity.getString(R.string.likes), activity.getTitle().toString());
        final ListView users = (ListView) likers.getView().findViewById(R.id.user_list);
        // The likers load asynchronously; the loop checks every adapter item and skips items that
        // are not User instances.
        waitFor("bob in the likers", new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < users.getAdapter().getCount(); i++) {
                    Object user = users.getAdapter().getItem(i);
                    if (user instanceof User && bob.username.equals(((User) user).username)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void theAuthorDeletesHerCollage() throws Exception {
        // Saving alice's session before the feed opens makes the author the viewer, so her card is
        // drawn with the delete button visible.
        LoginActivity.saveSession(context, alice);
        ListView list = Gallery.feedShowing(collageId);
        View card = Gallery.row(list, Gallery.rowOf(list, collageId));
        assertEquals(View.VISIBLE, card.findViewById(R.id.delete_button).getVisibility());

        card.findViewById(R.id.delete_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.delete_confirmation_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the queued UI work finish, so the row is already gone from the list; the
        // store's deletion is then polled separately because the request can still be running.
        idle();
        assertEquals(-1, Gallery.rowOf(list, collageId));
        waitFor("the collage gone from the server", new Callable<Boolean>() {
            public Boolean call() {
                return collage() == null;
            }
        });
    }

    @Test
    public void othersCannotDeleteIt() throws Exception {
        ListView list = Gallery.feedShowing(collageId);
        // As bob, who is not the author, the delete button is GONE, not merely INVISIBLE.
        assertEquals(View.GONE, Gallery.row(list, Gallery.rowOf(list, collageId)).findViewById(R.id.delete_button).getVisibility());
    }

    @Test
    public void remixStartsTheEditorWithTheParent() throws Exception {
        // A separate collage with a photo URL is posted, so the card has an image that the remix
        // can pass on.
        final long remixed = Gallery.postCollage(alice, "http://media.kam.example/seed/s_red_circle.png");
        final ListView list = Gallery.feedShowing(remixed);
        // Remix is tapped only after the photo's drawable is set, and the editor intent is then
        // expected to carry an EXTRA_STREAM.
        waitFor("the photo", new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) Gallery.row(list, Gallery.rowOf(list, remixed)).findViewById(R.id.photo_image)).getDrawable() != null;
            }
        });

        Gallery.row(list, Gallery.rowOf(list, remixed)).findViewById(R.id.remix_button).performClick();
        Intent editor = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The parent id travels as a string extra, so the long id is turned into a string by
        // concatenation before comparing.
        assertEquals("" + remixed, editor.getStringExtra("parent_collage_id"));
        assertTrue(editor.hasExtra(Intent.EXTRA_STREAM));
    }
}
