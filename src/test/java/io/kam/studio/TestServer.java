package io.kam.studio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import io.kam.stubserver.StubServer;

/** Tests' calls to the API server stand-in, and their waits for the app's replies. */
public class TestServer {

    /**
     * Cancels the app's requests still on their way, so that no late answer (the Following feed
     * refuses a guest with a toast) reaches what comes next.
     */
    public static void cancelRequests(Context context) {
        MainActivity.getRequestQueue(context).cancelAll(new RequestQueue.RequestFilter() {
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Sends a request to the server stand-in, with the form as its body when one is given, and
     * returns the answer's body. An error status fails.
     */
    public static String call(String method, String pathAndQuery, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.start() + pathAndQuery).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;)
            body.write(buffer, 0, n);
        if (status >= 400)
            throw new IllegalStateException(method + " " + pathAndQuery + ": " + status + " " + body.toString("UTF-8"));
        return body.toString("UTF-8");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets Volley's threads answer and the main looper run, its clock going on with the real one,
     * until the condition holds (at most ~20 s).
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condition.call())
                    return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
