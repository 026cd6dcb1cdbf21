// Stand-in of the ad SDK: a request for an ad of one format, with its progress.
package com.norvinex.adUnitJAR.adUnit;

import android.content.Context;

public class AFAdRequest {

	public enum AFAdSDKRequestStatus {
		CREATED,
		QUEUED,
		DEQUEUED,
		TREATED
	}

	private Ad.AFFlatAdType mFlatType;
	private AFAdSDKRequestStatus mReqStatus;

	public AFAdRequest(Context c) {
	}

	public AFAdRequest setFlatType(Ad.AFFlatAdType flatType) {
		mFlatType = flatType;
		return this;
	}

	public Ad.AFFlatAdType getFlatType() {
		return mFlatType;
	}

	public AFAdRequest setReqStatus(AFAdSDKRequestStatus reqStatus) {
		mReqStatus = reqStatus;
		return this;
	}
}
