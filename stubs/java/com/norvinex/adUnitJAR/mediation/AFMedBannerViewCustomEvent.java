// Stand-in of the ad SDK: the interface of an ad network's banner adapter (public no-argument constructor).
package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;

import java.util.Map;

public interface AFMedBannerViewCustomEvent {
	void setListener(AFMedBannerViewCustomEventListener listener);
	void requestBannerViewWithSize(Activity activity, Map<String, String> parameters);
	void destroy();
	void pause();
	void resume();
}
