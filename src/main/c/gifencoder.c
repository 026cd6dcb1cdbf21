/*
 * libkamioStudio: the native side of io.kam.studio.util.GifEncoder. Writes an animated GIF89a
 * file frame by frame. Each frame gets its own colour table: its exact colours when it has at
 * most 256 of them, else a 3-3-2 RGB palette. Pixels are LZW-compressed.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    FILE *file;
    int width, height;
} GifFile;

typedef struct {
    FILE *file;
    unsigned char block[255];
    int blockSize;
    unsigned long bits;
    int bitCount;
} BitWriter;

static void writeShort(FILE *f, int value) {
    fputc(value & 0xFF, f);
    fputc((value >> 8) & 0xFF, f);
}

static void flushBlock(BitWriter *w) {
    if (w->blockSize == 0) return;
    fputc(w->blockSize, w->file);
    fwrite(w->block, 1, w->blockSize, w->file);
    w->blockSize = 0;
}

static void writeCode(BitWriter *w, int code, int codeSize) {
    w->bits |= (unsigned long) code << w->bitCount;
    w->bitCount += codeSize;
    while (w->bitCount >= 8) {
        w->block[w->blockSize++] = w->bits & 0xFF;
        if (w->blockSize == 255) flushBlock(w);
        w->bits >>= 8;
        w->bitCount -= 8;
    }
}

#define MAX_CODES 4096
#define HASH_SIZE 5003

/* GIF LZW of 8-bit indices: codes grow from 9 to 12 bits, and a clear code restarts the table when it is full. */
static void writeLzw(FILE *file, const unsigned char *indices, int count) {
    const int minCodeSize = 8, clearCode = 256, endCode = 257;
    int *hashKey = malloc(sizeof(int) * HASH_SIZE);
    short *hashCode = malloc(sizeof(short) * HASH_SIZE);
    BitWriter w;
    int codeSize = minCodeSize + 1, nextCode = endCode + 1, prefix, i;

    memset(&w, 0, sizeof(w));
    w.file = file;
    for (i = 0; i < HASH_SIZE; i++) hashKey[i] = -1;

    fputc(minCodeSize, file);
    writeCode(&w, clearCode, codeSize);
    prefix = indices[0];
    for (i = 1; i < count; i++) {
        int c = indices[i];
        int key = (prefix << 8) | c;
        int h = key % HASH_SIZE;
        while (hashKey[h] != -1 && hashKey[h] != key) h = (h + 1) % HASH_SIZE;
        if (hashKey[h] == key) {
            prefix = hashCode[h];
            continue;
        }
        writeCode(&w, prefix, codeSize);
        if (nextCode < MAX_CODES) {
            hashKey[h] = key;
            hashCode[h] = nextCode;
            /* The decoder widens its codes one code later than the table grows. */
            if (nextCode == (1 << codeSize)) codeSize++;
            nextCode++;
        } else {
            writeCode(&w, clearCode, codeSize);
            for (h = 0; h < HASH_SIZE; h++) hashKey[h] = -1;
            codeSize = minCodeSize + 1;
            nextCode = endCode + 1;
        }
        prefix = c;
    }
    writeCode(&w, prefix, codeSize);
    if (nextCode == (1 << codeSize) && codeSize < 12) codeSize++;
    writeCode(&w, endCode, codeSize);
    if (w.bitCount > 0) writeCode(&w, 0, 8 - w.bitCount);
    flushBlock(&w);
    fputc(0, file);

    free(hashKey);
    free(hashCode);
}

/* Fills palette (256 RGB entries) and indices for the ARGB pixels. */
static void quantize(const jint *pixels, int count, unsigned char *palette, unsigned char *indices) {
    int *colors = malloc(sizeof(int) * HASH_SIZE);
    short *slots = malloc(sizeof(short) * HASH_SIZE);
    int used = 0, i, h;

    for (i = 0; i < HASH_SIZE; i++) colors[i] = -1;
    memset(palette, 0, 256 * 3);
    for (i = 0; i < count && used <= 256; i++) {
        int rgb = pixels[i] & 0xFFFFFF;
        h = rgb % HASH_SIZE;
        while (colors[h] != -1 && colors[h] != rgb) h = (h + 1) % HASH_SIZE;
        if (colors[h] == -1) {
            colors[h] = rgb;
            if (used < 256) {
                palette[used * 3] = rgb >> 16;
                palette[used * 3 + 1] = (rgb >> 8) & 0xFF;
                palette[used * 3 + 2] = rgb & 0xFF;
            }
            slots[h] = used++;
        }
        indices[i] = (unsigned char) slots[h];
    }
    if (used > 256) {
        for (i = 0; i < 256; i++) {
            palette[i * 3] = ((i >> 5) & 7) * 255 / 7;
            palette[i * 3 + 1] = ((i >> 2) & 7) * 255 / 7;
            palette[i * 3 + 2] = (i & 3) * 255 / 3;
        }
        for (i = 0; i < count; i++) {
            int p = pixels[i];
            int r = ((p >> 16) & 0xFF) * 7 + 127, g = ((p >> 8) & 0xFF) * 7 + 127, b = (p & 0xFF) * 3 + 127;
            indices[i] = (unsigned char) (((r / 255) << 5) | ((g / 255) << 2) | (b / 255));
        }
    }
    free(colors);
    free(slots);
}

JNIEXPORT jlong JNICALL Java_io_kam_studio_util_GifEncoder_openFromFilePath(JNIEnv *env, jclass cls,
        jstring path, jint width, jint height, jshort loops) {
    const char *filePath = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(filePath, "wb");
    GifFile *gif;
    (*env)->ReleaseStringUTFChars(env, path, filePath);
    if (file == NULL || width <= 0 || height <= 0 || width > 0xFFFF || height > 0xFFFF) {
        if (file) fclose(file);
        return 0;
    }

    fwrite("GIF89a", 1, 6, file);
    writeShort(file, width);
    writeShort(file, height);
    fputc(0x70, file); /* no global colour table, 8 bits per primary */
    fputc(0, file);
    fputc(0, file);
    /* Loop count; 0 repeats forever. */
    fwrite("\x21\xFF\x0BNETSCAPE2.0\x03\x01", 1, 16, file);
    writeShort(file, loops);
    fputc(0, file);

    gif = malloc(sizeof(GifFile));
    gif->file = file;
    gif->width = width;
    gif->height = height;
    return (jlong) (intptr_t) gif;
}

JNIEXPORT jint JNICALL Java_io_kam_studio_util_GifEncoder_addFrame(JNIEnv *env, jclass cls,
        jlong handle, jobject bitmap, jint duration) {
    GifFile *gif = (GifFile *) (intptr_t) handle;
    jclass bitmapClass;
    jmethodID getWidth, getHeight, getPixels;
    jintArray pixelArray;
    jint *pixels;
    unsigned char palette[256 * 3], *indices;
    int width, height, count;

    if (gif == NULL || bitmap == NULL) return -1;
    bitmapClass = (*env)->GetObjectClass(env, bitmap);
    getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    if (getWidth == NULL || getHeight == NULL || getPixels == NULL) return -2;

    width = (*env)->CallIntMethod(env, bitmap, getWidth);
    height = (*env)->CallIntMethod(env, bitmap, getHeight);
    if (width > gif->width) width = gif->width;
    if (height > gif->height) height = gif->height;
    if (width <= 0 || height <= 0) return -3;
    count = width * height;

    pixelArray = (*env)->NewIntArray(env, count);
    if (pixelArray == NULL) return -4;
    (*env)->CallVoidMethod(env, bitmap, getPixels, pixelArray, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->DeleteLocalRef(env, pixelArray);
        return -5;
    }
    pixels = (*env)->GetIntArrayElements(env, pixelArray, NULL);
    indices = malloc(count);
    quantize(pixels, count, palette, indices);
    (*env)->ReleaseIntArrayElements(env, pixelArray, pixels, JNI_ABORT);
    (*env)->DeleteLocalRef(env, pixelArray);

    /* Graphic control extension: the delay is in hundredths of a second. */
    fwrite("\x21\xF9\x04\x04", 1, 4, gif->file);
    writeShort(gif->file, (duration + 5) / 10);
    fputc(0, gif->file);
    fputc(0, gif->file);

    fputc(0x2C, gif->file);
    writeShort(gif->file, 0);
    writeShort(gif->file, 0);
    writeShort(gif->file, width);
    writeShort(gif->file, height);
    fputc(0x87, gif->file); /* local colour table of 256 entries */
    fwrite(palette, 1, sizeof(palette), gif->file);
    writeLzw(gif->file, indices, count);
    free(indices);

    return ferror(gif->file) ? -6 : 0;
}

JNIEXPORT void JNICALL Java_io_kam_studio_util_GifEncoder_close(JNIEnv *env, jclass cls, jlong handle) {
    GifFile *gif = (GifFile *) (intptr_t) handle;
    if (gif == NULL) return;
    fputc(0x3B, gif->file);
    fclose(gif->file);
    free(gif);
}
