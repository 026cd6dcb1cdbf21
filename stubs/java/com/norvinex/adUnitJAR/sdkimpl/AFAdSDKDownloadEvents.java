// Stand-in of the ad SDK: events of the ad unit download task.
package com.norvinex.adUnitJAR.sdkimpl;

public interface AFAdSDKDownloadEvents {
	void onDownloadSuccess(String jSonStr);
	void onDownloadFailure(int httpErrorCode);
	void onDownloadException(Exception someDownloadRelatedException);
	void onDownloadCancelled();
	void onDownloadTaskEnd(int httpRetCode);
}
