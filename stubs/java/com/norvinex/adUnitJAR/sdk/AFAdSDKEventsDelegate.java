// Stand-in of the ad SDK: the delegate interface that the SDK notifies of its events.
package com.norvinex.adUnitJAR.sdk;

public interface AFAdSDKEventsDelegate {
	void onAdsLoaded();
	void onAdUnitInitialized();
	void onEngageSDKInitialized();
	void onModalAdAvailable();
	void onInStreamAdAvailable();
	void onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError error);
}
