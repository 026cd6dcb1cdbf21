/*
 * Drives MainActivity under Robolectric against the StubServer, which every test starts first. The
 * tests cover tab switching in the pager, handing a picked sticker to EditorActivity, and the
 * profile page reacting to a session saved by TestAccounts, reached either through the login
 * result or a menu refresh. The last test checks Configuration.rewriteUrl by itself, setting and
 * restoring the server property around the call.
 */
package io.kam.studio;

import static io.kam.studio.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import io.kam.app.R;
import io.kam.studio.editor.EditorActivity;
import io.kam.studio.gallery.ActivityFeedFragment;
import io.kam.studio.models.Sticker;
import io.kam.studio.models.User;
import io.kam.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startServer() {
        StubServer.start();
    }

    @Test
    public void startsOnTheFeedAndTheTabsSwitchPages() {
        // setup() carries the activity through create, start and resume, so its views and first
        // page already exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.pagerAdapter.getItem(0) instanceof ActivityFeedFragment);
        assertTrue(activity.pagerAdapter.getItem(0).getView().isShown());
        assertTrue(activity.findViewById(R.id.gallery_button).isSelected());

        activity.findViewById(R.id.trending_button).performClick();
        // The trending tab maps to page 2 of the pager, not to the next page after the feed.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.trending_button).isSelected());
    }

    @Test
    public void aStickerPickedOnTheStickersPageOpensTheEditorWithIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.stickers_button).performClick();
        Sticker sticker = new Sticker();
        // Id and image come from the first store search hit for "star", so that search must return
        // at least one result.
        sticker.id = StubServer.store.search("star").get(0).id;
        sticker.image_url = StubServer.store.search("star").get(0).imageUrl;

        ((KamioFragment) activity.pagerAdapter.getItem(1)).onStickerSelectedListener().onStickerSelected(sticker, true);
        final ShadowActivity shadow = shadowOf(activity);
        // The editor may not start at once after the sticker is handled, so the test polls the
        // shadow's queue of started intents.
        waitFor("the editor", new Callable<Boolean>() {
            public Boolean call() {
                return shadow.peekNextStartedActivity() != null;
            }
        });
        // getNextStartedActivity takes the intent off the queue that peekNextStartedActivity only
        // looked at.
        Intent started = shadow.getNextStartedActivity();

        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
        // The sticker reaches the editor through a static field rather than the intent, so the
        // very same instance is expected there.
        assertSame(sticker, EditorActivity.temporaryMetadata);
        assertNotNull(EditorActivity.temporaryBitmap.getBitmap(activity));
    }

    @Test
    public void theProfilePageShowsTheUserWhoSignsInFromIt() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        activity.findViewById(R.id.profile_button).performClick();
        // Page 4 is the profile; while nobody is signed in it shows the sign-in prompt.
        View profile = activity.pagerAdapter.getItem(4).getView();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.require_login_view).getVisibility());

        profile.findViewById(R.id.signin_button).performClick();
        // The sign-in button starts the login screen for a result; its intent is kept so the test
        // can answer it later.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Paused and stopped as it would be behind the login screen, so the session saved next
        // must be picked up on restart and resume.
        screen.pause().stop();
        // nanoTime modulo 100000 gives a username unlikely to clash with accounts made by earlier
        // tests on the same store.
        User user = TestAccounts.signUp(activity, "newcomer" + System.nanoTime() % 100000);
        // Answering RESULT_OK plays the login screen finishing successfully.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent());
        screen.restart().resume();

        // The activity title carries the signed-in user's name.
        assertEquals(user.username, activity.getTitle().toString());
        assertEquals(View.GONE, profile.findViewById(R.id.require_login_view).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.photos_list).getVisibility());
    }

    @Test
    public void refreshOnTheProfilePageShowsAUserWhoSignedInElsewhere() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.profile_button).performClick();
        View profile = activity.pagerAdapter.getItem(4).getView();
        // The session is saved while the profile page is already showing and with no login result,
        // so only the refresh can reveal it.
        TestAccounts.signUp(activity, "elsewhere" + System.nanoTime() % 100000);

        shadowOf(activity).clickMenuItem(R.id.refresh_item);

        assertEquals(View.GONE, profile.findViewById(R.id.require_login_view).getVisibility());
        // An adapter set on the photos list shows the profile loaded its content.
        assertNotNull(((ListView) profile.findViewById(R.id.photos_list)).getAdapter());
    }

    @Test
    public void serverSettingKeepsPathAndQuery() {
        // The previous value is kept so the finally block can put it back for later tests.
        String server = System.getProperty(Configuration.SERVER_PROPERTY);
        System.setProperty(Configuration.SERVER_PROPERTY, "http://127.0.0.1:9");
        try {
            // The property's scheme, host and port replace those of the given URL, while the path
            // /api/collages/7.json and its query pass through unchanged.
            assertEquals("http://127.0.0.1:9/api/collages/7.json?apikey=K&stickers=0",
                    Configuration.rewriteUrl("https://api.collage-app.example/api/collages/7.json?apikey=K&stickers=0"));
        } finally {
            System.setProperty(Configuration.SERVER_PROPERTY, server);
        }
    }
}
