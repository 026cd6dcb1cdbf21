package io.kam.studio.util;

import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

/**
 * Volley's ImageLoader over a cache that holds both bitmaps and raw bytes (animated GIFs).
 */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {

    /** Cache of decoded bitmaps and of raw GIF bytes, by URL. */
    public interface ImageCache {
        public Object getImage(String url);
        public void putImage(String url, Object image);
    }

    private final RequestQueue queue;
    private final ImageCache cache;

    public ImageLoader(RequestQueue queue, final ImageCache cache) {
        super(queue, new com.android.volley.toolbox.ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                Object image = cache.getImage(url);
                return image instanceof Bitmap ? (Bitmap) image : null;
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.putImage(url, bitmap);
            }
        });
        this.queue = queue;
        this.cache = cache;
    }

    public ImageCache getImageCache() {
        return cache;
    }

    /** The bytes at the URL, from the cache or downloaded and then cached. */
    public void getBytes(final String url, final Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        Object cached = cache.getImage(url);
        if (cached instanceof byte[]) {
            listener.onResponse((byte[]) cached);
            return;
        }
        queue.add(new ByteArrayRequest(url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                cache.putImage(url, response);
                listener.onResponse(response);
            }
        }, errorListener));
    }
}
