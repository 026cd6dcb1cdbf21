package io.kam.studio.gallery;

import static io.kam.studio.TestServer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.kam.app.R;
import io.kam.studio.MainActivity;
import io.kam.studio.TestAccounts;
import io.kam.studio.TestServer;
import io.kam.studio.models.User;

/** The feed page against the server stand-in, with two accounts. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    User alice;
    User bob;
    long collageId;

    @Before
    public void postACollageAndFollow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long n = System.nanoTime();
        alice = TestAccounts.signUp(context, "alice" + n);
        collageId = Gallery.postCollage(alice);
        bob = TestAccounts.signUp(context, "bob" + n);
    }

    @Test
    public void aCollagePostedByOneShowsInTheOthersFeeds() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.activity_list);

        // All: the new collage is the newest activity, shown as a collage card.
        list.findViewById(R.id.all_button).performClick();
        View card = Gallery.waitForCollageRow(list, collageId);
        assertEquals(alice.username, ((TextView) card.findViewById(R.id.username_text)).getText().toString());

        // Following: not there until bob follows alice and refreshes.
        list.findViewById(R.id.following_button).performClick();
        idle();
        assertEquals(-1, Gallery.rowOf(list, collageId));
        TestServer.call("POST", "/api/users/" + alice.getId() + "/follow.json?auth_token=" + bob.auth_token, null);
        shadowOf(activity).clickMenuItem(R.id.refresh_item);
        card = Gallery.waitForCollageRow(list, collageId);
        assertTrue(card.findViewById(R.id.like_button).isShown());
    }
}
