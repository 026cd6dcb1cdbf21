/*
 * Callbacks for sticker taps and long presses, web sticker picks and actions that need login; the
 * keywords list calls the first two.
 */
package io.kam.studio.search;

import io.kam.studio.models.Collection;
import io.kam.studio.models.Sticker;

public interface OnStickerSelectedListener {
    public void onStickerSelected(Sticker sticker, boolean isCached);
    public void onStickerHeld(Sticker sticker, String searchQuery, boolean isFavoriteEditable, Collection collection);
    public void onWebStickerSelected(Sticker sticker);
    public void onStickerActionRequireLogin();
}
