/*
 * Loads one image at a time from a URL or local path, fades it in and tells the listener whether
 * it worked. setImageUrl picks one of three paths: a synchronous local load from the shared cache
 * or a decoded file, a byte download turned into a GifDrawable, or a Volley bitmap request whose
 * container is kept so it can be cancelled. The url, loading and container fields are shared by
 * these paths. Each async callback compares the URL it captured with the current url and drops
 * answers for a URL that has since been replaced. Double-tap handling is separate and works only
 * after initializeDoubleTapDetector is called.
 */
package io.kam.studio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;

/**
 * An ImageView that loads its image from a URL (or a local file), fades it in and reports the
 * result. Animated images are shown as a GifDrawable.
 */
public class FadeInNetworkImageView extends ImageView {
    private static final int FADE_IN_TIME_MS = 250;

    public interface FadeInNetworkImageViewListener {
        public void onImageViewLoadSuccess(FadeInNetworkImageView view);
        public void onImageViewLoadFailure(FadeInNetworkImageView view);
    }

    public interface OnDoubleTapListener {
        public void onDoubleTap(View view);
    }

    public FadeInNetworkImageViewListener listener;
    public OnDoubleTapListener onDoubleTapListener;
    /**
     * The URL last passed to setImageUrl.
     */
    private String url;
    /**
     * True from the start of a non-empty request until an image is shown or a failure is handled.
     * Together with url it lets a repeated call for the same URL return early.
     */
    private boolean loading;
    /**
     * Handle of the plain-bitmap Volley request, kept only so it can be cancelled. Animated and
     * local loads leave it null.
     */
    private com.android.volley.toolbox.ImageLoader.ImageContainer container;

    public FadeInNetworkImageView(Context context) {
        super(context);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFadeInNetworkImageViewListener(FadeInNetworkImageViewListener listener) {
        this.listener = listener;
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        setImageUrl(url, imageLoader, false);
    }

    /**
     * A null or empty url clears the image and reports nothing to the listener.
     */
    public void setImageUrl(final String url, ImageLoader imageLoader, boolean animated) {
        // A row bound again keeps the image that it loads or shows.
        if (url != null && url.equals(this.url) && (loading || getDrawable() != null))
            return;
        // The earlier bitmap request is cancelled before the URL changes, so its answer cannot
        // arrive later.
        if (container != null)
            container.cancelRequest();
        container = null;
        this.url = url;
        // Clearing the drawable stops the previous image from showing while the new one loads.
        setImageDrawable(null);
        loading = url != null && url.length() > 0;
        if (!loading)
            return;

        // Anything not starting with "http" is read on the calling thread. A Bitmap in the shared
        // cache wins; otherwise, including when the cache holds GIF bytes, the file is decoded.
        if (!url.startsWith("http")) {
            Object cached = imageLoader.getImageCache().getImage(url);
            Bitmap bitmap = cached instanceof Bitmap ? (Bitmap) cached : BitmapFactory.decodeFile(localFile(url).getPath());
            loading = false;
            if (bitmap != null)
                showImage(bitmap);
            else if (listener != null)
                listener.onImageViewLoadFailure(this);
            return;
        }

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error for a URL that is no longer current is ignored, so it cannot mark the
                // newer load as failed.
                if (!url.equals(FadeInNetworkImageView.this.url))
                    return;
                loading = false;
                if (listener != null)
                    listener.onImageViewLoadFailure(FadeInNetworkImageView.this);
            }
        };
        if (animated) {
            // When the bytes are already cached, getBytes answers before it returns, so the GIF is
            // shown within this call.
            imageLoader.getBytes(url, new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] response) {
                    if (!url.equals(FadeInNetworkImageView.this.url))
                        return;
                    try {
                        showImage(new GifDrawable(response));
                    } catch (Exception e) {
                        // Bytes that GifDrawable cannot parse are reported like a network failure.
                        errorListener.onErrorResponse(new VolleyError(e));
                    }
                }
            }, errorListener);
            return;
        }
        container = imageLoader.get(url, new com.android.volley.toolbox.ImageLoader.ImageListener() {
            @Override
            public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {
                // On a cache miss Volley first calls back at once with no bitmap; the null check
                // skips that call.
                if (response.getBitmap() != null && url.equals(FadeInNetworkImageView.this.url))
                    showImage(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.onErrorResponse(error);
            }
        });
    }

    private File localFile(String path) {
        if (path.startsWith("file://"))
            return new File(path.substring("file://".length()));
        File file = new File(path);
        return file.isAbsolute() ? file : getContext().getFileStreamPath(path);
    }

    /**
     * Anything that is not a Bitmap is cast to GifDrawable, so only these two types may be passed.
     */
    private void showImage(Object image) {
        loading = false;
        if (image instanceof Bitmap)
            setImageBitmap((Bitmap) image);
        else
            setImageDrawable((GifDrawable) image);
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(FADE_IN_TIME_MS);
        startAnimation(fadeIn);
        if (listener != null)
            listener.onImageViewLoadSuccess(this);
    }

    /** Reports a double tap on the image to onDoubleTapListener; a single tap still clicks. */
    public void initializeDoubleTapDetector() {
        // The touch listener below hands each event to this detector.
        final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the gesture coming to the detector.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // This fires only after the double-tap timeout passes without a second tap, so
                // single clicks arrive slightly later than usual.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (onDoubleTapListener != null)
                    onDoubleTapListener.onDoubleTap(FadeInNetworkImageView.this);
                return true;
            }
        });
        // Because the detector claims the down event, the view's own onTouchEvent never sees the
        // start of a tap. Clicks therefore come only from onSingleTapConfirmed.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }
}
