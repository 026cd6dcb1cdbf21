/*
 * Drives EditorActivity under Robolectric with native graphics, building collages from small PNG
 * files written to a temporary folder and from a GIF in the seed folder, and checks the saved
 * files pixel by pixel, the upload in the StubServer store, and the activity's dialogs and
 * lifecycle. open() builds the activity with an optional background and waits for it; addSticker()
 * answers the search screen's result itself; touch() and tap() send raw MotionEvents to the
 * EditorLayout; save() and post() carry the collage through ShareFragment and
 * UploadCollageService. The controller, activity and canvas fields are set by open() and replaced
 * by tests that recreate or rebuild the activity.
 */
package io.kam.studio.editor;

import static io.kam.studio.TestServer.idle;
import static io.kam.studio.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import io.kam.app.R;
import io.kam.studio.MainActivity;
import io.kam.studio.TestAccounts;
import io.kam.studio.gallery.ShareFragment;
import io.kam.studio.gallery.UploadCollageService;
import io.kam.studio.models.Sticker;
import io.kam.studio.search.SearchActivity;
import io.kam.studio.util.DraggableView;
import io.kam.studio.util.EditorLayout;
import io.kam.studio.util.GifDecoder;
import io.kam.stubserver.Store;
import io.kam.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    /**
     * Kept so tests can recreate the activity or run it through pause, stop and destroy.
     */
    private ActivityController<EditorActivity> controller;
    private EditorActivity activity;
    private EditorLayout canvas;

    @Before
    public void setUp() {
        StubServer.start();
    }

    private void open(Uri background) {
        Intent intent = new Intent();
        // Without a background no extra is put, and the wait below is satisfied at once.
        if (background != null) intent.putExtra(Intent.EXTRA_STREAM, background);
        controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        activity = controller.get();
        canvas = (EditorLayout) activity.findViewById(R.id.editorLayout);
        // The background loads asynchronously; it counts as loaded once it is the canvas's only
        // child.
        waitFor("the background", new Callable<Boolean>() { public Boolean call() { return background == null || canvas.getChildCount() == 1; } });
    }

    /** Adds a sticker as the search screen hands it back; a .gif file is animated. */
    private void addSticker(String path, long id) {
        activity.findViewById(R.id.add_button).performClick();
        // The add button starts SearchActivity, which is never run; the test delivers its result
        // directly.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        Sticker sticker = new Sticker();
        sticker.id = id;
        sticker.image_url = path;
        // The picked sticker travels through SearchActivity's static fields, which are set before
        // the result arrives, while the result intent itself carries only the from_search flag.
        SearchActivity.temporarySticker = new CacheableBitmap(path, path, true, path.endsWith(".gif"));
        SearchActivity.temporaryMetadata = sticker;
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("from_search", true));
        // Idles so the new sticker is on the canvas before the next step.
        idle();
    }

    /** A 40x40 PNG file: the given colour where inside says so, transparent elsewhere. */
    private Uri image(String name, int color, Region inside) throws Exception {
        // Every pixel is set, so the area outside the region is explicitly transparent and
        // whatever lies beneath shows through.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 40; y++)
                bitmap.setPixel(x, y, inside.contains(x, y) ? color : Color.TRANSPARENT);
        // A repeated name overwrites the same file, as with the green background used by several
        // tests.
        File file = new File(activityDir(), name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    interface Region {
        boolean contains(int x, int y);
    }

    private File activityDir() {
        // A fixed folder under java.io.tmpdir; mkdirs simply returns false when it already exists.
        File dir = new File(System.getProperty("java.io.tmpdir"), "editor-test");
        dir.mkdirs();
        return dir;
    }

    private void touch(int action, float[]... points) {
        // Each point becomes one finger whose id equals its index, so a finger keeps its id across
        // consecutive events.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; for pointer down and up the action must already
        // carry the pointer index.
        MotionEvent event = MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Dispatched straight to the canvas, so the coordinates are in the canvas's own space.
        canvas.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A relative path resolved against the working directory, so these tests must run from the
     * project root.
     */
    private static final String GIF = new File("stubs/server/seed/g_orange_bounce.gif").getAbsolutePath();

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, new float[]{x, y});
        touch(MotionEvent.ACTION_UP, new float[]{x, y});
    }

    private ShareFragment save() {
        shadowOf(activity).clickMenuItem(R.id.save_action);
        waitFor("the share screen", new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShareFragment;
            }
        });
        return (ShareFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void collageOfBackgroundAndTwoStickersSavesAPngShowingThem() throws Exception {
        open(image("green", Color.GREEN, new Region() { public boolean contains(int x, int y) { return true; } }));
        // Only the width is read; every position below uses it on both axes.
        int size = canvas.getWidth();
        // The red sticker is red on its left half and the blue one on its top half; added second,
        // the blue sticker ends up selected.
        addSticker(image("red-left", Color.RED, new Region() { public boolean contains(int x, int y) { return x < 20; } }).getPath(), 2);
        addSticker(image("blue-top", Color.BLUE, new Region() { public boolean contains(int x, int y) { return y < 20; } }).getPath(), 3);

        // Twist the selected blue sticker a quarter turn clockwise: its blue half goes to the right.
        float c = size / 2f, r = size / 4f;
        // Both fingers start on the horizontal line through the centre, r (a quarter of the width)
        // to either side.
        touch(MotionEvent.ACTION_DOWN, new float[]{c - r, c});
        // Shifting 1 into the pointer index field marks the second finger as the one going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{c - r, c}, new float[]{c + r, c});
        // Nine steps of 10 degrees reach 90: at step 9 cos is 0 and sin is 1, so the first finger
        // sits at (c, c - r), straight above the centre, and the second at (c, c + r).
        for (int step = 1; step <= 9; step++) {
            double a = Math.toRadians(step * 10);
            touch(MotionEvent.ACTION_MOVE, new float[]{(float) (c - r * Math.cos(a)), (float) (c - r * Math.sin(a))},
                    new float[]{(float) (c + r * Math.cos(a)), (float) (c + r * Math.sin(a))});
        }
        // The up events repeat the last positions so lifting adds no further movement.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{c, c - r}, new float[]{c, c + r});
        touch(MotionEvent.ACTION_UP, new float[]{c, c - r});

        // A tap on the selected sticker selects the red one under it; flip it, drag it down half the canvas,
        // and bring it to the front.
        touch(MotionEvent.ACTION_DOWN, new float[]{size / 4f, c});
        // x = size/4 lies left of the centre, where the turned blue sticker is now transparent.
        touch(MotionEvent.ACTION_UP, new float[]{size / 4f, c});
        activity.findViewById(R.id.flip_button).performClick();
        // The drag starts at size/8 and moves by size/16 eight times, half the width in all,
        // ending at 5size/8.
        touch(MotionEvent.ACTION_DOWN, new float[]{c, size / 8f});
        for (int step = 1; step <= 8; step++)
            touch(MotionEvent.ACTION_MOVE, new float[]{c, size / 8f + step * size / 16f});
        touch(MotionEvent.ACTION_UP, new float[]{c, size / 8f + size / 2f});
        activity.findViewById(R.id.front_button).performClick();

        ShareFragment share = save();
        Bitmap saved = BitmapFactory.decodeFile(share.fileUri.getPath());
        assertTrue(share.fileUri.getPath().endsWith(".png"));
        // Left middle stays green because red moved away, top right is the turned blue half,
        // bottom right is red after the flip moved its colour to its right half and the drag moved
        // it down, and bottom left is green.
        assertEquals(Color.GREEN, saved.getPixel(size / 4, size / 2));
        assertEquals(Color.BLUE, saved.getPixel(size * 3 / 4, size / 4));
        assertEquals(Color.RED, saved.getPixel(size * 3 / 4, size * 3 / 4));
        assertEquals(Color.GREEN, saved.getPixel(size / 4, size * 3 / 4));
    }

    @Test
    public void tappingTheSelectedStickerAgainCyclesThroughTheStickersUnderTheTap() throws Exception {
        open(null);
        addSticker(image("red-left", Color.RED, new Region() { public boolean contains(int x, int y) { return x < 20; } }).getPath(), 2);
        addSticker(image("blue-top", Color.BLUE, new Region() { public boolean contains(int x, int y) { return y < 20; } }).getPath(), 3);
        // Children follow the order of adding: red at index 0 beneath blue at 1.
        DraggableView red = (DraggableView) canvas.getChildAt(0), blue = (DraggableView) canvas.getChildAt(1);
        float quarter = canvas.getWidth() / 4f;

        // The blue sticker is selected; a tap on it selects the red one under it, the next the blue one above.
        tap(quarter, quarter);
        assertTrue(red.isSelected());
        tap(quarter, quarter);
        assertTrue(blue.isSelected());
    }

    @Test
    public void aClonedGifStickerStaysAnimated() {
        open(null);
        addSticker(GIF, 6);
        // Clone adds the copy after the original, at index 1.
        activity.findViewById(R.id.clone_button).performClick();
        assertEquals(2, canvas.getChildCount());
        // The copy's first child must still hold a GifDrawable rather than a still frame.
        assertTrue(((GifImageView) ((DraggableView) canvas.getChildAt(1)).getChildAt(0)).getDrawable() instanceof GifDrawable);
    }

    @Test
    public void turningTheScreenKeepsOneEditorWithItsBackground() throws Exception {
        open(image("green", Color.GREEN, new Region() { public boolean contains(int x, int y) { return true; } }));
        // recreate() destroys and rebuilds the activity as on a rotation, so the old activity and
        // canvas references are stale and are replaced.
        controller.recreate();
        activity = controller.get();
        // Exactly one child in the content frame shows the editor was not added a second time.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildCount());
        canvas = (EditorLayout) activity.findViewById(R.id.editorLayout);
        waitFor("the background", new Callable<Boolean>() { public Boolean call() { return canvas.getChildCount() == 1; } });
    }

    @Test
    public void aSaveThatCannotWriteClosesItsProgressAndSaysSo() throws Exception {
        open(null);
        // A file where the collages folder belongs, so the image cannot be written.
        File collages = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Collages");
        // createNewFile returns false if the name already exists, which fails the test here rather
        // than testing the wrong state.
        collages.getParentFile().mkdirs();
        assertTrue(collages.createNewFile());
        try {
            shadowOf(activity).clickMenuItem(R.id.save_action);
            idle();
            assertEquals(activity.getString(R.string.error_saving_edit), ShadowToast.getTextOfLatestToast());
            // The progress dialog shown for the save must be closed again after the failure.
            assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Deleted in finally so later saves in the same run can create the folder.
            collages.delete();
        }
    }

    @Test
    public void leavingWhileAnAnimatedCollageRendersClosesQuietly() throws Exception {
        open(null);
        addSticker(GIF, 6);
        // AsyncTasks run on this single thread, so the render really runs in the background while
        // the activity is destroyed.
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        shadowOf(activity).clickMenuItem(R.id.save_action);
        // The activity is torn down right after the save starts, while the render is still
        // running.
        controller.pause().stop().destroy();
        // The render hands over its result before its thread ends; the main looper then delivers it.
        background.shutdown();
        // Waits up to 60 s for the render thread; the idle that follows delivers its result to the
        // destroyed activity, and the test passes if nothing throws.
        assertTrue(background.awaitTermination(60, TimeUnit.SECONDS));
        idle();
    }

    @Test
    public void aGifStickerFromTheStickersPageSavesAndPostsAnAnimatedGif() throws Exception {
        // nanoTime modulo 100000 keeps each run's username distinct on the shared store.
        String username = "animator" + System.nanoTime() % 100000;
        TestAccounts.signUp(activityContext(), username);
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = mainScreen.get();
        main.findViewById(R.id.stickers_button).performClick();
        EditText search = (EditText) main.findViewById(R.id.search_text);
        search.setText("animated");
        // IME_ACTION_SEARCH runs the search as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final GridView grid = (GridView) main.findViewById(R.id.search_results_grid);
        waitFor("the GIF sticker", new Callable<Boolean>() {
            // Waits until the first result is a GIF sticker, which the item click below depends
            // on.
            public Boolean call() { return grid.getAdapter().getCount() > 0 && ((Sticker) grid.getAdapter().getItem(0)).isGif(); }
        });
        // Clicking the item on the stickers page starts the editor with that sticker.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        waitFor("the editor", new Callable<Boolean>() {
            public Boolean call() { return shadowOf(main).peekNextStartedActivity() != null; }
        });
        // Closed, so that its feed is not laid out while the upload service changes the pending collage.
        mainScreen.pause().stop().destroy();
        // The editor is built from the exact intent MainActivity started.
        activity = Robolectric.buildActivity(EditorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        canvas = (EditorLayout) activity.findViewById(R.id.editorLayout);
        // The sticker from the stickers page must be loaded as an animated image.
        assertTrue(((DraggableView) canvas.getChildAt(0)).image.isAnimated);

        ShareFragment share = save();
        assertNotNull(share.animatedFileUri);
        byte[] gif = Files.readAllBytes(new File(share.animatedFileUri.getPath()).toPath());
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
        GifDecoder decoder = new GifDecoder();
        assertEquals(GifDecoder.STATUS_OK, decoder.read(gif));
        // More than one frame shows the animation survived the save instead of being flattened.
        assertTrue("frames: " + decoder.getFrameCount(), decoder.getFrameCount() > 1);
        assertNotNull(post(share, username).animatedUrl);
    }

    /** Posts the saved collage through the upload service and returns it as the server stores it. */
    private Store.CollageRec post(ShareFragment share, String username) throws Exception {
        // Posting starts UploadCollageService; Robolectric only records the start, so the test
        // creates and runs the service itself.
        share.getView().findViewById(R.id.post_to_kamio_button).performClick();
        Intent upload = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(UploadCollageService.class.getName(), upload.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(UploadCollageService.class, upload).create().startCommand(0, 1);
        waitFor("the posted collage", new Callable<Boolean>() {
            public Boolean call() {
                // The service's thread adds to this synchronized list.
                List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
                // Locked because the service's thread adds to the list while this check reads it.
                synchronized (broadcasts) {
                    // Any update broadcast with a status of at least STATUS_POSTED ends the wait,
                    // which relies on the status values rising in order.
                    for (Intent broadcast : broadcasts)
                        if (UploadCollageService.UPLOAD_COLLAGE_UPDATE.equals(broadcast.getAction())
                                && broadcast.getIntExtra("status", 0) >= UploadCollageService.STATUS_POSTED) return true;
                }
                return false;
            }
        });
        // Locked like the server's own access; if the user has several collages, the one met last
        // in iteration is returned.
        synchronized (StubServer.store) {
            Store.CollageRec posted = null;
            for (Store.CollageRec collage : StubServer.store.collages.values())
                if (collage.userId == StubServer.store.userByLogin(username).id) posted = collage;
            assertNotNull(posted);
            return posted;
        }
    }

    @Test
    public void postingUploadsTheImageAndPostsTheCollage() throws Exception {
        String username = "editor" + System.nanoTime() % 100000;
        TestAccounts.signUp(activityContext(), username);
        open(image("yellow", Color.YELLOW, new Region() { public boolean contains(int x, int y) { return true; } }));
        Store.CollageRec posted = post(save(), username);
        synchronized (StubServer.store) {
            // The photo URL's path is the key of the uploaded file in the store.
            Store.FileRec file = StubServer.store.files.get(Uri.parse(posted.photoUrl).getPath());
            assertNotNull(file);
            Bitmap uploaded = BitmapFactory.decodeByteArray(file.data, 0, file.data.length);
            // The centre pixel of the uploaded image must be the yellow background.
            assertEquals(Color.YELLOW, uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2));
        }
        // The public activities feed must now name the poster.
        String feed = new String(readAll(new java.net.URL(StubServer.start() + "/api/activities.json").openStream()), "UTF-8");
        assertTrue(feed, feed.contains("\"username\":\"" + username + "\""));
    }

    @Test
    public void aPickedBackgroundReplacesTheOldOneAndABlankCanvasRemovesIt() throws Exception {
        open(image("green", Color.GREEN, new Region() { public boolean contains(int x, int y) { return true; } }));
        Uri cyan = image("cyan", Color.CYAN, new Region() { public boolean contains(int x, int y) { return true; } });

        activity.findViewById(R.id.background_button).performClick();
        idle();
        // The background button opens a dialog whose gallery choice starts a content picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_button).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Delivering the cyan file's URI as the data plays the gallery's pick.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(cyan));
        waitFor("the new background", new Callable<Boolean>() {
            // A single child whose pixel (10, 10) is cyan shows the new background replaced the
            // old one instead of being added beside it.
            public Boolean call() { return canvas.getChildCount() == 1 && canvas.renderBitmap().getPixel(10, 10) == Color.CYAN; }
        });

        activity.findViewById(R.id.background_button).performClick();
        idle();
        // The blank canvas label shows whole, on one line.
        assertEquals(1, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.white_canvas_text)).getLineCount());
        // The blank canvas choice removes the background, leaving the canvas with no children.
        ShadowDialog.getLatestDialog().findViewById(R.id.white_canvas_button).performClick();
        assertEquals(0, canvas.getChildCount());
    }

    @Test
    public void backAsksBeforeLeaving() {
        open(null);
        // Back only shows a confirmation: the negative button keeps the editor open and the
        // positive one finishes it.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(!activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(!activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads the stream to its end in 4 KB chunks, then closes it.
     */
    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private android.content.Context activityContext() {
        // The application context lets a session be saved before any activity exists.
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

}
