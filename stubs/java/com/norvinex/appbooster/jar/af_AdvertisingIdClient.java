// Stand-in of the ad SDK (appbooster.jar): the advertising id client; no advertising id service here.
package com.norvinex.appbooster.jar;

import android.content.Context;

import java.io.IOException;

public class af_AdvertisingIdClient {

	public interface AdInfo {
		String getId();
	}

	/**
	 * There is no advertising id provider on this host: throws, and the SDK falls back to its own device id.
	 */
	public static AdInfo getAdvertisingIdInfo(Context c) throws IOException {
		throw new IOException("advertising id service not available");
	}
}
