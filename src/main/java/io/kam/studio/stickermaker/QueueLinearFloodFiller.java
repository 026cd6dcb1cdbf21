package io.kam.studio.stickermaker;

import android.graphics.Bitmap;

import java.util.LinkedList;

/**
 * Scanline flood fill driven by a queue of horizontal runs. Pixels connected to the start point
 * whose R, G and B each lie within the tolerance of targetColor become newColor, written back into
 * the given bitmap, which must be mutable.
 */
public class QueueLinearFloodFiller {
    private Bitmap image;
    private int targetColor;
    private int newColor;
    private int tolerance = 0;

    private int width;
    private int height;
    private int[] pixels;
    private boolean[] checked;
    private LinkedList<int[]> ranges;

    public QueueLinearFloodFiller(Bitmap img, int targetColor, int newColor) {
        image = img;
        this.targetColor = targetColor;
        this.newColor = newColor;
    }

    public void setTolerance(int value) {
        tolerance = value;
    }

    public void floodFill(int x, int y) {
        width = image.getWidth();
        height = image.getHeight();
        pixels = new int[width * height];
        checked = new boolean[width * height];
        ranges = new LinkedList<int[]>();
        image.getPixels(pixels, 0, width, 0, 0, width, height);

        fillRun(x, y);
        while (!ranges.isEmpty()) {
            // Each run {start, end, row} seeds the rows above and below it.
            int[] run = ranges.removeFirst();
            for (int i = run[0]; i <= run[1]; i++) {
                if (run[2] > 0 && matches((run[2] - 1) * width + i)) {
                    fillRun(i, run[2] - 1);
                }
                if (run[2] < height - 1 && matches((run[2] + 1) * width + i)) {
                    fillRun(i, run[2] + 1);
                }
            }
        }

        image.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Fills the longest matching run through (x, y) on its row and queues it.
     */
    private void fillRun(int x, int y) {
        int row = y * width;
        int left = x;
        while (left >= 0 && matches(row + left)) {
            paint(row + left);
            left--;
        }
        int right = x + 1;
        while (right < width && matches(row + right)) {
            paint(row + right);
            right++;
        }
        if (left + 1 <= right - 1) {
            ranges.add(new int[] { left + 1, right - 1, y });
        }
    }

    private void paint(int index) {
        pixels[index] = newColor;
        checked[index] = true;
    }

    private boolean matches(int index) {
        if (checked[index]) {
            return false;
        }
        int color = pixels[index];
        // Alpha is left out, so the half-erased edges of eraser strokes go with the background.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((color >>> shift) & 0xff) - ((targetColor >>> shift) & 0xff)) > tolerance) {
                return false;
            }
        }
        return true;
    }
}
