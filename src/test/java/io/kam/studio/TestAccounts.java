package io.kam.studio;

import android.content.Context;

import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.models.User;

import java.net.URLEncoder;

import org.json.JSONObject;

/** Accounts for tests: signs up on the API server stand-in and keeps the session as the app does. */
public class TestAccounts {

    public static final String PASSWORD = "secret123";

    /** Creates the account (email username@example.com, PASSWORD) and saves it as the session. */
    public static User signUp(Context context, String username) {
        try {
            String form = "username=" + URLEncoder.encode(username, "UTF-8")
                    + "&email=" + URLEncoder.encode(username + "@example.com", "UTF-8")
                    + "&password=" + PASSWORD + "&age_confirmation=1";
            JSONObject response = new JSONObject(TestServer.call("POST", "/api/users.json?apikey=YOUR_API_KEY", form));
            User user = new User();
            user.setId(response.getLong("user_id"));
            user.auth_token = response.getString("token");
            user.avatar_url = response.getString("avatar_url");
            user.username = response.getString("username");
            user.fbuid = response.getString("fbuid");
            LoginActivity.saveSession(context, user);
            return user;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
