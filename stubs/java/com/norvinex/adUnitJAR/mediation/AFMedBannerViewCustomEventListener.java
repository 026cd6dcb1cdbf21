// Stand-in of the ad SDK: what a banner adapter reports to its mediated banner.
package com.norvinex.adUnitJAR.mediation;

import android.view.View;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;

public interface AFMedBannerViewCustomEventListener {
	AFMedInfo bannerViewCustomEventInformation(AFMedBannerViewCustomEvent customEvent);
	boolean bannerViewIsRefreshingAutomatically();
	void didLoadAd(AFMedBannerViewCustomEvent customEvent, View adView);
	void didFailToLoadAdWithError(AFMedBannerViewCustomEvent customEvent, AFAdSDK.AFAdSDKError error);
	void bannerViewCustomEventBeginOverlayPresentation(AFMedBannerViewCustomEvent customEvent);
	void bannerViewCustomEventEndOverlayPresentation(AFMedBannerViewCustomEvent customEvent);
	void bannerViewCustomEventWillLeaveApplication(AFMedBannerViewCustomEvent customEvent);
}
