// Stand-in of the ad SDK: its log messages.
package com.norvinex.adUnitJAR.utils;

public enum AFAdSDKMsgs {
	AFSDKGenericVarValueAsString("%s: %s"),
	AFSDKMsgNumberOfAds("%d ads in the ad unit"),
	AFSDKMsgJSONParseResultedInNullObject("ad unit parse gave no ads list"),
	AFSDKMsgInitializingAdUnitLib("initializing the ad unit lib"),
	AFSDKMsgExceptionDuringDownload("exception during download: "),
	AFSDKMsgNoURLReachability("server not reachable, retry in %d s, at most %d retries, %d left"),
	AFSDKMsgTryingAdUnitDownload("trying the ad unit download"),
	AFSDKMsgDownloadFailed("download failed. "),
	AFSDKMsgMaxDownloadFailedTriesExcceded("more than %d failed downloads"),
	AFSDKMsgAdRequestRemovedFromQueue("ad request of type %s removed from the queue"),
	AFSDKMsgRemoveFromEmptyAdRequestQueue("no ad request in the queue to remove");

	private final String mDescription;

	AFAdSDKMsgs(String description) {
		mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}
}
