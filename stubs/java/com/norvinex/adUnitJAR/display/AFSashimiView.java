// Stand-in of the ad SDK: its default in-stream ad view, a screenshot under the app's texts.
package com.norvinex.adUnitJAR.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;

public class AFSashimiView extends AFAdSDKSashimiView {

	private final ImageView mImage;
	private final TextView mText;
	private String mTitle = "";
	private String mCategory = "";
	private String mTagline = "";
	private String mPrice = "";

	public AFSashimiView(Context c, AFAdSDK.AFAdSizeProvider sizeProvider) {
		super(c, sizeProvider);
		mImage = new ImageView(c);
		mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mText = new TextView(c);
		mText.setTextColor(Color.WHITE);
		mText.setBackgroundColor(0xAA000000);
		addView(mText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	@Override
	public void setTitleText(String text) {
		mTitle = text;
		showTexts();
	}

	@Override
	public void setCategoryText(String text) {
		mCategory = text;
		showTexts();
	}

	@Override
	public void setTaglineText(String text) {
		mTagline = text;
		showTexts();
	}

	@Override
	public void setPriceText(String text) {
		mPrice = text;
		showTexts();
	}

	private void showTexts() {
		mText.setText(mTitle + " - " + mCategory + " - " + mPrice + "\n" + mTagline);
	}

	@Override
	protected void showAssets(Bitmap icon, Bitmap screenshot) {
		mImage.setImageBitmap(screenshot != null ? screenshot : icon);
	}
}
