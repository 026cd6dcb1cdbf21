// Stand-in of the ad SDK: an event waiting to be reported, with its creation time.
package com.norvinex.adUnitJAR.sdkimpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TrackedEvent implements Serializable {

	private final int mEventType;
	private final long mTimestamp;
	private final HashMap<String, String> mParameters;

	public TrackedEvent(int eventType, Map<String, String> params) {
		mEventType = eventType;
		mTimestamp = System.currentTimeMillis() / 1000;
		mParameters = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
	}

	public int getEventType() {
		return mEventType;
	}

	// in seconds
	public long getTimestamp() {
		return mTimestamp;
	}

	public Map<String, String> getParameters() {
		return mParameters;
	}
}
