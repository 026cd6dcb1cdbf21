/*
 * Callbacks for sticker download results: a web bitmap, a sticker with its loaded bitmap, or a
 * failure with the Volley error.
 */
package io.kam.studio.search;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;

import io.kam.studio.models.Sticker;

public interface OnStickerDownloadedListener {
    public void onWebStickerDownloaded(Bitmap bitmap);
    public void onStickerDownloaded(Sticker sticker, Object bitmap, boolean isCached);
    public void onStickerDownloadFailed(Sticker sticker, VolleyError error, boolean isCached);
}
