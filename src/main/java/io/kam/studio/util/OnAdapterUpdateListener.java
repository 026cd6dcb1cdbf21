/*
 * Callbacks for an adapter's update: when it starts, when it finishes, and when it fails.
 */
package io.kam.studio.util;

import android.widget.Adapter;

public interface OnAdapterUpdateListener {
        public void onAdapterIsUpdating(Adapter adapter);
        public void onAdapterUpdated(Adapter adapter);
        public void onAdapterUpdateError(Adapter adapter);
    }
