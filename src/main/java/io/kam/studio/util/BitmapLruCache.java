package io.kam.studio.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Simple cache adapter for the LruCache
 *
 * This should be instantiated (normally as a singleton) and passed to the ImageLoader
 * container class that requires it.
 */
public class BitmapLruCache extends LruCache<String, Object> implements ImageLoader.ImageCache {

    /**
     * Create a cache with a default size.
     */
    public BitmapLruCache() {
        this( getDefaultLruCacheSize() );
    }

    /**
     * Initialize the cache with a given size
     * @param sizeInKiloBytes The max size of the cache in kilobytes
     */
    public BitmapLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    /**
     * Returns a cache size in kilobytes chosen from the maximum heap size.
     * @return the cache size in kilobytes
     */
    public static int getDefaultLruCacheSize() {
        // Sizes are in kilobytes. A 64 MB heap (65536 KB) gives 5000; a 128 MB heap (131072 KB)
        // gives 131072/8 = 16384; under 50000 KB gives 1000.
        final int maxSize = (int)(Runtime.getRuntime().maxMemory()/1024);
        final int cacheSize = maxSize/8;

        int kb;
        // Keep the cache size in range
        if(maxSize < 50000 ){
            kb = 1000; //1mb
        }else if( maxSize < 72000){
            kb = 5000; //5mb
        }else{
            kb = cacheSize;
        }

        return kb;
    }


    @Override
    protected int sizeOf(String key, Object value) {
        // Units match the constructor: kilobytes. Integer division counts entries under 1 KB as 0,
        // and other types count as 256.
        if ( value == null ) return 0;

        if (value instanceof  Bitmap) {
            Bitmap b = (Bitmap)value;
            return b.getRowBytes() * b.getHeight()/ 1024;
        }

        if (value instanceof byte[] ) {
            return ((byte[])value).length/1024;
        }

        return 256;
    }

    @Override
    public Object getImage(String url) {
        return get(url);
    }

    @Override
    public void putImage(String url, Object image) {
        // A null value removes the entry, since LruCache does not accept null values.
        if (image == null)
            remove(url);
        else
            put(url, image);

    }

}
