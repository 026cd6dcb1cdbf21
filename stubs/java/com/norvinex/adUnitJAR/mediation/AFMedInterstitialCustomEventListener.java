// Stand-in of the ad SDK: what an interstitial adapter reports to its mediated interstitial.
package com.norvinex.adUnitJAR.mediation;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;

public interface AFMedInterstitialCustomEventListener {
	AFMedInfo interstitialCustomEventInformation(AFMedInterstitialCustomEvent customEvent);
	void didLoadAd(AFMedInterstitialCustomEvent customEvent);
	void didFailToLoadAdWithError(AFMedInterstitialCustomEvent customEvent, AFAdSDK.AFAdSDKError error);
	void interstitialCustomEventWillAppear(AFMedInterstitialCustomEvent customEvent);
	void interstitialCustomEventDidAppear(AFMedInterstitialCustomEvent customEvent);
	void interstitialCustomEventWillDisappear(AFMedInterstitialCustomEvent customEvent);
	void interstitialCustomEventDidDisappear(AFMedInterstitialCustomEvent customEvent);
	void interstitialCustomEventDidExpire(AFMedInterstitialCustomEvent customEvent);
	void interstitialCustomEventDidReceiveTapEvent(AFMedInterstitialCustomEvent customEvent);
	void interstitialCustomEventWillLeaveApplication(AFMedInterstitialCustomEvent customEvent);
}
