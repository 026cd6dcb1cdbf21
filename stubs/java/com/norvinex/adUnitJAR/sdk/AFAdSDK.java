// Stand-in of the ad SDK: its public interface, as DefaultAFAdSDK implements it and the app and mediation call it.
package com.norvinex.adUnitJAR.sdk;

import android.content.Context;

import java.util.List;
import java.util.Map;

public interface AFAdSDK {

	enum AFSDKFeature {
		AFSDKFeatureEngage,
		AFSDKFeatureMonetization
	}

	enum AFAdSDKError {
		AFSDKErrorCodeUnknown,
		AFSDKErrorCodeInternalError,
		AFSDKErrorCodeLibraryNotInitialized,
		AFSDKErrorCodeInternetNotReachable,
		AFSDKErrorCodeAdvertisingBadCall,
		AFSDKErrorCodeAdvertisingCanceledByDeveloper,
		AFSDKErrorCodeMediationAdPlacementIdNotValid,
		AFSDKErrorCodeMediationNoAds,
		AFSDKErrorCodeMediationRequestFailed,
		AFSDKErrorCodeMediationCustomClassNotConformToInterface,
		AFSDKErrorCodeMediationCustomClassNotFound
	}

	enum AFAdSDKModalType {
		AFAdSDKModalTypeSushi,
		AFAdSDKModalTypeUraMaki
	}

	enum AFAdSDKSashimiFormat {
		AFAdSDKSashimiFormatExtended
	}

	interface AFAdSizeProvider {
		AFAdSize provideSize();
	}

	class AFAdSize {
		public int width;
		public int height;
	}

	String getAPIKey();
	AFAdSDK setAPIKey(String strApiKey);
	AFAdSDK setAPISecret(String strApiSecret);
	String getAPISecret();
	boolean isDebugModeEnabled();
	AFAdSDK setDebugModeEnabled(boolean use);
	AFAdSDK setVerboseLoggingEnabled(boolean use);
	boolean isVerboseLoggingEnabled();
	AFAdSDK setFeatures(List<AFSDKFeature> features);

	AFAdSDK setEventsDelegate(AFAdSDKEventsDelegate delegate);
	AFAdSDK addEventsDelegate(AFAdSDKEventsDelegate delegate);
	void removeEventsDelegate(AFAdSDKEventsDelegate delegate);

	void onStart(Context c);
	void onStop();
	AFAdSDK setAppContext(Context c);
	void prepare(Context c);
	boolean isInitialized();

	boolean areAdsLoaded();
	boolean cancelAllPendingAdRequests(AFAdSDKModalType modalType);
	boolean isModalAdDisplayingNow();
	void requestModalAd(AFAdSDKModalType modalType, Context c);
	boolean isAModalAdOfTypeAvailable(AFAdSDKModalType modalType);

	void trackEvent(int nEventType, Map<String, String> parameters);

	int numberOfSashimiAdsAvailableForFormat(AFAdSDKSashimiFormat format);
	AFAdSDKSashimiView sashimiViewForFormat(AFAdSDKSashimiFormat format, AFAdSizeProvider sizeProvider, Context c);
	AFAdSDKSashimiView sashimiViewForSubclass(Class<?> subclass, AFAdSizeProvider sizeProvider, Context c);
	void releaseSashimiView(AFAdSDKSashimiView view);

	void registerContext(Context c);
	void unRegisterContext(Context c);
}
