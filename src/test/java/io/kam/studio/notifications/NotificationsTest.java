package io.kam.studio.notifications;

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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import io.kam.app.R;
import io.kam.studio.TestAccounts;
import io.kam.studio.gallery.CollageFragment;
import io.kam.studio.models.User;
import io.kam.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void aLikeShowsAsANotificationThatOpensTheCollage() throws Exception {
        String server = StubServer.start();
        FragmentActivity context = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String suffix = "" + (System.nanoTime() % 1000000);
        User bob = TestAccounts.signUp(context, "bob" + suffix);
        User alice = TestAccounts.signUp(context, "alice" + suffix);
        long collageId = new JSONObject(call(server + "/api/collages.json?auth_token=" + alice.auth_token
                + "&photo_url=" + server + "/seed/avatar.png")).getLong("id");
        call(server + "/api/collages/" + collageId + "/like.json?auth_token=" + bob.auth_token);

        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.notifications_list);
        for (int i = 0; i < 400 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(list.getAdapter().getCount() > 0);

        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof CollageFragment);
        assertEquals(collageId, ((CollageFragment) shown).collage.id);
    }

    static String call(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }
}
