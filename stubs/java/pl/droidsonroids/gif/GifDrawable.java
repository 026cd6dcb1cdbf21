// Stand-in for android-gif-drawable's GifDrawable: decodes the GIF with the app's GifDecoder and draws its frames in turn.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import io.kam.studio.util.GifDecoder;

public class GifDrawable extends Drawable {

    private final GifDecoder decoder = new GifDecoder();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap currentFrame;
    private boolean scheduled;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            scheduled = false;
            decoder.advance();
            currentFrame = decoder.getNextFrame();
            invalidateSelf();
        }
    };

    public GifDrawable(byte[] bytes) throws IOException {
        if (decoder.read(bytes) != GifDecoder.STATUS_OK)
            throw new IOException("Not a GIF");
        decoder.advance();
        currentFrame = decoder.getNextFrame();
    }

    public GifDrawable(String filePath) throws IOException {
        this(readFile(filePath));
    }

    private static byte[] readFile(String filePath) throws IOException {
        File file = new File(filePath);
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0, n;
            while (read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0)
                read += n;
        } finally {
            in.close();
        }
        return bytes;
    }

    public Bitmap getCurrentFrame() {
        return currentFrame;
    }

    @Override
    public int getIntrinsicWidth() {
        return decoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return decoder.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(currentFrame, null, getBounds(), paint);
        // Frames keep advancing as long as the drawable is drawn with a callback set; there is no
        // start, stop or GIF loop count here, all of which the library honours.
        if (!scheduled && decoder.getFrameCount() > 1 && getCallback() != null) {
            scheduled = true;
            scheduleSelf(nextFrame, SystemClock.uptimeMillis() + Math.max(decoder.getNextDelay(), 20));
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
