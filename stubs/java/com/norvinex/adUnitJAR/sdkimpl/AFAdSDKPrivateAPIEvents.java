// Stand-in of the ad SDK: result of a mediation API call.
package com.norvinex.adUnitJAR.sdkimpl;

public interface AFAdSDKPrivateAPIEvents {
	void onAPISuccess(String result);
	void onAPIFailure();
}
