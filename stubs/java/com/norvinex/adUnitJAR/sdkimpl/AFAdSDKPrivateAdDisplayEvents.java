// Stand-in of the ad SDK: events of the modal ad view.
package com.norvinex.adUnitJAR.sdkimpl;

public interface AFAdSDKPrivateAdDisplayEvents {
	void onModalAdFinished(long nAppId);
}
