/*
 * Writes activity starts and stops and named events to the debug log under one tag. Nothing is
 * sent anywhere else.
 */
package io.kam.studio;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Analytics events. No analytics service is set up, so events go to the log.
 */
public class AnalyticsHelper {
    private static final String TAG = "Analytics";

    public static void onStart(Context context, Activity activity) {
        Log.d(TAG, "start " + activity.getClass().getSimpleName());
    }

    public static void onStop(Context context, Activity activity) {
        Log.d(TAG, "stop " + activity.getClass().getSimpleName());
    }

    public static void track(Context context, String event) {
        track(context, event, null);
    }

    public static void track(Context context, String event, Map<String, String> properties) {
        // A null map logs the event name alone. Otherwise a space and the map's toString follow
        // it.
        Log.d(TAG, event + (properties == null ? "" : " " + properties));
    }
}
