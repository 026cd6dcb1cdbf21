/*
 * An end-to-end check of notifications: bob likes alice's collage on the stub server,
 * NotificationsActivity lists the resulting notification, and a click on its first row must bring
 * up a CollageFragment for that collage.
 */
package io.kam.studio.notifications;

import static io.kam.studio.TestServer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import io.kam.app.R;
import io.kam.studio.TestAccounts;
import io.kam.studio.TestServer;
import io.kam.studio.gallery.CollageFragment;
import io.kam.studio.models.User;
import io.kam.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void aLikeShowsAsANotificationThatOpensTheCollage() throws Exception {
        // start() returns the stub server's base URL, which is then used to build the collage's
        // photo_url.
        String server = StubServer.start();
        FragmentActivity context = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The last six digits of nanoTime keep the usernames distinct from run to run.
        String suffix = "" + (System.nanoTime() % 1000000);
        User bob = TestAccounts.signUp(context, "bob" + suffix);
        User alice = TestAccounts.signUp(context, "alice" + suffix);
        long collageId = new JSONObject(TestServer.call("POST", "/api/collages.json?auth_token=" + alice.auth_token
                + "&photo_url=" + server + "/seed/avatar.png", null)).getLong("id");
        TestServer.call("POST", "/api/collages/" + collageId + "/like.json?auth_token=" + bob.auth_token, null);

        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.notifications_list);
        // Polls at most 400 times, each time sleeping 20 ms and advancing the main looper by 20
        // ms, which is about 8 s in all, until the adapter exists and has a row.
        for (int i = 0; i < 400 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(list.getAdapter().getCount() > 0);

        // Clicks position 0 with no view, so the listener has only the position to go on.
        list.performItemClick(null, 0, 0);
        idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof CollageFragment);
        assertEquals(collageId, ((CollageFragment) shown).collage.id);
    }

}
