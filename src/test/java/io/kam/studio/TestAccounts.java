package io.kam.studio;

import android.content.Context;

import io.kam.studio.authentication.LoginActivity;
import io.kam.studio.models.User;
import io.kam.stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
            HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.start() + "/api/users.json?apikey=YOUR_API_KEY").openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                body.write(buffer, 0, n);
            }
            if (status >= 400) {
                throw new IllegalStateException("sign-up of " + username + " failed: " + status + " " + body.toString("UTF-8"));
            }
            JSONObject response = new JSONObject(body.toString("UTF-8"));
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
