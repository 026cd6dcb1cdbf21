// Stand-in of the ad SDK: today's ad views per format and per app, counted from zero each day.
package com.norvinex.adUnitJAR.sdkimpl;

import com.norvinex.adUnitJAR.adUnit.Ad;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DailyCappingData implements Serializable {

	private String mDay = today();
	private final HashMap<Ad.AFFlatAdType, Long> mViewsForType = new HashMap<Ad.AFFlatAdType, Long>();
	private final HashMap<Long, Long> mViewsForApp = new HashMap<Long, Long>();

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/**
	 * Starts the counts over when the day has changed.
	 */
	public void check() {
		if (!today().equals(mDay)) {
			reset();
		}
	}

	public void reset() {
		mDay = today();
		mViewsForType.clear();
		mViewsForApp.clear();
	}

	public void addViewForFlatAdType(Ad.AFFlatAdType type) {
		check();
		mViewsForType.put(type, getViewsForFlatAdType(type) + 1);
	}

	public void addViewForApp(long appId) {
		check();
		mViewsForApp.put(appId, getViewsForApp(appId) + 1);
	}

	public long getViewsForFlatAdType(Ad.AFFlatAdType type) {
		check();
		Long views = mViewsForType.get(type);
		return views == null ? 0 : views;
	}

	public long getViewsForApp(long appId) {
		check();
		Long views = mViewsForApp.get(appId);
		return views == null ? 0 : views;
	}
}
