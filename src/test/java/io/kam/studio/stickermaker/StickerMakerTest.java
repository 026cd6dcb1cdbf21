/*
 * Robolectric tests that drive the sticker maker screen the way a user would and then check its
 * state. Before each test, openMaker starts StubServer, builds the activity and keeps its sticker
 * maker fragment. The tests use the picker dialog's buttons, touch events on the editor view, the
 * toolbar buttons and the Done menu item. They then check the editor's bitmap and stroke stack,
 * the dialogs shown and the result intent. Asynchronous steps, such as loading a picked image,
 * running a cut or a web search, are awaited with waitFor on a condition rather than a fixed
 * delay.
 */
package io.kam.studio.stickermaker;

import static io.kam.studio.TestServer.idle;
import static io.kam.studio.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import io.kam.app.R;
import io.kam.studio.models.Sticker;
import io.kam.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerMakerTest {

    /**
     * Set before each test. The screen-turn tests reassign activity after recreate but leave maker
     * alone, so they read activity.stickerMaker instead.
     */
    ActivityController<StickerMakerActivity> controller;
    StickerMakerActivity activity;
    StickerMakerFragment maker;

    @Before
    public void openMaker() {
        // Started before the activity is built, so any request made during setup finds the server
        // already running.
        StubServer.start();
        // setup() takes the activity through create, start, resume and visible, so its views and
        // fragments exist when the test begins.
        controller = Robolectric.buildActivity(StickerMakerActivity.class).setup();
        activity = controller.get();
        // Idling the main looper for 100 ms lets work posted during start-up run before the
        // fragment is read, including showing the picker dialog that the helpers look up by tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        maker = activity.stickerMaker;
    }

    /**
     * Covers the full path: pick a gallery photo, draw two strokes, cut, undo twice, cut again,
     * then confirm Done and inspect the saved sticker. The photo is 200x200 with a disc of radius
     * 50, so the disc spans rows and columns 50 to 150.
     */
    @Test
    public void galleryPhotoStrokesCutUndoAndDone() throws Exception {
        // A white photo with a red disc in the middle.
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(photo).drawCircle(100, 100, 50, red);
        // Written as a PNG in the cache dir, so Uri.fromFile gives a file the activity can open
        // when the picked result comes back.
        File file = new File(activity.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        pickerButton(R.id.gallery_button).performClick();
        // The gallery button starts a GET_CONTENT activity for a result. receiveResult then
        // delivers the file URI as if the user had chosen it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        final StickerMakerView editor = maker.editor;
        // The picked image loads asynchronously, so the editor has no bitmap until the load
        // finishes.
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                return editor.mBitmap != null;
            }
        });

        // Two strokes across the white part above the disc (the view draws them 120 px above the finger).
        int left = (int) editor.offsetX, top = (int) editor.offsetY, size = editor.mBitmap.getWidth();
        // With a 200-px bitmap, size/20 is 10 and size/5 to size*4/5 is 40 to 160. The stroke runs
        // along bitmap row 10, well above the disc, which starts at row 50.
        stroke(editor, left + size / 5, top + size / 20 + 120, left + size * 4 / 5);
        // The second stroke, at row 25 (size/8), is drawn with the eraser on and still adds its
        // own entry, so the stack holds 2 paths.
        activity.findViewById(R.id.eraser_button).performClick();
        stroke(editor, left + size / 5, top + size / 8 + 120, left + size * 4 / 5);
        assertEquals(2, editor.pathStack.size());

        activity.findViewById(R.id.cut_button).performClick();
        // The cut finishes asynchronously. A transparent top-left corner marks that the area
        // outside the kept shape was cleared.
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                return Color.alpha(editor.mBitmap.getPixel(0, 0)) == 0;
            }
        });
        int middle = editor.mBitmap.getPixel(size / 2, editor.mBitmap.getHeight() / 2);
        // OR-ing in 0xff000000 forces the alpha byte to 255, so only the RGB of the middle pixel
        // is compared with red.
        assertEquals(Color.RED, middle | 0xff000000);
        assertEquals(0, Color.alpha(editor.mBitmap.getPixel(size - 1, editor.mBitmap.getHeight() - 1)));

        // Undo brings back the photo before the cut, then the last stroke.
        activity.findViewById(R.id.undo_button).performClick();
        // The first undo restores the opaque pre-cut bitmap. The second removes the last stroke,
        // leaving 1 path.
        assertEquals(255, Color.alpha(editor.mBitmap.getPixel(0, 0)));
        activity.findViewById(R.id.undo_button).performClick();
        assertEquals(1, editor.pathStack.size());

        // A second cut with the single remaining stroke, so Done works on a cut image.
        activity.findViewById(R.id.cut_button).performClick();
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                return Color.alpha(editor.mBitmap.getPixel(0, 0)) == 0;
            }
        });

        // The menu callback is called directly on the fragment, since no options menu is opened in
        // the test.
        maker.onOptionsItemSelected(new RoboMenuItem(R.id.create_sticker_done));
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // A ProgressDialog is also an AlertDialog, so it is excluded. This makes the wait
                // end on the confirmation dialog rather than on a progress one.
                return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
            }
        });
        // The positive button accepts the sticker. idle() then lets the resulting work run before
        // the activity's result is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The new sticker comes back as a Serializable extra under STICKER_TAG.
        Sticker sticker = (Sticker) shadowOf(activity).getResultIntent().getSerializableExtra(StickerMakerFragment.STICKER_TAG);
        assertTrue(sticker.is_custom);
        // Trimmed to the disc: as wide and high as the disc, transparent corners, red middle.
        int disc = size / 2;
        // The disc's diameter is half the bitmap width (100 of 200), and this ratio holds under
        // any uniform scaling. The test allows 2 px either way for the disc's soft edge.
        assertTrue(sticker.width + "x" + sticker.height + " for " + disc, Math.abs(sticker.width - disc) <= 2 && Math.abs(sticker.height - disc) <= 2);
        // local_image_path names a file in the app's private files dir, resolved with
        // getFileStreamPath.
        Bitmap result = BitmapFactory.decodeFile(activity.getFileStreamPath(sticker.local_image_path).getPath());
        assertEquals(0, Color.alpha(result.getPixel(0, 0)));
        assertEquals(0, Color.alpha(result.getPixel(result.getWidth() - 1, result.getHeight() - 1)));
        assertEquals(Color.RED, result.getPixel(result.getWidth() / 2, result.getHeight() / 2) | 0xff000000);
    }

    @Test
    public void doneOnAnImageWithNothingLeftAsksToConfirmIt() {
        // The start-up picker is dismissed before the editor is driven directly.
        dismissPicker();
        // A fresh ARGB_8888 bitmap is all zeros, so fully transparent with nothing to keep. Done
        // must still show a non-progress dialog.
        maker.setEditorImage(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        maker.onOptionsItemSelected(new RoboMenuItem(R.id.create_sticker_done));
        waitFor("the confirmation", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
            }
        });
    }

    @Test
    public void doneWithNoImageAndCutWithNoStrokeShowTheirMessages() {
        dismissPicker();
        maker.onOptionsItemSelected(new RoboMenuItem(R.id.create_sticker_done));
        // With no image, the error dialog is shown at once, so no waiting is needed.
        assertEquals(activity.getString(R.string.make_sticker_no_image_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Dismissed so that the next dialog read is the cut error.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        maker.setEditorImage(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        // An image is loaded but no stroke has been drawn, so a cut has nothing to cut by.
        activity.findViewById(R.id.cut_button).performClick();
        assertEquals(activity.getString(R.string.cut_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void webSearchPicksAnImageFromTheServer() {
        searchTheWebFromThePicker("heart");

        final GridView grid = (GridView) activity.findViewById(R.id.web_search_grid);
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
            }
        });
        // Clicks grid position 0 with a null view and id 0, enough for the item-click listener to
        // pick the first result.
        grid.performItemClick(null, 0, 0);
        waitFor("the reply", new Callable<Boolean>() {
            public Boolean call() {
                return maker.editor.mBitmap != null;
            }
        });
        // Picking a result removes the search fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SearchStickerMakerFragment.SEARCH_TAG));
    }

    @Test
    public void turningTheScreenKeepsOneMaker() {
        // recreate() rebuilds the activity as a configuration change would. The content frame must
        // hold exactly one child, the new maker's view, so the fragment is not added a second
        // time.
        controller.recreate();
        activity = controller.get();
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.content_frame);
        assertEquals(1, frame.getChildCount());
        assertSame(frame.getChildAt(0), activity.stickerMaker.getView());
    }

    @Test
    public void turningTheScreenKeepsTheLastWebSearch() {
        searchTheWebFromThePicker("heart");
        SearchStickerMakerFragment search = search();
        waitForFirstResult(search, "heart");
        // A second search replaces "heart". Its first result is expected to contain "ellipse", not
        // "egg".
        search.searchEditText.setText("egg");
        search.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForFirstResult(search, "ellipse");

        // After recreate, the restored fragment must show the egg results, not the first search.
        controller.recreate();
        activity = controller.get();
        final SearchStickerMakerFragment restored = search();
        waitFor("the results", new Callable<Boolean>() {
            public Boolean call() {
                // The restored adapter may fill after recreate, so the test waits for results
                // before reading item 0.
                return restored.adapter.getCount() > 0;
            }
        });
        String shown = restored.adapter.getItem(0).image_url;
        assertTrue(shown, shown.contains("ellipse"));
    }

    /** Opens the picker's web search and searches the term. */
    void searchTheWebFromThePicker(String term) {
        pickerButton(R.id.web_search_button).performClick();
        // The search box lives in the picker dialog, not in the activity's layout.
        EditText text = (EditText) picker().getDialog().findViewById(R.id.web_search_text);
        text.setText(term);
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Lets the search fragment be added before callers look it up by SEARCH_TAG.
        idle();
    }

    /**
     * Null when no search fragment is added.
     */
    SearchStickerMakerFragment search() {
        return (SearchStickerMakerFragment) activity.getSupportFragmentManager().findFragmentByTag(SearchStickerMakerFragment.SEARCH_TAG);
    }

    static void waitForFirstResult(final SearchStickerMakerFragment search, final String name) {
        waitFor("the " + name, new Callable<Boolean>() {
            public Boolean call() {
                // Matching on the URL as well as the count matters. After the egg search the
                // adapter still holds the heart results, so a count check alone would pass at
                // once.
                return search.adapter.getCount() > 0 && search.adapter.getItem(0).image_url.contains(name);
            }
        });
    }

    DialogFragment picker() {
        // The picker dialog fragment is found under the tag "PICK PHOTO" in the maker's fragment
        // manager.
        return (DialogFragment) maker.getFragmentManager().findFragmentByTag("PICK PHOTO");
    }

    android.view.View pickerButton(int id) {
        return picker().getDialog().findViewById(id);
    }

    void dismissPicker() {
        picker().dismiss();
        idle();
    }

    static void stroke(StickerMakerView view, float x0, float y, float x1) {
        // Every event shares one time stamp.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Steps of 10 px. From 40 to 160 that is 13 MOVE events, both ends included, followed by
        // an UP at x1.
        for (float x = x0; x <= x1; x += 10) {
            view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
    }

}
