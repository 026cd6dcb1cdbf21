// Stand-in of the ad SDK: its small helpers.
package com.norvinex.adUnitJAR.utils;

import com.google.gson.Gson;
import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.adUnit.AdUnit;

public class AFUtils {

	public static String asJSonStr(AdUnit adUnit) {
		return new Gson().toJson(adUnit);
	}

	public static boolean areLandscapeAdsAllowed() {
		return false;
	}

	public static int getEventAdFormat(Ad.AFFlatAdType type) {
		return type.ordinal();
	}

	public static String getFreePriceText() {
		return "Free";
	}

	// the stand-in ad views have no action button to label
	public static void setDefaultActionButtonText(String text, boolean landscape) {
	}
}
