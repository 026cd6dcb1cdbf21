/*
 * Checks the comments screen opened from a collage card: posting, deleting, and retrying comments
 * that failed to post, measured against StubServer's store. openComments clicks the card's comment
 * button and builds CommentsActivity from the intent the card started. It then stores the
 * activity's list in the comments field and waits until the fragment stops refreshing. rowOf,
 * waitForRow and onServer find a comment by its body, either in the list adapter or in the store.
 * Failed posts come from saving a session whose token the server refuses, and retryAs switches the
 * session and redraws the rows before tapping a row's retry button.
 */
package io.kam.studio.gallery;

import static io.kam.studio.TestServer.waitFor;
import static io.kam.studio.TestServer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.kam.app.R;
import io.kam.studio.TestServer;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.models.Comment;
import io.kam.studio.models.User;
import io.kam.stubserver.Store;
import io.kam.stubserver.StubServer;

/** The comments of a collage, opened from its card in the feed. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends Gallery {

    /**
     * Set by openComments and read by rowOf, waitForRow, failToSend and retryAs, so openComments
     * must run first in each test.
     */
    ListView comments;

    /** Taps the card's comment button and starts the comments screen it asks for. */
    CommentsActivity openComments() throws Exception {
        ListView list = Gallery.feedShowing(collageId);
        Gallery.row(list, Gallery.rowOf(list, collageId)).findViewById(R.id.comment_button).performClick();
        // Robolectric records the started intent without launching it, so the activity is built
        // from that intent by hand on the next lines.
        Intent intent = shadowOf((Activity) list.getContext()).getNextStartedActivityForResult().intent;
        assertEquals(CommentsActivity.class.getName(), intent.getComponent().getClassName());
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        comments = (ListView) activity.findViewById(R.id.comments_list);
        // The screen's own load replaces the list: it is awaited before anything is posted.
        final CommentsFragment fragment = (CommentsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitFor("the comments", new Callable<Boolean>() {
            public Boolean call() {
                return !fragment.isRefreshing();
            }
        });
        return activity;
    }

    /**
     * Returns the adapter position of the first Comment whose body matches exactly, counting
     * header views, or -1; items that are not Comment are skipped.
     */
    int rowOf(String body) {
        ListAdapter adapter = comments.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Comment && body.equals(((Comment) adapter.getItem(i)).body)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Polls until the row exists, then looks its position up again, because the list can change
     * while polling.
     */
    View waitForRow(final String body) throws InterruptedException {
        waitFor("the comment " + body, new Callable<Boolean>() {
            public Boolean call() {
                return rowOf(body) >= 0;
            }
        });
        return Gallery.row(comments, rowOf(body));
    }

    /**
     * Scans every stored comment for one on this collage with the exact body; null means none,
     * which tests use to confirm a deletion or a refused post.
     */
    Store.CommentRec onServer(String body) {
        for (Store.CommentRec c : StubServer.store.comments.values()) {
            if (c.commentableId == collageId && body.equals(c.body)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Sets the field and clicks send without waiting, so callers poll for the outcome.
     */
    void send(CommentsActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.comment_edit)).setText(text);
        activity.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void postAComment() throws Exception {
        CommentsActivity activity = openComments();

        // A blank message is not posted: after idle the adapter holds only header views, so
        // subtracting the header count leaves zero.
        send(activity, "   ");
        idle();
        assertEquals(0, comments.getAdapter().getCount() - comments.getHeaderViewsCount());

        // The trailing space is trimmed before posting, since both the store copy and the row are
        // found under "Nice one"; the field is cleared at once, before the request completes.
        send(activity, "Nice one ");
        assertEquals("", ((EditText) activity.findViewById(R.id.comment_edit)).getText().toString());
        waitFor("the comment on the server", new Callable<Boolean>() {
            public Boolean call() {
                return onServer("Nice one") != null;
            }
        });
        assertEquals(bob.getId(), onServer("Nice one").userId);
        View row = waitForRow("Nice one");
        // The row shows the author's username, a colon and then the body.
        assertEquals(bob.username + ": Nice one", ((TextView) row.findViewById(R.id.comment_text)).getText().toString());
        // The delete button can become visible after the row first appears, so it is polled for on
        // its own.
        waitFor("the posted comment settled", new Callable<Boolean>() {
            public Boolean call() {
                return Gallery.row(comments, rowOf("Nice one")).findViewById(R.id.delete_button).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void deleteOwnCommentOnly() throws Exception {
        // Alice and bob each post one comment directly through the API, so the list opens with one
        // comment by each author.
        TestServer.call("POST", "/api/comments.json?auth_token=" + alice.auth_token + "&commentable_type=Collage&commentable_id=" + collageId + "&body=Mine", null);
        TestServer.call("POST", "/api/comments.json?auth_token=" + bob.auth_token + "&commentable_type=Collage&commentable_id=" + collageId + "&body=Oops", null);
        openComments();
        // Seen as bob, alice's comment has no visible delete button.
        assertTrue(waitForRow("Mine").findViewById(R.id.delete_button).getVisibility() != View.VISIBLE);

        waitForRow("Oops").findViewById(R.id.delete_button).performClick();
        waitFor("the comment gone", new Callable<Boolean>() {
            public Boolean call() {
                return rowOf("Oops") < 0;
            }
        });
        assertEquals(null, onServer("Oops"));
        // Deleting bob's comment leaves alice's comment in the store.
        assertTrue(onServer("Mine") != null);
    }

    /** Sends the text with a token the server refuses and waits for its row's retry button. */
    void failToSend(CommentsActivity activity, String text) {
        // The copy keeps bob's id and username, so the failed row is drawn as bob's; only the
        // token differs.
        User expired = new User();
        expired.setId(bob.getId());
        expired.username = bob.username;
        expired.auth_token = "expired";
        LoginActivity.saveSession(context, expired);

        send(activity, text);
        waitFor("the error button", new Callable<Boolean>() {
            public Boolean call() {
                // rowOf is checked first, so Gallery.row is never given -1 while the row has not
                // been added yet.
                return rowOf(text) >= 0
                        && Gallery.row(comments, rowOf(text)).findViewById(R.id.error_button).getVisibility() == View.VISIBLE;
            }
        });
        // The refused post leaves nothing in the store.
        assertEquals(null, onServer(text));
    }

    @Test
    public void aFailedPostOffersTheRetry() throws Exception {
        CommentsActivity activity = openComments();
        failToSend(activity, "Second try");

        // Signing back in as bob with his real token lets the retry succeed.
        retryAs(bob, "Second try");
        waitFor("the retried comment on the server", new Callable<Boolean>() {
            public Boolean call() {
                return onServer("Second try") != null;
            }
        });
    }

    @Test
    public void theRetryOfARowDrawnSignedOutDoesNothing() throws Exception {
        CommentsActivity activity = openComments();
        failToSend(activity, "Later");
        // With no session, the retry tap changes nothing: after idle the row still shows its error
        // button.
        retryAs(null, "Later");
        idle();
        assertEquals(View.VISIBLE, Gallery.row(comments, rowOf("Later")).findViewById(R.id.error_button).getVisibility());
    }

    /** Signs in as user (null signs out), redraws the rows and taps the retry of the row with text. */
    private void retryAs(User user, String text) {
        LoginActivity.saveSession(context, user);
        // The row takes the session again when it is drawn.
        ((BaseAdapter) ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        Gallery.row(comments, rowOf(text)).findViewById(R.id.error_button).performClick();
    }
}
