// Stand-in of the ad SDK: downloads an ad's images (through the app's server setting) and tells its listeners.
package com.norvinex.adUnitJAR.adUnit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.kam.studio.Configuration;

public class AFImageRequest {

	private final long mAppId;
	private final List<String> mUrls = new ArrayList<String>();
	private final Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
	private final List<AFImageRequestEvents> mListeners = new ArrayList<AFImageRequestEvents>();
	private boolean mCompleted = false;

	public AFImageRequest(Context c, long appId) {
		mAppId = appId;
	}

	public long getAdAppId() {
		return mAppId;
	}

	public void addListener(AFImageRequestEvents listener) {
		mListeners.add(listener);
	}

	public void addImageForDownload(String url) {
		mUrls.add(url);
	}

	public boolean isCompleted() {
		return mCompleted;
	}

	public Bitmap getImageBitmapForUrl(String url) {
		return mBitmaps.get(url);
	}

	public void finish() {
		mBitmaps.clear();
		mListeners.clear();
	}

	/**
	 * Downloads every image in the background; succeeds when all of them decode.
	 */
	public void download() {
		final AFImageRequest request = this;
		new AsyncTask<Void, Void, Map<String, Bitmap>>() {
			@Override
			protected Map<String, Bitmap> doInBackground(Void... params) {
				Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
				for (String url : mUrls) {
					try {
						InputStream in = new URL(Configuration.rewriteUrl(url)).openStream();
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();
						if (bitmap == null) {
							return null;
						}
						bitmaps.put(url, bitmap);
					} catch (Exception e) {
						return null;
					}
				}
				return bitmaps;
			}

			@Override
			protected void onPostExecute(Map<String, Bitmap> bitmaps) {
				mCompleted = true;
				if (bitmaps != null) {
					mBitmaps.putAll(bitmaps);
				}
				for (AFImageRequestEvents listener : new ArrayList<AFImageRequestEvents>(mListeners)) {
					if (bitmaps != null) {
						listener.onImageRequestSuccess(request);
					} else {
						listener.onImageRequestFailure(request);
					}
				}
			}
		}.execute();
	}
}
