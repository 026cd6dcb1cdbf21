/*
 * Exercises LoginActivity's sign-up, sign-in and Facebook flows under Robolectric against the
 * StubServer, judging each outcome by the activity (finishing with RESULT_OK, toast texts) and by
 * the session LoginActivity saves compared with the store's account record. Tests build the
 * activity with start() or through MainActivity, type into fields, and click with click(), which
 * idles the looper once; where the server must answer they call waitForAnswer(). Usernames come
 * from unique() so repeated runs on one store do not collide, and tests needing an existing
 * account create it with TestAccounts and then clear the saved session.
 */
package io.kam.studio.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.kam.app.R;
import io.kam.studio.MainActivity;
import io.kam.studio.TestAccounts;
import io.kam.studio.TestServer;
import io.kam.studio.models.User;
import io.kam.stubserver.StubServer;
import io.kam.stubserver.Store.UserRec;

import com.facebook.Session;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Reassigned by start() and by signInWithFacebook, so the helpers always act on the latest
     * LoginActivity.
     */
    private LoginActivity activity;

    @Before
    public void startServer() {
        StubServer.start();
    }

    private void start() {
        // An empty intent opens the activity directly rather than from MainActivity.
        activity = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        // One idle after the click runs posted UI work, which is enough for the checks made before
        // any request, such as the validation toasts.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the activity finishes or a new toast shows (at most ~10 s). */
    private void waitForAnswer() throws InterruptedException {
        // Compared by count rather than text, so a new toast with the same text as the last one
        // still ends the wait.
        int toasts = ShadowToast.shownToastCount();
        // 500 rounds of 20 ms bound the wait; on timeout it returns quietly and the caller's
        // assertions report the failure.
        for (int i = 0; i < 500 && !activity.isFinishing() && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertSignedInAs(String username) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Both the id and the token of the saved session must match the store's record for that
        // login.
        User user = LoginActivity.session(activity);
        UserRec account = StubServer.store.userByLogin(username);
        assertEquals(account.id, user.getId());
        assertEquals(account.token, user.auth_token);
        assertTrue(LoginActivity.isAuthenticated(activity));
    }

    private static String unique(String name) {
        // The remainder keeps the suffix to at most nine digits while still changing from call to
        // call.
        return name + System.nanoTime() % 1000000000L;
    }

    @Test
    public void signingUpCreatesTheAccountAndSignsIn() throws Exception {
        String username = unique("newbie");
        start();
        assertFalse(LoginActivity.isAuthenticated(activity));

        type(R.id.username_edit, username);
        type(R.id.email_edit, username + "@example.com");
        type(R.id.password_edit, "secret12");
        ((Switch) activity.findViewById(R.id.age_switch)).setChecked(true);
        // The age switch is already on, so this click passes the local checks and sends the
        // request.
        click(R.id.signup_button);
        waitForAnswer();

        assertSignedInAs(username);
        assertEquals(username + "@example.com", StubServer.store.userByLogin(username).email);
    }

    @Test
    public void signUpErrorsShowTheirMessageAndSignNobodyIn() throws Exception {
        // TestAccounts.signUp saves the new account as the session, so the next line clears it to
        // start signed out; any started Activity serves as the Context.
        String taken = TestAccounts.signUp(Robolectric.setupActivity(Activity.class), unique("taken")).username;
        LoginActivity.saveSession(Robolectric.setupActivity(Activity.class), null);
        start();
        type(R.id.username_edit, taken);
        type(R.id.email_edit, unique("other") + "@example.com");
        type(R.id.password_edit, "secret12");

        // With the age switch still off the age error appears before any request, so no waiting is
        // needed.
        click(R.id.signup_button);
        assertEquals(activity.getString(R.string.confirm_age_error), ShadowToast.getTextOfLatestToast());

        ((Switch) activity.findViewById(R.id.age_switch)).setChecked(true);
        // Spaces around three letters must not make the password long enough.
        type(R.id.password_edit, "  abc  ");
        click(R.id.signup_button);
        assertEquals(activity.getString(R.string.error_password_too_short), ShadowToast.getTextOfLatestToast());

        type(R.id.password_edit, "secret12");
        click(R.id.signup_button);
        waitForAnswer();
        // The server's error message is shown as the toast text unchanged.
        assertEquals("username has already been taken", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A failed sign-up leaves no session behind.
        assertNull(LoginActivity.session(activity));
    }

    @Test
    public void signingInToAnEarlierAccountFromAFreshStart() throws Exception {
        User earlier = TestAccounts.signUp(Robolectric.setupActivity(Activity.class), unique("regular"));
        LoginActivity.saveSession(Robolectric.setupActivity(Activity.class), null);
        start();

        // This link switches the form from signing up to signing in.
        click(R.id.signup_already_signin_text);
        // Signs in with the email address; the error test below types the plain username into the
        // same field.
        type(R.id.username_edit, earlier.username + "@example.com");
        type(R.id.password_edit, TestAccounts.PASSWORD);
        click(R.id.signin_button);
        waitForAnswer();

        assertSignedInAs(earlier.username);
    }

    @Test
    public void signInErrorsShowTheirMessageAndSignNobodyIn() throws Exception {
        User earlier = TestAccounts.signUp(Robolectric.setupActivity(Activity.class), unique("forgetful"));
        LoginActivity.saveSession(Robolectric.setupActivity(Activity.class), null);
        start();
        click(R.id.signup_already_signin_text);

        type(R.id.username_edit, earlier.username);
        // The password field is still empty, so the empty-field error appears without a request.
        click(R.id.signin_button);
        assertEquals(activity.getString(R.string.error_empty_username_password), ShadowToast.getTextOfLatestToast());

        type(R.id.password_edit, "wrong-password");
        click(R.id.signin_button);
        waitForAnswer();
        assertEquals("Invalid login or password", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(LoginActivity.session(activity));
    }

    /**
     * From MainActivity: Profile, Sign in, then "Sign up with Facebook"; types the username and
     * email on the Facebook login screen it opens and goes on, or backs out, and hands its answer back.
     */
    private void signInWithFacebook(String username, String email) throws Exception {
        // Going through MainActivity yields the very login intent the profile page sends, so
        // LoginActivity is built with whatever that intent carries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.profile_button).performClick();
        main.findViewById(R.id.signin_button).performClick();
        // Done before LoginActivity is built so that late answers to the main screen cannot add
        // toasts that would end waitForAnswer early.
        TestServer.cancelRequests(main);
        activity = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        click(R.id.facebook_login_button);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The class that answers the login intent is looked up from the manifest and then built by
        // name, whatever screen the Facebook library starts.
        String screenClass = activity.getPackageManager().resolveActivity(login, 0).activityInfo.name;
        Activity screen = Robolectric.buildActivity(Class.forName(screenClass).asSubclass(Activity.class), new Intent(login)).setup().get();
        // The form is the content view's first child: its first two children are the username and
        // email fields and the third is the button that goes on.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // A null email means backing out, which the screen returns as its result.
        if (email == null) {
            screen.onBackPressed();
        } else {
            ((EditText) form.getChildAt(0)).setText(username);
            ((EditText) form.getChildAt(1)).setText(email);
            form.getChildAt(2).performClick();
        }
        assertTrue(screen.isFinishing());
        // The screen's result code and intent are delivered back to LoginActivity as the answer to
        // its login request.
        shadowOf(activity).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void facebookButtonLeadsANewUserToThePrefilledSignUpAndThenSignsIn() throws Exception {
        String username = unique("fbfan");
        String email = username + "@example.com";

        // First pass backs out of the Facebook screen: SignupExtendedFragment is shown and no
        // session is stored.
        signInWithFacebook(username, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SignupExtendedFragment);
        assertNull(LoginActivity.session(activity));

        signInWithFacebook(username, email);
        Fragment signup = null;
        // The switch to SignupFragment comes after a server answer, so it is polled for up to
        // about 10 s.
        for (int i = 0; i < 500 && !((signup = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)) instanceof SignupFragment); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(signup instanceof SignupFragment);
        // The sign-up form arrives prefilled with the name and email typed on the Facebook screen.
        assertEquals(username, ((EditText) activity.findViewById(R.id.username_edit)).getText().toString());
        assertEquals(email, ((EditText) activity.findViewById(R.id.email_edit)).getText().toString());

        type(R.id.password_edit, "secret12");
        click(R.id.signup_button);
        waitForAnswer();
        assertSignedInAs(username);
        // The store keeps the Facebook token given at sign-up, which must equal the active
        // Facebook session's token.
        String token = Session.getActiveSession().getAccessToken();
        assertEquals(token, StubServer.store.userByLogin(username).facebookToken);

        // After the app's data is cleared, the same email signs straight in.
        LoginActivity.saveSession(activity, null);
        // The Facebook session is closed as well, so the third pass starts from no session of
        // either kind.
        LoginActivity.callFacebookLogout(activity);
        signInWithFacebook(username, email);
        waitForAnswer();
        assertSignedInAs(username);
        // The fresh Facebook login yields the same access token as the first one.
        assertEquals(token, Session.getActiveSession().getAccessToken());
    }
}
