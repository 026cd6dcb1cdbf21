// Stand-in of the ad SDK: an advertised app whose install is watched for.
package com.norvinex.adUnitJAR.sdkimpl;

import java.io.Serializable;

public class TrackedAppInstall implements Serializable {

	private final long mAppId;
	private final String mAppPackageName;

	public TrackedAppInstall(long appId, String appPackageName) {
		mAppId = appId;
		mAppPackageName = appPackageName;
	}

	public long getAppId() {
		return mAppId;
	}

	public String getAppPackageName() {
		return mAppPackageName;
	}
}
