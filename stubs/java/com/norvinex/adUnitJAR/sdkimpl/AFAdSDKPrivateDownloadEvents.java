// Stand-in of the ad SDK: events of the lib init task and of the connectivity watcher.
package com.norvinex.adUnitJAR.sdkimpl;

public interface AFAdSDKPrivateDownloadEvents {
	void onLibInitTaskFailure(Exception ex);
	void onLibInitTaskSuccess();
	void onNetworkConnectivityChange(boolean bConnected);
}
