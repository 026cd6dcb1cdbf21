// Stand-in of the ad SDK: the host's listener of a mediated interstitial.
package com.norvinex.adUnitJAR.mediation;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;

public interface AFMedInterstitialListener {
	void interstitialDidLoadAd(AFMedInterstitial interstitial);
	void interstitialDidFailToLoadAd(AFMedInterstitial interstitial, AFAdSDK.AFAdSDKError error);
	void interstitialDidChangeNetwork(AFMedInterstitial interstitial, String networkName);
	void interstitialWillAppear(AFMedInterstitial interstitial);
	void interstitialDidAppear(AFMedInterstitial interstitial);
	void interstitialWillDisappear(AFMedInterstitial interstitial);
	void interstitialDidDisappear(AFMedInterstitial interstitial);
	void interstitialDidExpire(AFMedInterstitial interstitial);
}
