// Stand-in of the ad SDK: the base view of an in-stream ("Sashimi") ad, sized by the app's size provider.
package com.norvinex.adUnitJAR.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;

public abstract class AFAdSDKSashimiView extends FrameLayout {

	public interface AFAdSDKSashimiAssetsReceivedListener {
		void onAssetsReceived();
	}

	public interface AFAdSDKSashimiDisplayListener {
		void onSashimiDisplayed();
	}

	private long mAppId;
	private boolean mAssetsReceived = false;
	private AFAdSDKSashimiAssetsReceivedListener mAssetsReceivedListener;
	private AFAdSDKSashimiDisplayListener mDisplayListener;

	public AFAdSDKSashimiView(Context c, AFAdSDK.AFAdSizeProvider sizeProvider) {
		super(c);
		AFAdSDK.AFAdSize size = sizeProvider.provideSize();
		setLayoutParams(new ViewGroup.LayoutParams(size.width, size.height));
	}

	public abstract void setTitleText(String text);
	public abstract void setCategoryText(String text);
	public abstract void setTaglineText(String text);
	public abstract void setPriceText(String text);

	// shows the downloaded images; the screenshot is null for formats without one
	protected abstract void showAssets(Bitmap icon, Bitmap screenshot);

	public void setAppDetails(long appId, long campaignUid, String pkgName, Ad.AFFlatAdType type, DefaultAFAdSDK sdk) {
		mAppId = appId;
	}

	public long getAdAppId() {
		return mAppId;
	}

	public void onAssetsReceived(Bitmap icon, Bitmap screenshot) {
		showAssets(icon, screenshot);
		mAssetsReceived = true;
		if (mAssetsReceivedListener != null) {
			mAssetsReceivedListener.onAssetsReceived();
		}
	}

	/**
	 * A listener set after the assets have arrived is told at once.
	 */
	public void setOnAssetsReceivedListener(AFAdSDKSashimiAssetsReceivedListener listener) {
		mAssetsReceivedListener = listener;
		if (mAssetsReceived && listener != null) {
			listener.onAssetsReceived();
		}
	}

	public void setOnDisplayListener(AFAdSDKSashimiDisplayListener listener) {
		mDisplayListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mDisplayListener != null) {
			mDisplayListener.onSashimiDisplayed();
		}
	}

	// the stand-in tracks no views or dismissals
	public void trackDismissal(boolean byUser) {
	}

	public void finish() {
		mAssetsReceivedListener = null;
		mDisplayListener = null;
	}

	public void internalCleanup() {
		removeAllViews();
	}
}
