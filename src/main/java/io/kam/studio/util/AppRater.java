/*
 * Keeps its state in the private "apprater" preferences: an event counter and a flag that, once
 * set, makes significativeEvent return at once. The dialog's single listener picks between
 * resetting the counter and setting the flag by the button pressed.
 */
package io.kam.studio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import io.kam.app.R;

/**
 * Counts the user's significant events and, from the fifth on, asks once to rate the app in the
 * store. "Remind later" starts the count again; rating or "no thanks" ends the asking.
 */
public class AppRater {
    private static final String PREFS = "apprater";
    private static final int EVENTS_UNTIL_PROMPT = 5;

    /**
     * Must run where a dialog can be shown. With the stored count at 4, this call stores 5 and
     * shows the dialog. Dismissing it by back or an outside touch calls no button listener and
     * changes neither key, so every later event shows it again.
     */
    public static void significativeEvent(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("dont_show_again", false)) return;

        int events = prefs.getInt("event_count", 0) + 1;
        // The count is written before the threshold check, so events below 5 still add up across
        // launches.
        prefs.edit().putInt("event_count", events).commit();
        if (events < EVENTS_UNTIL_PROMPT) return;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    // Zeroing the count means five more events before the next prompt.
                    prefs.edit().putInt("event_count", 0).commit();
                    return;
                }
                // Rate and No thanks both set the flag, so neither asks again.
                prefs.edit().putBoolean("dont_show_again", true).commit();
                if (which == DialogInterface.BUTTON_POSITIVE)
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate)
                .setMessage(R.string.please_rate)
                .setPositiveButton(R.string.rate, listener)
                .setNeutralButton(R.string.remind_later, listener)
                .setNegativeButton(R.string.no_thanks, listener)
                .show();
    }
}
