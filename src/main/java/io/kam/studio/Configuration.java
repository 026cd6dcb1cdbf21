package io.kam.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;

/**
 * App-wide settings: typefaces, help flags, the ads test group and the API server.
 */
public class Configuration {
    private static final String PREFERENCES = "configuration";
    private static final String TEST_GROUP = "test_group";
    private static final String HELP_PREFIX = "help_shown_";
    /** Java system property with a base URL (http://host:port) that every request is sent to. */
    public static final String SERVER_PROPERTY = "kam.server";

    public static Typeface getRegularTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface getBoldTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    public static String getTestGroup(Context context) {
        return preferences(context).getString(TEST_GROUP, "");
    }

    public static void saveTestGroup(String testGroup, Context context) {
        preferences(context).edit().putString(TEST_GROUP, testGroup).commit();
    }

    public static boolean hasShownHelp(Context context, String key) {
        return preferences(context).getBoolean(HELP_PREFIX + key, false);
    }

    public static void didShowHelp(Context context, String key) {
        preferences(context).edit().putBoolean(HELP_PREFIX + key, true).commit();
    }

    /** No device known here turns its camera photos upside down. */
    public static boolean hasRotationBug() {
        return false;
    }

    /**
     * Sends a request to the server that the kam.server setting names, keeping its path and query.
     * Unset, the URL is returned as written.
     */
    public static String rewriteUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.length() == 0 || url == null)
            return url;
        Uri uri = Uri.parse(url);
        String query = uri.getEncodedQuery();
        return server.replaceAll("/+$", "") + uri.getEncodedPath() + (query == null ? "" : "?" + query);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
