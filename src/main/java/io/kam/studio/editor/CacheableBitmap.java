/*
 * Resolves an editor image to pixels or raw bytes on demand, keeping only where to find it.
 * getBitmap and getByteArray both look in the shared image cache by url first and fall back to
 * readLocalFile. Only getBitmap writes back to the cache, and only for decoded still images. The
 * flipped flag is applied when the image is read, so flip and clone never touch pixels.
 */
package io.kam.studio.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import io.kam.studio.MainActivity;
import io.kam.studio.search.SearchUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image of the editor that can always be loaded again: first from the shared memory cache
 * under url, then from localPath (a private file name, or a file system path when isFilePath).
 * A GIF keeps its raw bytes, a still image its Bitmap.
 */
public class CacheableBitmap {

    public String url;
    public String localPath;
    public boolean isFilePath;
    public boolean isAnimated;
    /**
     * Set only by flip and clone; while it is true getBitmap mirrors on every read, so flipping
     * twice gives back the stored image.
     */
    boolean flipped;

    public CacheableBitmap(String url, String localPath, boolean isFilePath, boolean isAnimated) {
        this.url = url;
        this.localPath = localPath;
        this.isFilePath = isFilePath;
        this.isAnimated = isAnimated;
    }

    /**
     * A cached value that is not a Bitmap, such as a GIF's byte array, makes this fall through to
     * the local file.
     */
    public Bitmap getBitmap(Context context) {
        Bitmap bitmap = null;
        Object cached = url != null ? MainActivity.getImageCache().getImage(url) : null;
        if (cached instanceof Bitmap) {
            bitmap = (Bitmap) cached;
        } else {
            byte[] data = readLocalFile(context);
            if (data != null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Only still images go into the cache as a Bitmap, so a url holding a GIF's bytes
                // is not overwritten with one decoded frame.
                if (bitmap != null && url != null && !isAnimated)
                    MainActivity.getImageCache().putImage(url, bitmap);
            }
        }
        // The cached Bitmap itself is never mirrored; flipping makes a new copy, so the cache
        // keeps the unflipped image.
        if (bitmap == null || !flipped) return bitmap;

        Matrix mirror = new Matrix();
        // An x scale of -1 mirrors left to right, and createBitmap moves the result back into
        // positive coordinates.
        mirror.preScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mirror, false);
    }

    public byte[] getByteArray(Context context) {
        Object cached = url != null ? MainActivity.getImageCache().getImage(url) : null;
        if (cached instanceof byte[]) return (byte[]) cached;
        return readLocalFile(context);
    }

    private byte[] readLocalFile(Context context) {
        if (localPath == null) return null;
        try {
            // isFilePath chooses an absolute path over a name in the app's private files folder.
            InputStream is = isFilePath ? new FileInputStream(localPath) : context.openFileInput(localPath);
            try {
                return SearchUtils.loadByteArrayFromInputStream(is);
            } finally {
                // Closed in finally so that a failed read still releases the file.
                is.close();
            }
        } catch (IOException e) {
            // Read errors, including a missing file, end as null, which both getters pass on.
            e.printStackTrace();
            return null;
        }
    }

    public void flip() {
        flipped = !flipped;
    }

    @Override
    public CacheableBitmap clone() {
        // Copies every field, flipped included, so the copy can then be flipped on its own.
        CacheableBitmap copy = new CacheableBitmap(url, localPath, isFilePath, isAnimated);
        copy.flipped = flipped;
        return copy;
    }
}
