// Stand-in of the ad SDK: the ad unit URL template, filled with the SDK's parameters.
package com.norvinex.adUnitJAR.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AFURL {

	private static final String TEMPLATE = "http://sdk.adservice.example/ws/adunit/adunit.php?sdktoken=[SDK_TOKEN]"
		+ "&sdkversion=[SDK_VERSION]&adunitversion=[ADUNIT_VERSION]&debug=[ADUNIT_DEBUG]&appversion=[APP_VERSION]"
		+ "&lang=[DEVICE_LANG]&date=[DEVICE_DATE]&brand=[DEVICE_BRAND]&model=[DEVICE_ID_MODEL]"
		+ "&density=[DEVICE_SCREEN_DENSITY]&type=[DEVICE_TYPE]&deviceid=[DEVICE_ID]&isadvertiserid=[DEVICE_ID_IS_ADVERTISER_ID]"
		+ "&os=[DEVICE_OS]&provider=[NETWORK_PROVIDER]&nettype=[NETWORK_TYPE]&netsubtype=[NEWORK_SUBTYPE]&roaming=[NETWORK_IS_ROAMING]";

	private static AFURL sInstance;

	private String mUrl = TEMPLATE;

	public static synchronized AFURL getInstance() {
		if (sInstance == null) {
			sInstance = new AFURL();
		}
		return sInstance;
	}

	public void replaceParam(String placeholder, String value) {
		try {
			mUrl = mUrl.replace(placeholder, URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the filled URL and starts the next one from the template.
	 */
	public String generateURL() {
		String url = mUrl;
		mUrl = TEMPLATE;
		return url;
	}
}
