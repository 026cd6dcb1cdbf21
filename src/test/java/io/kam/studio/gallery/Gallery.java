package io.kam.studio.gallery;

import static io.kam.studio.TestServer.waitFor;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import io.kam.app.R;
import io.kam.studio.MainActivity;
import io.kam.studio.TestAccounts;
import io.kam.studio.TestServer;
import io.kam.studio.models.UdonActivity;
import io.kam.studio.models.User;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Base of the gallery tests, in which alice posts a collage and bob looks; and their helpers for rows of a list. */
abstract class Gallery {

    Context context;
    User alice;
    User bob;
    long collageId;

    @Before
    public void aliceDrawsBobLooks() throws Exception {
        context = RuntimeEnvironment.getApplication();
        long n = System.nanoTime();
        alice = TestAccounts.signUp(context, "alice" + n);
        collageId = postCollage(alice);
        bob = TestAccounts.signUp(context, "bob" + n);
    }

    /** Posts a collage as the user, as the upload service does, and returns its id. */
    static long postCollage(User user) throws Exception {
        return postCollage(user, "http://media.kam.example/seed/photo" + System.nanoTime() + ".png");
    }

    static long postCollage(User user, String photoUrl) throws Exception {
        String answer = TestServer.call("POST", "/api/collages.json?auth_token=" + user.auth_token + "&user_id=" + user.getId()
                + "&photo_url=" + photoUrl, null);
        return new JSONObject(answer).getLong("id");
    }

    /** The list position of the collage's row, or -1. */
    static int rowOf(ListView list, long collageId) {
        return rowOf(list, "collage.create", collageId);
    }

    /** The list position of the row with the key about the collage (key collage.*) or collection of the id, or -1. */
    static int rowOf(ListView list, String key, long id) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof UdonActivity && key.equals(((UdonActivity) item).key)) {
                UdonActivity row = (UdonActivity) item;
                if (key.startsWith("collage.") ? row.collage != null && row.collage.id == id : row.collection != null && row.collection.id == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The list's row view at the position, laid out as on the screen. */
    static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 4000);
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Starts the app on the feed's All page and returns its list once the collage shows. */
    static ListView feedShowing(long collageId) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.activity_list);
        list.findViewById(R.id.all_button).performClick();
        waitForCollageRow(list, collageId);
        return list;
    }

    static View waitForCollageRow(final ListView list, final long collageId) throws InterruptedException {
        waitFor("collage " + collageId + " in the list", new Callable<Boolean>() {
            public Boolean call() {
                return rowOf(list, collageId) >= 0;
            }
        });
        return row(list, rowOf(list, collageId));
    }
}
