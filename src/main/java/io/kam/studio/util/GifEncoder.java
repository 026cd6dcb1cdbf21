/*
 * Encodes GIF files through a native library. The four-argument constructor opens the output file
 * and keeps the returned native handle, addFrame appends a bitmap with its display time, and close
 * finishes the file and zeros the handle. Calls must follow that order.
 */
package io.kam.studio.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;

public class GifEncoder {

    private volatile long gifFileTypePointer;
    private int width;
    private int height;
    private short loops;

    static {
        // Loaded once when the class initializes, before any native method runs.
        System.loadLibrary("kamioStudio");
    }

    public GifEncoder(File path) throws IOException {

    }

    public GifEncoder(String path, int width, int height, short loops) throws IOException {
        this.width = width;
        this.height = height;
        this.loops = loops;

        this.gifFileTypePointer = openFromFilePath(path, width, height, loops);
        // A zero handle means the native open failed.
        if (this.gifFileTypePointer == 0) {
            throw new IOException("There was a problem opening the file");
        }
    }

    public GifEncoder(OutputStream stream) throws IOException {

    }

    public GifEncoder(FileDescriptor fileDescriptor) throws IOException {

    }

    public boolean addFrame(Bitmap frame, int duration) {
        // True when the native call returns 0.
        return addFrame(gifFileTypePointer, frame, duration) == 0;
    }

    public void close() {
        close(gifFileTypePointer);
        this.gifFileTypePointer = 0;
    }

    private static native long openFromFilePath(String path, int width, int height, short loops);
    private static native int addFrame(long gifFileTypePointer, Bitmap frame, int duration);
    private static native void close(long gifFileTypePointer);
}
