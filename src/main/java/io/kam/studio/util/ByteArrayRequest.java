package io.kam.studio.util;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * GET request that delivers the raw response body as bytes, cached according to the response
 * headers.
 */
public class ByteArrayRequest extends Request<byte[]> {
    /** timeout for each image request when loading */
    private static final int IMAGE_TIMEOUT_MS = 1000;

    /** Default number of retries for image requests */
    private static final int IMAGE_MAX_RETRIES = 2;

    /** Default backoff limit for image request retries */
    private static final float IMAGE_BACKOFF_MULT = 2f;

    /** The listener to process the response on completion */
    private Response.Listener<byte[]> listener;

    /**
     * Constructor for GET requests returning the raw response bytes
     * @param url The url of the image to load
     * @param listener The anonymous inline implementation of the listener when the image
     * is completely loaded
     * @param errorListener The anonymous inline implementation of the error listener when there
     * is an error loading the image
     */
    public ByteArrayRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {

        // Force the volley retry strategy to a low number (2) with a short timeout
        super(Method.GET, url, errorListener);
        // Timeout starts at 1000 ms and grows by twice itself per retry: 1000, then 3000, then
        // 9000 ms over the 2 retries.
        RetryPolicy policy = new DefaultRetryPolicy(IMAGE_TIMEOUT_MS, IMAGE_MAX_RETRIES, IMAGE_BACKOFF_MULT);
        setRetryPolicy(policy);

        this.listener = listener;
    }

    @Override
    public Priority getPriority() {
        // Low priority lets other queued requests go ahead of these downloads.
        return Priority.LOW;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body is passed on unparsed.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // With no listener the response is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
