/*
 * Checks that an ad row placed in the activity feed shows its progress spinner and holds no
 * AFAdSDKSashimiView when no ad comes back. Setup adds a record to the StubServer store's
 * activities under the store's lock, stamped 60000 ms past the current time, and teardown removes
 * that same instance. The test opens MainActivity through AdSdkTest, switches to the all feed and
 * polls the list until a row holding the spinner is laid out, then inspects that row's direct
 * children.
 */
package com.norvinex.adUnitJAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.kam.app.R;
import io.kam.studio.MainActivity;
import io.kam.stubserver.Store;
import io.kam.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SashimiFeedRowTest {

    /**
     * One instance is shared by setup and teardown, so remove() finds exactly the object that was
     * added.
     */
    private final Store.ActivityRec adRow = new Store.ActivityRec();

    @Before
    public void serveAnAdRowFirstInTheActivities() {
        StubServer.start();
        synchronized (StubServer.store) {
            adRow.id = 990001;
            adRow.timestamp = System.currentTimeMillis() + 60000;
            // Borrows the first user already in the store; the iterator throws if the store holds
            // no users.
            adRow.userId = StubServer.store.users.keySet().iterator().next();
            adRow.key = "";
            adRow.trackableType = "norvinex";
            StubServer.store.activities.add(adRow);
        }
    }

    @After
    public void removeTheAdRow() {
        synchronized (StubServer.store) {
            StubServer.store.activities.remove(adRow);
        }
    }

    @Test
    public void theFeedsAdRowAsksTheSdkAndKeepsItsSpinnerWithoutAnAd() {
        MainActivity activity = AdSdkTest.startMainActivityAndSdk();
        ListView list = (ListView) activity.findViewById(R.id.activity_list);
        activity.findViewById(R.id.all_button).performClick();
        View row = null;
        // Polls for at most 10 s of real time, idling between looks, because the row only exists
        // once the feed's answer has been laid out.
        for (long end = System.currentTimeMillis() + 10000; row == null && System.currentTimeMillis() < end; ) {
            AdSdkTest.idle();
            row = rowWith(list, R.id.sashimi_ad_progress_bar);
        }
        assertNotNull(row);
        assertEquals(View.VISIBLE, row.findViewById(R.id.sashimi_ad_progress_bar).getVisibility());
        // Only direct children of the row are checked, so the SDK view must not have been added at
        // that level.
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            assertFalse(((ViewGroup) row).getChildAt(i) instanceof AFAdSDKSashimiView);
        }
    }

    /**
     * Returns the first list child that contains the id, or null; only the children the ListView
     * has created are searched, so a row scrolled out of view is not found.
     */
    private static View rowWith(ListView list, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) return list.getChildAt(i);
        }
        return null;
    }
}
