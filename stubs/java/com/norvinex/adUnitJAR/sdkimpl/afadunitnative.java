// Stand-in of the ad SDK: its bridge to a native host, which this app does not have.
package com.norvinex.adUnitJAR.sdkimpl;

public class afadunitnative {

	public static void onSdkEvent(int nSdkEvent) {
	}
}
