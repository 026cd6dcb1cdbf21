// Stand-in of the ad SDK: result of an ad image request.
package com.norvinex.adUnitJAR.adUnit;

public interface AFImageRequestEvents {
	void onImageRequestSuccess(AFImageRequest request);
	void onImageRequestFailure(AFImageRequest request);
}
