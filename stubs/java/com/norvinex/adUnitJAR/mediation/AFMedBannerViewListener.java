// Stand-in of the ad SDK: the host's listener of a mediated banner.
package com.norvinex.adUnitJAR.mediation;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;

public interface AFMedBannerViewListener {
	void bannerViewDidLoadAd(AFMedBannerView bannerView);
	void bannerViewDidFailToLoadAd(AFMedBannerView bannerView, AFAdSDK.AFAdSDKError error);
	void bannerViewDidChangeNetwork(AFMedBannerView bannerView, String networkName);
	void bannerViewBeginOverlayPresentation(AFMedBannerView bannerView);
	void bannerViewEndOverlayPresentation(AFMedBannerView bannerView);
}
