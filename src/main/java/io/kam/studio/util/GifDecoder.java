/*
 * Parses a GIF held in memory into a list of frames that store offsets into the data rather than
 * pixels. read scans the header and global colour table, then the blocks. Each graphic control
 * extension fills a pending frame, which the next image descriptor takes over. getNextFrame
 * composes frames in order onto one shared canvas, applying each frame's disposal before the next
 * is drawn. It keeps that canvas when moving forward and restarts from a blank canvas when the
 * index goes back. read must succeed first; before the first advance, frame 0 is used.
 */
package io.kam.studio.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the frames of a GIF held in memory. read() parses the blocks; each frame's LZW data is
 * decoded when that frame is asked for, on top of the frames before it. advance() steps to the next
 * frame (the first call gives frame 0) and wraps around at the end.
 */
public class GifDecoder {

    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;

    /**
     * GIF LZW codes are at most 12 bits wide, so the table holds up to 4096 entries.
     */
    private static final int MAX_CODES = 4096;

    /**
     * One image descriptor plus the control values that preceded it. delay is in milliseconds,
     * transparentIndex is -1 for none, and dataStart points at the LZW minimum code size byte.
     */
    private static class Frame {
        int x, y, width, height;
        boolean interlaced;
        int[] colors;
        int transparentIndex = -1;
        int disposal;
        int delay;
        int dataStart;
    }

    /**
     * Frames point into this array, so it must stay unchanged after read.
     */
    private byte[] data;
    private int width;
    private int height;
    private final ArrayList<Frame> frames = new ArrayList<Frame>();
    private int currentIndex = -1;

    // The picture after frame drawnIndex, and the copy that disposal method 3 goes back to.
    private int[] canvas;
    private int[] savedCanvas;
    /**
     * Index of the last frame drawn onto canvas; -1 means the canvas is blank.
     */
    private int drawnIndex = -1;

    public int read(byte[] bytes) {
        data = bytes;
        frames.clear();
        currentIndex = -1;
        drawnIndex = -1;
        // The header plus logical screen descriptor take 13 bytes: width at offset 6, height at 8
        // and packed flags at 10.
        if (bytes == null || bytes.length < 13 || bytes[0] != 'G' || bytes[1] != 'I' || bytes[2] != 'F')
            return STATUS_FORMAT_ERROR;
        try {
            width = readShort(6);
            height = readShort(8);
            // Bit 7 marks a global colour table whose size is 2 << (low 3 bits). For example, 7
            // gives 256 entries, which is 768 bytes.
            int packed = bytes[10] & 0xff;
            int pos = 13;
            int[] globalColors = null;
            if ((packed & 0x80) != 0) {
                globalColors = readColors(pos, 2 << (packed & 7));
                pos += 3 * (2 << (packed & 7));
            }
            // Collects the next image's control values; a fresh one after each image keeps values
            // from carrying over.
            Frame control = new Frame();
            while (pos < bytes.length) {
                int block = bytes[pos++] & 0xff;
                if (block == 0x21) {
                    int label = bytes[pos++] & 0xff;
                    if (label == 0xf9) {
                        // pos is at the extension's size byte. Flags follow at pos+1, the delay in
                        // hundredths at pos+2, and the transparent index at pos+4, so a delay of
                        // 10 becomes 100 ms.
                        int flags = bytes[pos + 1] & 0xff;
                        control.disposal = (flags >> 2) & 7;
                        control.delay = readShort(pos + 2) * 10;
                        control.transparentIndex = (flags & 1) != 0 ? bytes[pos + 4] & 0xff : -1;
                    }
                    // Starting from the size byte skips every extension's data, whatever its
                    // label.
                    pos = skipSubBlocks(pos);
                } else if (block == 0x2c) {
                    Frame frame = control;
                    frame.x = readShort(pos);
                    frame.y = readShort(pos + 2);
                    frame.width = readShort(pos + 4);
                    frame.height = readShort(pos + 6);
                    // Bit 6 marks interlacing and bit 7 a local colour table.
                    int flags = bytes[pos + 8] & 0xff;
                    frame.interlaced = (flags & 0x40) != 0;
                    pos += 9;
                    if ((flags & 0x80) != 0) {
                        frame.colors = readColors(pos, 2 << (flags & 7));
                        pos += 3 * (2 << (flags & 7));
                    } else {
                        // Without any table every entry is 0, which is a fully transparent ARGB
                        // pixel.
                        frame.colors = globalColors != null ? globalColors : new int[256];
                    }
                    frame.dataStart = pos;
                    // Skipping starts one byte past dataStart, at the first sub-block size.
                    pos = skipSubBlocks(pos + 1);
                    // The frame is added only after its data was skipped in full, so a frame cut
                    // off mid-data is dropped.
                    frames.add(frame);
                    control = new Frame();
                } else {
                    // Any other byte, such as the trailer 0x3b, ends the scan.
                    break;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // A cut-off file keeps the frames read so far.
        }
        if (frames.isEmpty() || width <= 0 || height <= 0) {
            frames.clear();
            return STATUS_FORMAT_ERROR;
        }
        return STATUS_OK;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameCount() {
        return frames.size();
    }

    public void advance() {
        if (frames.size() > 0)
            currentIndex = (currentIndex + 1) % frames.size();
    }

    public int getCurrentFrameIndex() {
        return currentIndex;
    }

    /** The delay of frame n in milliseconds, or -1 without such a frame. */
    public int getDelay(int n) {
        return n >= 0 && n < frames.size() ? frames.get(n).delay : -1;
    }

    /** The delay of the current frame in milliseconds. */
    public int getNextDelay() {
        return getDelay(currentIndex < 0 ? 0 : currentIndex);
    }

    /** The length of one loop in milliseconds. */
    public long getDuration() {
        long duration = 0;
        for (Frame frame : frames)
            duration += frame.delay;
        return duration;
    }

    /** The whole picture as it looks at the current frame. */
    public Bitmap getNextFrame() {
        if (frames.isEmpty())
            return null;
        int index = currentIndex < 0 ? 0 : currentIndex;
        // Going back (as after a wrap), or on the first call, starts from a blank canvas and
        // redraws from frame 0. With drawnIndex 2 and index 0, only frame 0 is drawn. Moving
        // forward by one draws a single frame.
        if (drawnIndex > index || canvas == null) {
            canvas = new int[width * height];
            drawnIndex = -1;
        }
        while (drawnIndex < index)
            drawFrame(drawnIndex + 1);
        // Each call returns a new Bitmap built from the canvas pixels.
        return Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
    }

    private void drawFrame(int n) {
        // The previous frame's disposal is applied first. Method 2 clears its rectangle, clipped
        // to the canvas, to transparent; method 3 restores the canvas as it was before that frame.
        if (drawnIndex >= 0) {
            Frame last = frames.get(drawnIndex);
            if (last.disposal == 2) {
                for (int y = Math.max(last.y, 0); y < Math.min(last.y + last.height, height); y++)
                    Arrays.fill(canvas, y * width + Math.max(last.x, 0), y * width + Math.min(last.x + last.width, width), 0);
            } else if (last.disposal == 3 && savedCanvas != null) {
                System.arraycopy(savedCanvas, 0, canvas, 0, canvas.length);
            }
        }
        Frame frame = frames.get(n);
        if (frame.disposal == 3)
            savedCanvas = canvas.clone();

        byte[] indices = decodeIndices(frame);
        // i counts rows in the order they were decoded; row is where each lands within the frame.
        int pass = 0, step = frame.interlaced ? 8 : 1, row = 0;
        for (int i = 0; i < frame.height; i++) {
            int y = frame.y + row;
            if (y < height) {
                for (int x = 0; x < frame.width; x++) {
                    int index = indices[i * frame.width + x] & 0xff;
                    int dx = frame.x + x;
                    // Pixels past the right edge, transparent ones and indices beyond the table
                    // leave the canvas beneath unchanged.
                    if (dx < width && index != frame.transparentIndex && index < frame.colors.length)
                        canvas[y * width + dx] = frame.colors[index];
                }
            }
            row += step;
            // Interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th from 2, every 2nd from 1.
            while (frame.interlaced && row >= frame.height && pass < 3) {
                // A loop rather than an if skips passes with no rows. With height 3, pass 1 would
                // start at row 4, so it goes straight on to pass 2 at row 2.
                pass++;
                row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
            }
        }
        drawnIndex = n;
    }

    // LZW: the codes of the frame's sub-blocks to one colour index a pixel.
    private byte[] decodeIndices(Frame frame) {
        // If the data ends early, the remaining pixels stay at index 0.
        byte[] out = new byte[frame.width * frame.height];
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        // One extra slot fits the first byte pushed in the code-not-yet-defined case.
        byte[] stack = new byte[MAX_CODES + 1];

        int pos = frame.dataStart;
        int minCodeSize = data[pos++] & 0xff;
        // For example, minCodeSize 2 gives clear 4, end 5, 3-bit codes and 6 as the first free
        // code.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int codeSize = minCodeSize + 1;
        int available = clear + 2;
        int old = -1;
        int first = 0;
        for (int c = 0; c < clear && c < MAX_CODES; c++)
            suffix[c] = (byte) c;

        int blockLeft = 0, bits = 0, bitCount = 0, written = 0;
        while (written < out.length) {
            while (bitCount < codeSize) {
                if (blockLeft == 0) {
                    // Codes are packed low bit first across sub-blocks, each led by its length. A
                    // zero length or the end of data returns what has been decoded so far.
                    if (pos >= data.length || (blockLeft = data[pos++] & 0xff) == 0)
                        return out;
                }
                if (pos >= data.length)
                    return out;
                bits |= (data[pos++] & 0xff) << bitCount;
                bitCount += 8;
                blockLeft--;
            }
            // With codeSize 3 and bits 0b101101, the code is 0b101 = 5 and 0b101 remains.
            int code = bits & ((1 << codeSize) - 1);
            bits >>= codeSize;
            bitCount -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            // A code above the next free slot cannot be decoded, so decoding stops.
            if (code == end || code > available)
                return out;
            // The first code after a clear is output alone and adds no table entry.
            if (old == -1) {
                out[written++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int in = code;
            int top = 0;
            // The code being defined right now stands for old's string plus that string's first
            // byte.
            if (code == available) {
                stack[top++] = (byte) first;
                code = old;
            }
            // Roots are below clear; suffixes are pushed last byte first.
            while (code > clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            // The new entry is old's string plus first. When available reaches 8 with 3-bit codes,
            // codes grow to 4 bits. A full table adds nothing until the next clear.
            if (available < MAX_CODES) {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                available++;
                if (available == (1 << codeSize) && codeSize < 12)
                    codeSize++;
            }
            old = in;
            // Popping restores the order, and bytes past the frame's size are dropped.
            while (top > 0 && written < out.length)
                out[written++] = stack[--top];
        }
        return out;
    }

    private int[] readColors(int pos, int count) {
        int[] colors = new int[count];
        for (int i = 0; i < count; i++, pos += 3)
            colors[i] = 0xff000000 | (data[pos] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff);
        return colors;
    }

    private int readShort(int pos) {
        // Little-endian: bytes 0x40 0x01 give 320.
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
    }

    /**
     * pos starts at a size byte; the result is just past the zero terminator.
     */
    private int skipSubBlocks(int pos) {
        int size;
        while ((size = data[pos++] & 0xff) != 0)
            pos += size;
        return pos;
    }
}
