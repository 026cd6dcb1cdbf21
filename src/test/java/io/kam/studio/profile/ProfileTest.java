/*
 * Robolectric tests for the profile screens, run against a stub server that each test starts
 * first. Sign-ups go through a fresh activity each time, and the account signed up last is the one
 * whose follow lists the store checks, so it acts as the viewer. open() puts a ProfileFragment
 * into a fresh activity. Tests then poll with waitFor for the server's reply to reach the views or
 * the stub store. Follow, unfollow and a refused follow are covered on profiles and in follower
 * lists, as are an avatar picked, cropped and uploaded, and a contacts screen built from a stub
 * Contacts provider.
 */
package io.kam.studio.profile;

import static io.kam.studio.TestServer.idle;
import static io.kam.studio.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import eu.janmuller.android.simplecropimage.CropImage;
import io.kam.app.R;
import io.kam.studio.TestAccounts;
import io.kam.studio.TestServer;
import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.models.User;
import io.kam.stubserver.Store;
import io.kam.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    String server;
    /**
     * The last six digits of nanoTime are added to every username so that names do not clash
     * across runs.
     */
    String suffix = "" + (System.nanoTime() % 1000000);

    @Before
    public void startServer() {
        server = StubServer.start();
    }

    @Test
    public void followAndUnfollowFromTheProfileShowOnBothProfiles() {
        User bob = TestAccounts.signUp(context(), "bob" + suffix);
        User alice = TestAccounts.signUp(context(), "alice" + suffix);

        final ProfileFragment bobsProfile = open(bob, false);
        final Button follow = (Button) bobsProfile.getView().findViewById(R.id.follow_button);
        // The button reading Follow shows that bob's profile has loaded.
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                return follow.getText().toString().equals("Follow");
            }
        });
        follow.performClick();
        // followRequest going back to null marks the end of the request the click started.
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                return bobsProfile.followRequest == null;
            }
        });
        assertTrue(StubServer.store.users.get(alice.getId()).following.contains(bob.getId()));
        assertEquals("Unfollow", follow.getText().toString());

        ProfileFragment bobAgain = open(bob, false);
        // A second, new fragment reads the counts again, so the follow must come from the server,
        // not from the first fragment's state.
        waitForText(bobAgain, R.id.followers_button, "1\nFOLLOWERS");
        waitForText(bobAgain, R.id.follow_button, "Unfollow");

        // Alice's own profile counts bob among those she follows and lists him.
        ProfileFragment own = open(null, true);
        // The count and the label are on two lines in one button, split by a newline.
        waitForText(own, R.id.following_button, "1\nFOLLOWING");
        own.getView().findViewById(R.id.following_button).performClick();
        final ListView following = list(own);
        waitFor("the following list", new Callable<Boolean>() {
            public Boolean call() {
                return following.getAdapter().getCount() > 1;
            }
        });
        // The followed user is at position 1; oneFollowerOf likewise waits for two items when
        // there is one follower, so position 0 is not a user row.
        assertEquals(bob.username, rowText(following, 1, R.id.username_text));

        ((Button) bobAgain.getView().findViewById(R.id.follow_button)).performClick();
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                return !StubServer.store.users.get(alice.getId()).following.contains(bob.getId());
            }
        });
        assertEquals("Follow", ((Button) bobAgain.getView().findViewById(R.id.follow_button)).getText().toString());
    }

    @Test
    public void followFromTheFollowersList() throws Exception {
        User bob = TestAccounts.signUp(context(), "bob" + suffix);
        User carol = TestAccounts.signUp(context(), "carol" + suffix);
        // Carol follows bob on the server directly, so bob's followers list holds carol.
        TestServer.call("POST", "/api/users/" + bob.getId() + "/follow.json?auth_token=" + carol.auth_token, null);
        final User alice = TestAccounts.signUp(context(), "alice" + suffix);

        ListView list = oneFollowerOf(bob);
        assertEquals(carol.username, rowText(list, 1, R.id.username_text));
        assertEquals("Follow", rowText(list, 1, R.id.follow_button));

        // getView builds a new row view from the adapter's data, and its button is clicked; the
        // next line then builds another view to read the new state.
        list.getAdapter().getView(1, null, list).findViewById(R.id.follow_button).performClick();
        // The label changes before the server replies; the store is then polled for the follow to
        // arrive.
        assertEquals("Unfollow", rowText(list, 1, R.id.follow_button));
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                return StubServer.store.users.get(alice.getId()).following.contains(carol.getId());
            }
        });
    }

    @Test
    public void aRefusedFollowSaysTheFollowFailed() throws Exception {
        User bob = TestAccounts.signUp(context(), "bob" + suffix);
        User alice = TestAccounts.signUp(context(), "alice" + suffix);
        // Alice follows bob, so she is his one follower and the row at position 1 is her own.
        TestServer.call("POST", "/api/users/" + bob.getId() + "/follow.json?auth_token=" + alice.auth_token, null);

        // Alice, bob's one follower, taps Follow on herself, which the server refuses.
        ListView list = oneFollowerOf(bob);
        list.getAdapter().getView(1, null, list).findViewById(R.id.follow_button).performClick();
        waitFor("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // The refusal is reported by a toast with the error_following text, and the row's label
        // stays Follow.
        assertEquals(list.getContext().getString(R.string.error_following), ShadowToast.getTextOfLatestToast());
        assertEquals("Follow", rowText(list, 1, R.id.follow_button));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newAvatarIsCroppedUploadedAndShown() throws Exception {
        final User alice = TestAccounts.signUp(context(), "alice" + suffix);
        // The avatar URL before the upload; the test waits for the session's URL to differ from
        // it.
        final String before = StubServer.store.users.get(alice.getId()).avatarUrl;
        // A plain blue 300 by 200 px photo is written to the cache dir as the file the picker will
        // return.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File file = new File(context().getCacheDir(), "me.png");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        ProfileFragment own = open(null, true);
        ListView list = list(own);
        // Clicking item 0 of the own profile's list starts the pick for result, which the test
        // expects to be an ACTION_GET_CONTENT intent.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity host = shadowOf(own.getActivity());
        Intent pick = host.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the pick with the file's URI, which makes the fragment start the crop.
        host.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        Intent crop = host.getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        // Runs CropImage with the intent the fragment sent and passes its result code and intent
        // back to the fragment as the crop's result.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        host.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                String now = LoginActivity.session(context()).avatar_url;
                return now != null && !now.equals(before);
            }
        });
        String url = StubServer.store.users.get(alice.getId()).avatarUrl;
        // The upload is looked up in the stub store by the path of the new avatar URL, then
        // decoded; the 300 by 200 photo is expected to come out as 120 by 120.
        Store.FileRec uploaded = StubServer.store.files.get(Uri.parse(url).getPath());
        Bitmap avatar = BitmapFactory.decodeByteArray(uploaded.data, 0, uploaded.data.length);
        assertEquals(120, avatar.getWidth());
        assertEquals(120, avatar.getHeight());
        assertEquals(url, LoginActivity.session(context()).avatar_url);
        final android.widget.ImageView shown = (android.widget.ImageView) own.getView().findViewById(R.id.avatar_image);
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                return shown.getDrawable() != null;
            }
        });
    }

    /**
     * A stub contacts provider. The contacts URI answers two people with ids 1 and 2. The email
     * URI maps id 1 to the static email and id 2 to an address with no account. Any other URI gets
     * null, and every write is a no-op.
     */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
                cursor.addRow(new Object[] { 1L, "Bob Contact" });
                cursor.addRow(new Object[] { 2L, "Zed Contact" });
                return cursor;
            }
            if (!uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA });
            cursor.addRow(new Object[] { 1L, email });
            cursor.addRow(new Object[] { 2L, "zed@nowhere.example" });
            return cursor;
        }

        /**
         * Set by the test before the provider is registered; query reads it on each call.
         */
        static String email;

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsWithAnAccountAreToFollowAndTheOthersToInvite() {
        User bob = TestAccounts.signUp(context(), "bob" + suffix);
        TestAccounts.signUp(context(), "alice" + suffix);
        // Gives contact 1 bob's address, so the server can match it to bob's account.
        Contacts.email = bob.username + "@example.com";
        // Registers the stub under ContactsContract.AUTHORITY, so contact queries in the app reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        ProfileFragment own = open(null, true);
        // The click starts FindFriendsActivity; the test builds that activity itself from the
        // started intent.
        own.getView().findViewById(R.id.find_friends_contacts_text).performClick();
        Intent intent = shadowOf(own.getActivity()).getNextStartedActivity();
        FindFriendsActivity activity = Robolectric.buildActivity(FindFriendsActivity.class, intent).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.contacts_using_kamio_list);
        final UserInviteListAdapter adapter = (UserInviteListAdapter) list.getAdapter();
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                // Waits for one matched user and two rows in all: bob to follow and Zed, who has
                // no account, to invite.
                return adapter.userList.size() == 1 && adapter.getCount() == 2;
            }
        });
        // Each of the two rows has its own header: position 0 is under the using-kamio header,
        // position 1 under the invite header.
        assertEquals(activity.getString(R.string.phone_contacts_using_kamio), headerText(adapter, 0));
        assertEquals(bob.username, rowText(adapter, 0, R.id.username_text));
        assertEquals("Follow", rowText(adapter, 0, R.id.follow_button));
        assertEquals(activity.getString(R.string.invite_other_contacts), headerText(adapter, 1));
        assertEquals("Zed Contact", rowText(adapter, 1, R.id.username_text));
        assertEquals("Invite", rowText(adapter, 1, R.id.follow_button));
    }

    static Activity context() {
        // Builds a new FragmentActivity on each call, so each sign-up gets its own activity.
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * With user null and local true the fragment shows the signed-in account's own profile. It is
     * added to android.R.id.content, and idle() runs the pending work so that getView() is set.
     */
    ProfileFragment open(User user, boolean local) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProfileFragment fragment = new ProfileFragment();
        fragment.user = user;
        fragment.showsLocalProfile = local;
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        idle();
        return fragment;
    }

    /** The user's profile showing its followers' list, once its one follower shows. */
    ListView oneFollowerOf(User user) {
        ProfileFragment profile = open(user, false);
        waitForText(profile, R.id.followers_button, "1\nFOLLOWERS");
        profile.getView().findViewById(R.id.followers_button).performClick();
        final ListView list = list(profile);
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        return list;
    }

    static ListView list(ProfileFragment fragment) {
        // The followers, following and own-profile lists are all read from the view with id
        // photos_list.
        return (ListView) fragment.getView().findViewById(R.id.photos_list);
    }

    static String headerText(UserInviteListAdapter adapter, int position) {
        return ((TextView) adapter.getHeaderView(position, null, null).findViewById(R.id.header_text)).getText().toString();
    }

    static String rowText(ListView list, int position, int id) {
        return rowText(list.getAdapter(), position, id);
    }

    static String rowText(ListAdapter adapter, int position, int id) {
        // Builds a new row view from the adapter with no convertView or parent, so the text
        // reflects the adapter's current data rather than a view on screen.
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }

    /**
     * Polls until the view with the id shows exactly the text, the newline included.
     */
    static void waitForText(final ProfileFragment fragment, final int id, final String text) {
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) fragment.getView().findViewById(id)).getText().toString().equals(text);
            }
        });
    }

}
