// Stand-in of the ad SDK: the factory of its one shared SDK instance.
package com.norvinex.adUnitJAR.sdkimpl;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;

public class AFSDKFactory {

	private static AFAdSDK sAdSdk;

	public static synchronized AFAdSDK getAFAdSDK() {
		if (sAdSdk == null) {
			sAdSdk = new DefaultAFAdSDK();
		}
		return sAdSdk;
	}
}
