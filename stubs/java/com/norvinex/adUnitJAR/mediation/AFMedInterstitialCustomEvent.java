// Stand-in of the ad SDK: the interface of an ad network's interstitial adapter (public no-argument constructor).
package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;
import android.view.KeyEvent;

import java.util.Map;

public interface AFMedInterstitialCustomEvent {
	void setListener(AFMedInterstitialCustomEventListener listener);
	void requestInterstitialWithCustomParameters(Activity activity, Map<String, String> parameters);
	void presentInterstitial();
	boolean onBackPressed();
	void onKeyDown(int keyCode, KeyEvent event);
	void onKeyUp(int keyCode, KeyEvent event);
	void pause();
	void resume();
}
