/*
 * Decodes the seed GIF read from the working directory and advances four times so the index wraps
 * past the last frame. It compares the decoded pixels of each frame, then checks that non-GIF
 * bytes give a format error.
 */
package io.kam.studio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** The app's GIF decoder on the server stand-in's animated sticker (three 64x64 frames, 300 ms each). */
@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

    /**
     * Returns pixels in row order, with the stride equal to the frame width.
     */
    static int[] pixels(Bitmap frame) {
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        return pixels;
    }

    @Test
    public void decodesEveryFrameAndItsDelay() throws Exception {
        GifDecoder decoder = new GifDecoder();
        assertEquals(GifDecoder.STATUS_OK, decoder.read(Files.readAllBytes(Paths.get("stubs/server/seed/g_orange_bounce.gif"))));
        assertEquals(3, decoder.getFrameCount());
        // The total duration is the sum of the frame delays, 3 × 300 = 900 ms.
        assertEquals(900, decoder.getDuration());

        int[][] frames = new int[4][];
        // Four advances give indexes 0, 1, 2, 0, so frames[3] is the first frame again and must
        // equal frames[0].
        for (int i = 0; i < 4; i++) {
            decoder.advance();
            assertEquals(i % 3, decoder.getCurrentFrameIndex());
            assertEquals(300, decoder.getNextDelay());
            Bitmap frame = decoder.getNextFrame();
            assertEquals(64, frame.getWidth());
            frames[i] = pixels(frame);
        }
        // An orange ball on a transparent ground, moved between frames.
        for (int[] frame : frames) {
            // The top-left pixel must be 0, fully transparent.
            assertEquals(0, frame[0]);
            int orange = 0;
            for (int pixel : frame) {
                // Color.rgb gives an opaque colour, so only fully opaque orange pixels are
                // counted. The count is the same in every frame because the ball only moves.
                orange += pixel == Color.rgb(0xfb, 0x8c, 0x00) ? 1 : 0;
            }
            assertEquals(1020, orange);
        }
        assertFalse(Arrays.equals(frames[0], frames[1]));
        assertTrue(Arrays.equals(frames[0], frames[3]));
        assertEquals(GifDecoder.STATUS_FORMAT_ERROR, new GifDecoder().read("not a gif".getBytes()));
    }
}
