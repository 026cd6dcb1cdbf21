// Stand-in of the ad SDK: one ad of the ad unit (campaign, format, advertised app).
package com.norvinex.adUnitJAR.adUnit;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;

import java.util.List;

public class Ad {

	public enum AFFlatAdType {
		AFFlatAdTypeSushi,
		AFFlatAdTypeUraMaki,
		AFFlatAdTypeSashimi_gm,
		AFFlatAdTypeSashimi_ge,
		AFFlatAdTypeSashimi_c,
		AFFlatAdTypeInvalid
	}

	// the ad unit's format names, in the order of AFFlatAdType
	private static final String[] FORMATS = { "modal", "modal_um", "ssm_gm", "ssm_ge", "ssm_c" };

	private long uid;
	private String format;
	private App app;

	public static class App {
		private long id;
		private String pkgName;
		private String iconURL;
		private List<String> screenShotURLs;
		private String displayableTitle;
		private String category;
		private String tagline;
		private String price;

		public long getId() {
			return id;
		}

		public String getPkgName() {
			return pkgName;
		}

		public String getIconURL() {
			return iconURL;
		}

		public List<String> getScreenShotURLs() {
			return screenShotURLs;
		}

		public String getDisplayableTitle() {
			return displayableTitle;
		}

		public String getCategory() {
			return category;
		}

		public String getTagline() {
			return tagline;
		}

		public String getPrice() {
			return price;
		}
	}

	public static AFFlatAdType getFlatAdTypeForModalAd(AFAdSDK.AFAdSDKModalType modalType) {
		return modalType == AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeUraMaki ? AFFlatAdType.AFFlatAdTypeUraMaki : AFFlatAdType.AFFlatAdTypeSushi;
	}

	public static AFFlatAdType getFlatAdTypeForInStreamAd(AFAdSDK.AFAdSDKSashimiFormat format) {
		return format == AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatExtended ? AFFlatAdType.AFFlatAdTypeSashimi_ge : AFFlatAdType.AFFlatAdTypeInvalid;
	}

	public long getUid() {
		return uid;
	}

	public App getApp() {
		return app;
	}

	public boolean isAdFormatOfType(AFFlatAdType type) {
		return type != AFFlatAdType.AFFlatAdTypeInvalid && FORMATS[type.ordinal()].equals(format);
	}
}
