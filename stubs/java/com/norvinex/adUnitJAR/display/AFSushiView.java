// Stand-in of the ad SDK: its full-screen ("modal") ad view, the screenshot and the app's title; a tap closes it.
package com.norvinex.adUnitJAR.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;

public class AFSushiView extends FrameLayout {

	private final Ad mAd;
	private final DefaultAFAdSDK mSdk;

	public AFSushiView(Context c, Ad ad, Bitmap icon, Bitmap screenshot, DefaultAFAdSDK sdk) {
		super(c);
		mAd = ad;
		mSdk = sdk;
		setBackgroundColor(Color.BLACK);
		ImageView image = new ImageView(c);
		image.setImageBitmap(screenshot);
		addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		TextView title = new TextView(c);
		title.setTextColor(Color.WHITE);
		title.setText(ad.getApp().getDisplayableTitle());
		addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAdDismissed(true);
			}
		});
	}

	/**
	 * Removes the view and tells the SDK that the modal ad is over.
	 */
	public void onAdDismissed(boolean byUser) {
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		mSdk.onModalAdFinished(mAd.getApp().getId());
	}

	public void pause() {
	}

	public void resume() {
	}
}
