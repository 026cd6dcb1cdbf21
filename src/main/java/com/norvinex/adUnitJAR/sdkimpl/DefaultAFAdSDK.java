package com.norvinex.adUnitJAR.sdkimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norvinex.adUnitJAR.adUnit.AFAdRequest;
import com.norvinex.adUnitJAR.adUnit.AFImageRequest;
import com.norvinex.adUnitJAR.adUnit.AFImageRequestEvents;
import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.adUnit.AdUnit;
import com.norvinex.adUnitJAR.adUnit.adFormats.AdFormat;
import com.norvinex.adUnitJAR.display.AFSashimiView;
import com.norvinex.adUnitJAR.display.AFSushiView;
import com.norvinex.adUnitJAR.exceptions.AFAdAlreadyDisplayedException;
import com.norvinex.adUnitJAR.exceptions.AFAdDownloadCancelledException;
import com.norvinex.adUnitJAR.exceptions.AFAdMaxDownloadRetriesExceedException;
import com.norvinex.adUnitJAR.exceptions.AFNoAdException;
import com.norvinex.adUnitJAR.exceptions.AFNoInternetException;
import com.norvinex.adUnitJAR.exceptions.AfAdRequestBadCallException;
import com.norvinex.adUnitJAR.mediation.AFMedBannerView;
import com.norvinex.adUnitJAR.mediation.AFMedInterstitial;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;
import com.norvinex.adUnitJAR.utils.AFAdSDKMsgs;
import com.norvinex.adUnitJAR.utils.AFNetwork;
import com.norvinex.adUnitJAR.utils.AFURL;
import com.norvinex.adUnitJAR.utils.AFUtils;
import com.norvinex.appbooster.jar.af_AdvertisingIdClient;
import com.norvinex.appbooster.jar.af_Log;
import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.appbooster.jar.tools.af_Network;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default implementation of the {@link AFAdSDK} public API.
 *
 */
public class DefaultAFAdSDK implements AFAdSDK, AFAdSDKDownloadEvents, AFAdSDKPrivateDownloadEvents, AFAdSDKPrivateAdDisplayEvents {

	// string representing the class's name
	private static final String CLASS_TAG = "DefaultAFAdSDK";

	private static final int ADEVENTS_PUBLISH_INTERVAL_SECONDS = 15;			// world time interval between successive periodic ad events publish tasks, in seconds
	private static final int APPINSTALLS_VERIFY_INTERVAL_SECONDS = 45;			// world time interval between successive periodic app install verification tasks, in seconds

	private static final int DEFAULT_ADUNIT_TTL_SECONDS = 10;					// initial ad unit download interval
	private static final int DOWNLOAD_MAX_FAILED_RETRIES = 10;					// max number of failed ad unit downloads
	private static final int DOWNLOAD_RETRY_INTERVAL_SECONDS = 5;				// interval between ad unit download retries, in seconds

	private static final int MAX_EVENTS_PER_PAYLOAD = 30;						// max number of events to send in one batch
	private static final int MAX_MISSED_OPPORTUNITIES_PER_PAYLOAD = 10;			// max number of missed opportunities to send in one batch
	private static final int GLOBAL_MISSED_OPPORTUNITY_SECONDS = 10;			// number of seconds to wait before reporting a session-wide missed opportunity

	private List<AFAdSDK.AFSDKFeature> mFeatures = Arrays.asList(AFAdSDK.AFSDKFeature.AFSDKFeatureEngage, AFAdSDK.AFSDKFeature.AFSDKFeatureMonetization);
	private boolean mEngagementEnabled = false;
	private boolean mMonetizationEnabled = false;
	private boolean mTextStringsRequested = false;

	private int mCallers = 0;

	// interface to the application context
	private Context mContext;

	// indicates that the SDK / ad unit lib has already been prepared
	private boolean isPrepared = false;

	// indicates that the SDK / ad unit lib has already been initialized
	private boolean isInitialized = false;

	// indicates that the lib init has been attempted
	private boolean isLibInitCompleted = false;

	// the ad unit retrieved by the library
	private AdUnit adUnit;

	// indicates that the ad unit was retrieved and contains a non-zero set of valid ads
	private boolean areAdsLoaded = false;

	// indicates debug mode, reported in the ad unit URL; disables capping and missed opportunities tracking
	private boolean isDebugModeEnabled = false;

	// indicates that verbose logging is enabled
	private boolean isVerboseLoggingEnabled = false;

	// delegates notified of SDK events
	private AFAdSDKEventsDelegate adEventsDelegate;
	private ArrayList<AFAdSDKEventsDelegate> adEventsDelegateList = new ArrayList<AFAdSDKEventsDelegate>();

	// The SDK API key to be used to communicate with the WS
	private String apiKey;
	
	// The SDK API secret
	private String apiSecret;

	// URL used to download the ad unit
	private String downloadURL;

	// Queue of ad requests awaiting ad unit download finish
	private Queue<AFAdRequest> adRequestQueue = new ConcurrentLinkedQueue<AFAdRequest> ();
	
	// Queue of matching modal type ads found and waiting to be displayed or included in a new ad request
	private Queue<Ad> matchingModalAds = new ConcurrentLinkedQueue<Ad>();
	
	// Queue of matching in-stream ads found and waiting to be displayed or included in a new ad request
	private Queue<Ad> matchingInStreamAds = new ConcurrentLinkedQueue<Ad>();
	
	private boolean jniFeaturesEnabled = false;
	
	private int nAdDownloadFailedTries;

	private long lastDownloadStartTime;

	// image requests currently managed, keyed by app ID
	private Map<String,AFImageRequest> imageRequests = new HashMap<String,AFImageRequest>();
	
	// ads waiting for images to finish downloading before display
	private List<Ad> adsWaitingOnImage = new ArrayList<Ad>();

	// ads currently displayed with available assets
	private List<Ad> displayedInStreamAds = new ArrayList<Ad>();
	
	// existing sashimi views, that have been created and opened
	private List<AFAdSDKSashimiView> activeSashimiViews = new ArrayList<AFAdSDKSashimiView>();
	
	// matching application contexts set by user app
	private Map<String, Context> m_appContexts = new HashMap<String, Context>();

	private String mDeviceUUID = "";
	private String mExtUserValue = "";
	
	private long previousDownloadInterval = DEFAULT_ADUNIT_TTL_SECONDS;
	private long currentDownloadInterval = DEFAULT_ADUNIT_TTL_SECONDS;
	
	// indicates a modal ad is being displayed
	private boolean isModalAdDisplayingNow = false;

	// view used to display modal ads
	private AFSushiView mModalSushiView = null;
	
	// set if some in-stream ads are found, even if they are not satisfying requests
	private boolean areInStreamAdsAvailable = false;

	// in-stream ads of the last downloaded ad unit
	private Queue<Ad> inStreamAds;

	// events publisher
	private ScheduledExecutorService mEventsPublisher;
	
	// app installs verifier
	private ScheduledExecutorService mAppInstallsVerifier;
	
	// content of this queue should be regularly sent on the network
	private List<TrackedEvent> mPendingEvents = new ArrayList<TrackedEvent>();
	
	// content of this queue is handled by the publisher task and can be modified from it only between publish tasks
	private List<TrackedEvent> mSendingEvents = new ArrayList<TrackedEvent>();
	
	// indicates if the events publisher is currently running or not
	private boolean mIsSendingEventsNow = false;
	
	private List<TrackedAppInstall> mPendingAppInstalls = new ArrayList<TrackedAppInstall>();
	
	private List<TrackedAppInstall> mSendingAppInstalls = new ArrayList<TrackedAppInstall>();
	
	private List<TrackedAppInstall> mReportedAppInstalls = new ArrayList<TrackedAppInstall>();
	
	private boolean mIsSendingAppInstalls = false;
	
	// indicates if capping is enabled or not
	private boolean mIsCappingEnabled = true;
	
	// indicates if missed opportunities tracking is enabled or not
	private boolean mAreMissedOpportunitiesTracked = true;
	
	private boolean mGlobalMissedOpportunityReported = false;
	
	private boolean mGlobalMissedOpportunityTimerSuspended = false;
	
	// daily capping data
	private DailyCappingData mDailyCappingData = new DailyCappingData();
	
	// all-time capping data
	private AllTimeCappingData mAllTimeCappingData = new AllTimeCappingData();
	
	// missed opportunities data
	private MissedOpportunitiesData mMissedOpportunitiesData = new MissedOpportunitiesData();

	private boolean mIsSendingMissedOpportunitiesNow = false;

	
	class GlobalMissedOpportunityTimerTask extends TimerTask {
		@Override
		public void run() {
			if (mGlobalMissedOpportunityTimer!=null) {
				mGlobalMissedOpportunityTimer.cancel();
				mGlobalMissedOpportunityTimer = null;
			}
			addGlobalMissedOpportunity();
		}
	}
	
	private Timer mGlobalMissedOpportunityTimer;

	/**
	 * Constructor, prints out the SDK version and build identification.
	 */
	public DefaultAFAdSDK () {
		af_Log.v(CLASS_TAG, "SDK version "+getSDKVersion()+" build "+getSDKBuild());
	}

	/**
	 * Getter for the adUnit synchronized property.
	 * @return the adUnit
	 */
	public synchronized AdUnit getAdUnit() {
		return adUnit;
	}

	/**
	 * Sets the ad unit, notifies delegates when it contains ads and updates the download interval.
	 */
	private synchronized AFAdSDK setAdUnit(AdUnit adUnit) {
		this.adUnit = adUnit;
		if (this.adUnit != null) {
			List<Ad> ads = this.adUnit.getAds();
			if (ads != null) {
				af_Log.d(CLASS_TAG, String.format(AFAdSDKMsgs.AFSDKGenericVarValueAsString.getDescription(), "downloadJSonStr", AFUtils.asJSonStr(adUnit)));
				int nAds = this.adUnit.getAds().size();
				af_Log.d(CLASS_TAG, String.format(AFAdSDKMsgs.AFSDKMsgNumberOfAds.getDescription(), nAds));
				if (nAds>0) {
					areAdsLoaded = true;
					if(adEventsDelegate != null){
						adEventsDelegate.onAdsLoaded();
					}
					for (AFAdSDKEventsDelegate curDelegate : this.adEventsDelegateList) {
						curDelegate.onAdsLoaded();
					}					
					if (jniFeaturesEnabled) {
						afadunitnative.onSdkEvent(1);
					}
				}
			} else {
				areAdsLoaded = false;
				af_Log.d(CLASS_TAG, AFAdSDKMsgs.AFSDKMsgJSONParseResultedInNullObject.getDescription());
			}
			previousDownloadInterval = currentDownloadInterval;
			currentDownloadInterval = this.adUnit.getTtl();
		}
		return this;
	}

	public String getDeviceID() {
		return mDeviceUUID;
	}

	@Override
	public String getAPIKey() {
		return this.apiKey;
	}

	@Override
	public AFAdSDK setAPIKey(String strApiKey) {
		this.apiKey = strApiKey;
		return this;
	}

	@Override
	public AFAdSDK setAPISecret(String strApiSecret) {
		this.apiSecret = strApiSecret;
		return this;
	}

	@Override
	public String getAPISecret() {
		return this.apiSecret;
	}
	
	@Override
	public boolean isDebugModeEnabled() {
		return this.isDebugModeEnabled;
	}

	@Override
	public AFAdSDK setDebugModeEnabled(boolean use) {
		synchronized(this) {
			boolean bWasEnabled = this.isDebugModeEnabled;
			this.isDebugModeEnabled = use;
			// disable capping and missed opportunities tracking in debug mode
			mIsCappingEnabled = !this.isDebugModeEnabled;
			mAreMissedOpportunitiesTracked = !this.isDebugModeEnabled;
			// enable verbose output in debug mode
			af_Log.m_logDebugMessages = this.isVerboseLoggingEnabled = this.isDebugModeEnabled;
			// init SDK again if debug mode changed and ad unit was initialized
			if (bWasEnabled != this.isDebugModeEnabled && this.isPrepared && this.areAdsLoaded()) {
				Context c = this.mContext;
				af_Log.d(CLASS_TAG, "reset SDK, debug mode enabled: "+this.isDebugModeEnabled);
				this.isPrepared = false;
				this.isInitialized = false;
				this.isLibInitCompleted = false;
				this.areAdsLoaded = false;
				this.adRequestQueue = new ConcurrentLinkedQueue<AFAdRequest> ();
				this.matchingModalAds = new ConcurrentLinkedQueue<Ad>();
				this.matchingInStreamAds = new ConcurrentLinkedQueue<Ad>();
				this.prepare(c);
			}
			return this;
		}
	}

	@Override
	public AFAdSDK setVerboseLoggingEnabled(boolean use) {
		this.isVerboseLoggingEnabled = use;
		af_Log.m_logDebugMessages = use;
		return this;
	}

	@Override
	public boolean isVerboseLoggingEnabled() {
		return this.isVerboseLoggingEnabled;
	}

	@Override
	public AFAdSDK setFeatures(List<AFSDKFeature> features) {
		this.mFeatures = features;
		return this;
	}
	
	/**
	 * Getter for the Singular adEventsDelegate property.
	 *
	 * @return the adEventsDelegate
	 */
	public AFAdSDKEventsDelegate getEventsDelegate() {
		return this.adEventsDelegate;
	}

	/**
	 * Setter for the singular event delegate.
	 *
	 * @param delegate the delegate to be set
	 */
	@Override
	public AFAdSDK setEventsDelegate(AFAdSDKEventsDelegate delegate) {
		this.adEventsDelegate = delegate;
		return this;
	}

	/**
	 * Getter for the list of delegates for events the AdSDK.
	 *
	 * @return the events delegates list
	 */
	public List<AFAdSDKEventsDelegate> getEventsDelegateList() {
		return this.adEventsDelegateList;
	}

	/**
	 * Method to add to the list of events delegates (only if not already inside).
	 *
	 * @param delegate the delegate to be put in the list
	 */
	@Override
	public AFAdSDK addEventsDelegate(AFAdSDKEventsDelegate delegate) {
		try {
			if (!adEventsDelegateList.contains(delegate)) {
				adEventsDelegateList.add(delegate);
			}
		} catch (Exception e) {
		}
		return this;
	}

	/**
	 * Removes delegate from the list.
	 *
	 * @param delegate the delegate
	 */
	@Override
	public void removeEventsDelegate(AFAdSDKEventsDelegate delegate) {
		try {
			if (adEventsDelegateList.contains(delegate)) {
				adEventsDelegateList.remove(delegate);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Get the version string.
	 *
	 * @return the version
	 */
	public String getSDKVersion() {
		return "2.1.3";
	}

	/**
	 * Get the build identification string.
	 *
	 * @return build identification
	 */
	public String getSDKBuild() {
		return "5415149";
	}

	/**
	 * Tells if the ad unit lib was initialized or not.
	 *
	 * @return if the lib was initialized or not
	 */
	public boolean isInitialized() {
		return this.isInitialized;
	}

	/**
	 * Called when the lib init task succeeds.
	 */
	private void setInitialized() {
		this.isInitialized = true;
		if(this.adEventsDelegate != null){
			this.adEventsDelegate.onAdUnitInitialized();
		}
		for (AFAdSDKEventsDelegate curDelegate : this.adEventsDelegateList) {
			curDelegate.onAdUnitInitialized();
		}
		if (jniFeaturesEnabled) {
			afadunitnative.onSdkEvent(2);
		}
	}

	private String getDeviceUUID() {
		SharedPreferences prefs = mContext.getSharedPreferences("kanji_device_id", Context.MODE_PRIVATE);
		String id = prefs.getString("device_id_str", null);
		UUID uuid = UUID.randomUUID();
		if (id != null) {
			af_Log.v(CLASS_TAG, "Device ID: read from preferences");
			uuid = UUID.fromString(id);
		} else {
			String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			af_Log.v(CLASS_TAG, "Device ID: ANDROID_ID="+androidId);
			try {
				// ignore a known non-unique ANDROID_ID value
				if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
					af_Log.v(CLASS_TAG, "Device ID: use ANDROID_ID");
					uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
				} else {
					af_Log.v(CLASS_TAG, "Device ID: use random number");
					uuid = UUID.randomUUID();
				}
			} catch (UnsupportedEncodingException e) {
			}
			prefs.edit().putString("device_id_str", uuid.toString()).commit();
		}
		return uuid.toString();
	}

	/**
	 * Generates the ad unit download URL, filled with SDK, device and network parameters.
	 *
	 * @return the URL to be sent to the Web Service
	 */
	public String generateURL() {
		String strDeviceLang = "";
		String strDensity = "ldpi";
		String strDeviceType = "phone";
		String strOperatorName = "";
		String strNetworkType = "";
		String strNetworkSubType = "";
		String strNetworkIsRoaming = "0";
		try {
			// get device language
			strDeviceLang = mContext.getResources().getConfiguration().locale.getLanguage();
			// get the screen density, will be different on tablets
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			if (wm!=null) {
				Display display = wm.getDefaultDisplay();
				if (display!=null) {
					DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics(dm);
					switch (dm.densityDpi) {
						case DisplayMetrics.DENSITY_LOW: strDensity="ldpi"; break;
						case DisplayMetrics.DENSITY_MEDIUM: strDensity="mdpi"; break;
						case DisplayMetrics.DENSITY_HIGH: strDensity="hdpi"; break;
						case DisplayMetrics.DENSITY_XHIGH: strDensity="xhdpi"; break;
						case DisplayMetrics.DENSITY_XXHIGH: strDensity="xxhdpi"; break;
						case DisplayMetrics.DENSITY_TV: strDensity="tv"; break;
						case DisplayMetrics.DENSITY_400: strDensity="400"; break;
						case DisplayMetrics.DENSITY_XXXHIGH: strDensity="xxxhdpi"; break;
						default: break;
					}
					double x = Math.pow(dm.widthPixels/dm.xdpi,2);
					double y = Math.pow(dm.heightPixels/dm.ydpi,2);
					Double fInches = Math.sqrt(x+y);
					if (fInches>=6.5 && AFUtils.areLandscapeAdsAllowed()) {
						strDeviceType = "tablet";
					}
				}
			}
			// get network information only when network is available
			// first look for Bluetooth network info, override it with mobile info, then with Wi-Fi / WiMAX info, handle roaming
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
			int i;
			for (i=0;i<networkInfo.length;i++) {
				if (networkInfo[i].getType() == ConnectivityManager.TYPE_BLUETOOTH && networkInfo[i].isConnected()) {
					strNetworkType = networkInfo[i].getTypeName();
					strNetworkSubType = networkInfo[i].getSubtypeName();
					if (networkInfo[i].isRoaming()) {
						strNetworkIsRoaming = "1";
					} else {
						strNetworkIsRoaming = "0";
					}
				}
			}
			for (i=0;i<networkInfo.length;i++) {
				int nType = networkInfo[i].getType();
				if ((nType == ConnectivityManager.TYPE_MOBILE || nType == ConnectivityManager.TYPE_MOBILE_DUN ||
						nType == ConnectivityManager.TYPE_MOBILE_HIPRI || nType == ConnectivityManager.TYPE_MOBILE_MMS ||
						nType == ConnectivityManager.TYPE_MOBILE_SUPL) &&
						networkInfo[i].isConnected()) {
					strNetworkType = networkInfo[i].getTypeName();
					strNetworkSubType = networkInfo[i].getSubtypeName();
					if (networkInfo[i].isRoaming()) {
						strNetworkIsRoaming = "1";
					} else {
						strNetworkIsRoaming = "0";
					}
				}
			}
			for (i=0;i<networkInfo.length;i++) {
				int nType = networkInfo[i].getType();
				if ((nType == ConnectivityManager.TYPE_WIFI || nType == ConnectivityManager.TYPE_WIMAX) &&
						networkInfo[i].isConnected()) {
					strNetworkType = networkInfo[i].getTypeName();
					strNetworkSubType = networkInfo[i].getSubtypeName();
					if (networkInfo[i].isRoaming()) {
						strNetworkIsRoaming = "1";
					} else {
						strNetworkIsRoaming = "0";
					}
				}
			}
			// get the operator name
			TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			strOperatorName = telephonyManager.getNetworkOperatorName();
		}
		catch (Exception e) {
			// keep the values gathered so far
		}
		// generate the URL parameter
		AFURL afUrl = AFURL.getInstance();
		afUrl.replaceParam("[SDK_TOKEN]", getAPIKey());
		afUrl.replaceParam("[SDK_VERSION]", getSDKVersion());
		afUrl.replaceParam("[ADUNIT_VERSION]", "1.0");
		afUrl.replaceParam("[ADUNIT_DEBUG]", this.isDebugModeEnabled?"1":"0");
		afUrl.replaceParam("[APP_VERSION]", "2.0");
		afUrl.replaceParam("[DEVICE_LANG]", strDeviceLang);
		afUrl.replaceParam("[DEVICE_DATE]", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
		// device brand and model
		afUrl.replaceParam("[DEVICE_BRAND]", Build.MANUFACTURER);
		afUrl.replaceParam("[DEVICE_ID_MODEL]", Build.MODEL);
		// get the screen density, will be different on tablets
		afUrl.replaceParam("[DEVICE_SCREEN_DENSITY]", strDensity);
		afUrl.replaceParam("[DEVICE_TYPE]", strDeviceType);
		// the advertising ID or the generated device UUID
		afUrl.replaceParam("[DEVICE_ID]", getDeviceID());
		afUrl.replaceParam("[DEVICE_ID_IS_ADVERTISER_ID]", "0");
		// the OS release version
		afUrl.replaceParam("[DEVICE_OS]", Build.VERSION.RELEASE);
		afUrl.replaceParam("[NETWORK_PROVIDER]", strOperatorName);
		afUrl.replaceParam("[NETWORK_TYPE]", strNetworkType);
		afUrl.replaceParam("[NEWORK_SUBTYPE]", strNetworkSubType);
		afUrl.replaceParam("[NETWORK_IS_ROAMING]", strNetworkIsRoaming);
		return afUrl.generateURL();
	}

	/**
	 * Loads the stored data and starts the lib init task in a background thread.
	 * @param c
	 */
	private void init(Context c) {
		// save the app context
		this.mContext = c;
		loadEvents();
		loadCapping();
		loadMissedOpportunities();
		final DefaultAFAdSDK sdk = this;
        new Thread(new Runnable() {
			@Override
			public void run() {
		        Looper.prepare();
				try {
					af_AdvertisingIdClient.AdInfo adInfo = af_AdvertisingIdClient.getAdvertisingIdInfo(mContext);
					mDeviceUUID = adInfo.getId();
				} catch (Exception e) {
					af_Log.v(CLASS_TAG, "Exception using af_AdvertisingIdClient: "+e.toString());
					mDeviceUUID = getDeviceUUID();
				}
				// this must be called AFTER getting the device UUID
				downloadURL = generateURL();
		        af_Log.d(CLASS_TAG,AFAdSDKMsgs.AFSDKMsgInitializingAdUnitLib.getDescription()+" from "+downloadURL);
		        // init the library by first downloading the library init task
				new AFNetwork.LibInitAsyncTask(sdk, mContext).execute(downloadURL);
		        Looper.loop();
			}
        }).start();
	}

	@Override
	public void onStart(Context c) {
		synchronized (this) {
			if (mCallers == 0) {
				af_Log.d(CLASS_TAG, "start");
				if (c != null) {
					AFNetwork.onStart(c.getApplicationContext(), this);
				}
				if (mEngagementEnabled) {
					af_NotificationsManager.resume(c);
				}
				// dismiss existing MA if any was not properly closed
				if (this.isModalAdDisplayingNow()) {
					mModalSushiView.onAdDismissed(false);
				}
				mEventsPublisher = Executors.newSingleThreadScheduledExecutor();
				mEventsPublisher.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						publishEvents();
						publishMissedOpportunities();
					}
				}, 0L, ADEVENTS_PUBLISH_INTERVAL_SECONDS, TimeUnit.SECONDS);
				mAppInstallsVerifier = Executors.newSingleThreadScheduledExecutor();
				mAppInstallsVerifier.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						verifyAppInstalls();
					}
				}, 0L, APPINSTALLS_VERIFY_INTERVAL_SECONDS, TimeUnit.SECONDS);
				if (this.mGlobalMissedOpportunityTimerSuspended) {
					this.mGlobalMissedOpportunityTimerSuspended = false;
					if (mGlobalMissedOpportunityTimer!=null) {
						mGlobalMissedOpportunityTimer.cancel();
					}
					af_Log.d(CLASS_TAG, "resume global missed opportunity timer");
					mGlobalMissedOpportunityTimer = new Timer();
					mGlobalMissedOpportunityTimer.schedule(new GlobalMissedOpportunityTimerTask(),
						GLOBAL_MISSED_OPPORTUNITY_SECONDS*1000);
				}
				if (mModalSushiView!=null) {
					mModalSushiView.resume();
				}
				AFMedInterstitial.resume();
				AFMedBannerView.resume();
				// Get user customized texts
				if (!mTextStringsRequested) {
					mTextStringsRequested = true;
					new getTextStringsTask(c).execute();
				}
			}
			mCallers++;
		}
	}

	@Override
	public void onStop() {
		synchronized (this) {
			if (mCallers > 0) mCallers--;
			if (mCallers == 0) {
				af_Log.d(CLASS_TAG, "stop");
				if (this.mAppInstallsVerifier != null) {
					this.mAppInstallsVerifier.shutdown();
					this.mAppInstallsVerifier = null;
				}
				if (this.mEventsPublisher != null) {
					this.mEventsPublisher.shutdown();
					this.mEventsPublisher = null;
				}
				// try to publish new analytics right away in background
				publishEvents();
				publishMissedOpportunities();
				AFMedBannerView.pause();
				AFMedInterstitial.pause();
				AFNetwork.onStop();
				synchronized(this) {
					if (mModalSushiView!=null) {
						mModalSushiView.pause();
					}
					if (mGlobalMissedOpportunityTimer!=null) {
						mGlobalMissedOpportunityTimer.cancel();
						mGlobalMissedOpportunityTimer = null;
						this.mGlobalMissedOpportunityTimerSuspended = true;
						af_Log.d(CLASS_TAG, "suspend global missed opportunity timer");
					}
					this.mGlobalMissedOpportunityReported = false;
				}
				if (mEngagementEnabled) {
					af_NotificationsManager.pause();
				}
			}
		}
	}
	
	/**
	 * Implementing method of the listener interface for the LibInitAsyncTask inner task.
	 * @param ex The exception object to retrieve information about the error cause.
	 */
	@Override
	public void onLibInitTaskFailure(Exception ex) {
		synchronized (this) {
			this.isLibInitCompleted = true;
		}
		if (!AFNetwork.checkInternetConnection(mContext)) {
			String msg = AFAdSDKMsgs.AFSDKMsgExceptionDuringDownload.getDescription()+ex.getMessage()+","+
			AFAdSDKMsgs.AFSDKMsgNoURLReachability.getDescription();
			af_Log.e(CLASS_TAG, String.format(msg, DOWNLOAD_RETRY_INTERVAL_SECONDS, DOWNLOAD_MAX_FAILED_RETRIES, DOWNLOAD_MAX_FAILED_RETRIES-nAdDownloadFailedTries));
		}
	}

	/**
	 * Implementing method of the listener interface for the LibInitAsyncTask inner task.
	 */
	@Override
	public void onLibInitTaskSuccess() {
		synchronized(this) {
			setInitialized();
			this.isLibInitCompleted = true;
		}
		af_Log.i(CLASS_TAG, "adUnitLibInit Success");

		try {
			this.tryAdUnitDownload();
		} catch (Exception e) {
			af_Log.i(CLASS_TAG, "Exception downloading the ads payload: "+ e.toString());
		}
	}

	@Override
	public void onNetworkConnectivityChange(boolean bConnected) {
		af_Log.d(CLASS_TAG, "network connectivity now available: "+bConnected);
		synchronized (this) {
			if (!this.isInitialized() && this.isLibInitCompleted && bConnected) {
				af_Log.d(CLASS_TAG, "try initializing again");
				init(this.mContext);
			} else if (this.isInitialized() && this.isLibInitCompleted && this.getAdUnit()==null && bConnected) {
				af_Log.d(CLASS_TAG, "try downloading ad unit again");
				try {
					tryAdUnitDownload();
				} catch (Exception e) {
					af_Log.i(CLASS_TAG, "Exception downloading the ads payload: "+ e.toString());
				}
			}
		}
	}

	/**
	 * Gives the AdSDK the context in which your app is running.
	 * Follow up calls will simply replace this context.
	 *
	 * @param c the context to be set
	 */
	@Override
	public AFAdSDK setAppContext(Context c) {
		af_Log.d(CLASS_TAG, "setAppContext");
		this.mContext = c;
		return this;
	}

	/**
	 * Initializes the enabled SDK features with the context in which your app is running.
	 * Follow up calls will be ignored.
	 *
	 * @param c the context to be set
	 */
	@Override
	public void prepare(Context c) {
		if (!this.isPrepared) {
			this.isPrepared = true;
			// first init engagement features if any is required
			mEngagementEnabled = false;
			mMonetizationEnabled = false;
			for ( AFSDKFeature feature : mFeatures ) {
				switch (feature) {
					case AFSDKFeatureEngage:
						af_Log.d(CLASS_TAG, "engagement features enabled");
						mEngagementEnabled = true;
						break;
					case AFSDKFeatureMonetization:
						af_Log.d(CLASS_TAG, "monetization features enabled");
						mMonetizationEnabled = true;
						break;
					default:
						break;
				}
			}
			if (mEngagementEnabled) {
				af_NotificationsManager.init(c, this.getAPIKey(), mEngagementEnabled);
				if (af_NotificationsManager.sdkOK()) {
					if(this.adEventsDelegate != null){
						this.adEventsDelegate.onEngageSDKInitialized();
					}
					for (AFAdSDKEventsDelegate curDelegate : this.adEventsDelegateList) {
						curDelegate.onEngageSDKInitialized();
					}
				}
				if (jniFeaturesEnabled) {
					afadunitnative.onSdkEvent(3);
				}
			} else {
				// send data for simplified install detection
				af_NotificationsManager.sendDeviceDataOnInstall(c, this.getAPIKey());
			}
			// then do ad unit downloader init if needed
			if (mMonetizationEnabled) {
				this.init(c);
			}
		}
	}

	/**
	 * Starts the download of the ad unit.
	 */
	private void tryAdUnitDownload() {
		af_Log.i(CLASS_TAG, String.format(AFAdSDKMsgs.AFSDKMsgTryingAdUnitDownload.getDescription()));
		lastDownloadStartTime = System.currentTimeMillis();
		if (AFNetwork.checkInternetConnection(mContext)) {
			new AFNetwork.DownloadAdsAsyncTask(this).execute(downloadURL);
		} else {
			throw new AFNoInternetException();
		}
	}
	
	/**
	 * Starts downloading the screenshot and icon of the given ad, or adds the listener to a running request.
	 * @param forAd
	 * @param listener
	 */
	private void requestAdImageBitmaps(Ad forAd, AFImageRequestEvents listener) {
		AFImageRequest imageReq = this.imageRequests.get(Long.valueOf(forAd.getApp().getId()).toString());
		if (imageReq==null) {
			imageReq = new AFImageRequest(mContext,forAd.getApp().getId());
			imageReq.addListener(listener);
			try {
				imageReq.addImageForDownload(forAd.getApp().getScreenShotURLs().get(0));
			} catch(Exception e) {}
			try {
				imageReq.addImageForDownload(forAd.getApp().getIconURL());
			} catch(Exception e) {}

			this.imageRequests.put(Long.valueOf(forAd.getApp().getId()).toString(), imageReq);
			imageReq.download();
		} else if (!imageReq.isCompleted()) {
			imageReq.addListener(listener);
		}
	}
	
	/**
	 * Retrieves the downloaded image for the given ad and URL.
	 * @param ad
	 * @param imageUrl
	 * @return the image, or null if not available
	 */
	private Bitmap getAdImageBitmap(Ad ad, String imageUrl) {
		Bitmap image = null;
		AFImageRequest imageReq = this.imageRequests.get(Long.valueOf(ad.getApp().getId()).toString());
		if (imageReq!=null) {
			image = imageReq.getImageBitmapForUrl(imageUrl);
		}
		return image;
	}

	/**
	 * Flush image bitmaps for the given ad app ID.
	 * @param nAppId
	 */
	private void flushAdImageBitmaps(long nAppId) {
		String strAppIdKey = Long.valueOf(nAppId).toString();

		// check if there are images for this app
		boolean bImagesInUse = false;

		// retrieve corresponding image request object
		AFImageRequest imageReq = this.imageRequests.get(strAppIdKey);
		if (imageReq!=null && imageReq.isCompleted()) {

			// check if ads are still waiting for images of this app
			int nAdsToCheck = this.adsWaitingOnImage.size();
			for (int i=0;!bImagesInUse && i<nAdsToCheck;i++) {
				Ad checkedAd = this.adsWaitingOnImage.get(i);
				if (checkedAd.getApp().getId()==nAppId) {
					bImagesInUse = true;
				}
			}

			// check if still living sashimi views are using images of this app
			nAdsToCheck = this.activeSashimiViews.size();
			for (int i=0;!bImagesInUse && i<nAdsToCheck;i++) {
				AFAdSDKSashimiView checkedView = this.activeSashimiViews.get(i);
				if (checkedView.getAdAppId()==nAppId) {
					bImagesInUse = true;
				}
			}

			// check if the currently displayed in-stream ads contain the ad for the given app
			nAdsToCheck = this.displayedInStreamAds.size();
			for (int i=0;!bImagesInUse && i<nAdsToCheck;i++) {
				Ad checkedAd = this.displayedInStreamAds.get(i);
				if (checkedAd.getApp().getId()==nAppId) {
					bImagesInUse = true;
				}
			}

			// if images are not in use, flush them and delete the image request object
			if (!bImagesInUse) {
				this.imageRequests.remove(strAppIdKey);
				imageReq.finish();
			}

		} /* else --> still not finish operation, unable to flush */
	}

	/**
	 * Implementing method of the download events interface.
	 * Parses the ad unit, notifies delegates of available ads and processes pending ad requests.
	 * @param jSonStr The result string in JSON data exchange format.
	 */
	@Override
	public void onDownloadSuccess(String jSonStr) {
		af_Log.d(CLASS_TAG, jSonStr);
		try {
			this.setAdUnit(AdUnit.parseFromJSon(jSonStr));
			// Store the Ads for later use as Modal Ads
			this.modalAds = this.adUnit.getModalAds();
			if (this.modalAds.size()>0) {
				// notify app
				if(this.adEventsDelegate != null){
					this.adEventsDelegate.onModalAdAvailable();
				}
				for (AFAdSDKEventsDelegate curDelegate : this.adEventsDelegateList) {
					curDelegate.onModalAdAvailable();
				}
			}
			if (this.modalAds.size()>0 && jniFeaturesEnabled) {
				afadunitnative.onSdkEvent(4);
			}
			// Store the Ads for later use as InStream Ads
			this.inStreamAds = this.adUnit.getInStreamAds();
			if (this.inStreamAds.size()>0) {
				af_Log.d(CLASS_TAG, this.inStreamAds.size()+" in-stream ads received in ad unit");
			}
			if (!this.areInStreamAdsAvailable && this.inStreamAds.size()>0) {
				this.areInStreamAdsAvailable = true;
				// notify app
				if(this.adEventsDelegate != null){
					this.adEventsDelegate.onInStreamAdAvailable();
				}
				for (AFAdSDKEventsDelegate curDelegate : this.adEventsDelegateList) {
					curDelegate.onInStreamAdAvailable();
				}
			}
			// Now that this.adUnit has the newly fetched adUnit, let's process all the request in the this.adRequestQueue, if there are any
			af_Log.d(CLASS_TAG, "Examining adRequestQueue to process pending ad requests..");
			int nPendingAdRequests = this.adRequestQueue.size();
			if (!this.adRequestQueue.isEmpty()) {
				af_Log.d(CLASS_TAG, "Processing "+nPendingAdRequests+" pending ad requests...");
				int nAdsRdy = processPendingAdRequestsInQueue();
				af_Log.i(CLASS_TAG, nAdsRdy+" ads appended to matchingModalAds queue as results of processing "+nPendingAdRequests+" pending ad requests.");
			} else {
				af_Log.d(CLASS_TAG, "adRequestQueue has no pending ad requests..");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// reset the failed download counter once an ad unit is available
		if (this.nAdDownloadFailedTries > 0 && this.getAdUnit()!=null) {
			this.nAdDownloadFailedTries = 0;
		}
	}

	/**
	 * Implementing method of the DownloadEvent interface.
	 * Counts the failed download and throws once the maximum number of retries is exceeded.
	 * @param httpErrorCode
	 */
	@Override
	public void onDownloadFailure(int httpErrorCode) {
		this.nAdDownloadFailedTries++;

		// log details only when there is no internet connection
		if (!AFNetwork.checkInternetConnection(mContext)) { // no internet
			String msg = AFAdSDKMsgs.AFSDKMsgDownloadFailed.getDescription()+"Reason httpErrorCode:"+httpErrorCode + ","+
			AFAdSDKMsgs.AFSDKMsgNoURLReachability.getDescription();
			af_Log.i(CLASS_TAG, String.format(msg, DOWNLOAD_RETRY_INTERVAL_SECONDS, DOWNLOAD_MAX_FAILED_RETRIES, DOWNLOAD_MAX_FAILED_RETRIES-nAdDownloadFailedTries));
		}

		if (areAdsLoaded && this.nAdDownloadFailedTries == 1) {
			// first failed retry while an ad unit is already loaded
		} else if(this.nAdDownloadFailedTries>DOWNLOAD_MAX_FAILED_RETRIES) {
			af_Log.i(CLASS_TAG, String.format(AFAdSDKMsgs.AFSDKMsgMaxDownloadFailedTriesExcceded.getDescription(), DOWNLOAD_MAX_FAILED_RETRIES));
			throw new AFAdMaxDownloadRetriesExceedException();
		}
		areAdsLoaded = false;
	}

	/**
	 * Logs the exception that occurred during download and handles it as a failed download.
	 * @param someDownloadRelatedException The exception object to retrieve information about the error cause.
	 */
	@Override
	public void onDownloadException(Exception someDownloadRelatedException) {
		try {
			af_Log.e(CLASS_TAG, AFAdSDKMsgs.AFSDKMsgExceptionDuringDownload.getDescription()+someDownloadRelatedException.getMessage());
			someDownloadRelatedException.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			onDownloadFailure(0);
		}
	}

	/**
	 * Implementing method of the listener interface for the DownloadAdsAsyncTask or LibInitAsyncTask inner task.
	 */
	@Override
	public void onDownloadCancelled() {
		throw new AFAdDownloadCancelledException();
	}

	/**
	 * Implementing method of the listener interface for the DownloadAdsAsyncTask or LibInitAsyncTask inner task.
	 */
	@Override
	public void onDownloadTaskEnd(int httpRetCode) { }

	/**
	 * Tells if the ads were loaded or not.
	 *
	 * @return if the ads were loaded or not
	 */
	@Override
	public boolean areAdsLoaded() {
		return this.areAdsLoaded;
	}

	/**
	 * Remove every queued ad request of the given modal type.
	 * @return true if such requests were present and were removed from the queue, false if none was queued.
	 */
	@Override
	public boolean cancelAllPendingAdRequests(AFAdSDKModalType modalType) {
		boolean result;
		try {
			// Remove the requests
			AFAdRequest adRequest = null;
			for (AFAdRequest queued : this.adRequestQueue) {
				if (queued.getFlatType()==Ad.getFlatAdTypeForModalAd(modalType) && this.adRequestQueue.remove(queued)) {
					adRequest = queued;
				}
			}
			if (adRequest==null) {
				throw new NoSuchElementException();
			}
			af_Log.i(CLASS_TAG, String.format(AFAdSDKMsgs.AFSDKMsgAdRequestRemovedFromQueue.getDescription(), adRequest.getFlatType().name()));
			// notify app
			if(this.adEventsDelegate != null){
				this.adEventsDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeAdvertisingCanceledByDeveloper);
			}
			for (AFAdSDKEventsDelegate curDelegate : this.adEventsDelegateList) {
				curDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeAdvertisingCanceledByDeveloper);
			}
			if (jniFeaturesEnabled) {
				afadunitnative.onSdkEvent(6);
			}
			result = true;
		}
		catch (NoSuchElementException e) { // no request of this type is queued
			af_Log.i(CLASS_TAG, String.format(AFAdSDKMsgs.AFSDKMsgRemoveFromEmptyAdRequestQueue.getDescription()));
			result = false;
		}
		return result;
	}

	@Override
	public boolean isModalAdDisplayingNow() {
		synchronized (this) {
			return this.isModalAdDisplayingNow;
		}
	}

	/**
	 * Queue containing modal type ads of the last downloaded ad unit.
	 */
	private Queue<Ad> modalAds;

	/**
	 * Apply capping to the given queue of ads, returning the ads that comply with capping rules
	 * and reporting corresponding missed opportunities.
	 * @param ads
	 * @param forType
	 * @return
	 */
	private Queue<Ad> applyCapping(Queue<Ad> ads, Ad.AFFlatAdType forType) {
		Queue<Ad> cappedAds;
		// if capping is enabled, game on
		if (mIsCappingEnabled) {
			String strFormat = "";
			if (forType==Ad.AFFlatAdType.AFFlatAdTypeSushi) {
				strFormat = "modal";
			}
			if (forType==Ad.AFFlatAdType.AFFlatAdTypeUraMaki) {
				strFormat = "modal_um";
			}
			if (forType==Ad.AFFlatAdType.AFFlatAdTypeSashimi_gm) {
				strFormat = "ssm_gm";
			}
			if (forType==Ad.AFFlatAdType.AFFlatAdTypeSashimi_ge) {
				strFormat = "ssm_ge";
			}
			if (forType==Ad.AFFlatAdType.AFFlatAdTypeSashimi_c) {
				strFormat = "ssm_c";
			}
			if (!strFormat.equals("")) {
				try {
					AdFormat format;
					// first check daily capping for format
					int nDailyCapping = -1;
					if (adUnit.getCapping().getAdFormats().containsKey(strFormat)) {
						format = this.adUnit.getCapping().getAdFormats().get(strFormat);
						nDailyCapping = format.getDaily();
					}
					// if not explicitely defined, use default capping for each campaign available in decision tree
					if (nDailyCapping<0 && adUnit.getCapping().getCampaigns().size()>0) {
						af_Log.d(CLASS_TAG, "no capping defined for type "+forType+", use default: "+4*this.adUnit.getCapping().getCampaigns().size());
						nDailyCapping = 4*this.adUnit.getCapping().getCampaigns().size();
					}
					if (nDailyCapping>0) {
						// retrieve number of views from previous sessions + running session for this type
						long nViewsForFormat = mDailyCappingData.getViewsForFlatAdType(forType);
						// create new queue for ads that comply with the rule
						cappedAds = new ConcurrentLinkedQueue<Ad>();
						af_Log.d(CLASS_TAG, "capping for type "+forType+": "+nDailyCapping);
						for (Ad ad : ads) {
							if (ad.isAdFormatOfType(forType)) {
								AFAdSDKMissedOpportunity moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityNone;
								if (nViewsForFormat<nDailyCapping) {
									long nCampaignId = ad.getUid();
									long nDailyMaxForApp = 0;
									long nCurViewsForApp = mDailyCappingData.getViewsForApp(ad.getApp().getId());
									long nCurViewsForCampaign = mAllTimeCappingData.getViewsForCampaign(nCampaignId);
									int nAllTimeMaxForCampaign = 6;
									try {
										Integer nAppId = Long.valueOf(ad.getApp().getId()).intValue();
										if (adUnit.getCapping().getApps().containsKey(nAppId)) {
											nDailyMaxForApp = adUnit.getCapping().getApps().get(nAppId).getDaily();
										}
									} catch (Exception e) {}				
									try {
										if (adUnit.getCapping().getCampaigns().containsKey(nCampaignId)) {
											nAllTimeMaxForCampaign = adUnit.getCapping().getCampaigns().get(nCampaignId).getAlltime();
										}
									} catch (Exception e) {}
									if (nDailyMaxForApp>0 && nCurViewsForApp>=nDailyMaxForApp) {
										af_Log.d(CLASS_TAG, "reached daily capping for app "+ad.getApp().getId());
										moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityCappingViewsAppidGlobal;
									} else {
										if (nAllTimeMaxForCampaign>0 && nCurViewsForCampaign>=nAllTimeMaxForCampaign) {
											af_Log.d(CLASS_TAG, "reached all-time capping for campaign ID "+nCampaignId);
											moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityCappingViewsCampaignidGlobal;
										} else {
											cappedAds.add(ad);
											nViewsForFormat++;
										}
									}
								} else {
									moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityCappingViewsFormatGlobal;
								}
								if (moType!=AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityNone) {
									Map<String, String> params = new HashMap<String, String>();
									params.put("target_app_id",Long.valueOf(ad.getApp().getId()).toString());
									params.put("campaign_id",Long.valueOf(ad.getUid()).toString());
									params.put("ad_format",Integer.valueOf(AFUtils.getEventAdFormat(forType)).toString());
									addMissedOpportunityForType(moType, params);
								}
							}
						}
						af_Log.d(CLASS_TAG, "capping enabled, return "+cappedAds.size()+"/"+ads.size()+" ads");
						return cappedAds;
					}
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception getting capping data");
				}
			}
		}
		cappedAds = ads;
		af_Log.d(CLASS_TAG, "capping disabled, return "+cappedAds.size()+" ads");
		return cappedAds;
	}
	
	/**
	 * Based on capping setting, filter apps user already installed from the
	 * matching ads queue
	 */
	private Queue<Ad> filterInstalledApps(Queue<Ad> ads) {
		Queue<Ad> validAds;
		if (mIsCappingEnabled) {
			// filter out already installed apps
			validAds = new ConcurrentLinkedQueue<Ad>();
			HashMap <String,Integer> appsMap = new HashMap<String,Integer>();
			// check the installed app list
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> appsList = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
			int i;
			for (i=0;i<appsList.size();i++) {
				appsMap.put(appsList.get(i).activityInfo.applicationInfo.packageName, 1);
			}
			// filter ads
			for (Ad ad : ads) {
				if (!appsMap.containsKey(ad.getApp().getPkgName())) {
					validAds.add(ad);
				} else {
					af_Log.d(CLASS_TAG, "filter ad for already installed app "+ad.getApp().getId()+", package is "+ad.getApp().getPkgName());
				}
			}
			af_Log.d(CLASS_TAG, "filtering enabled, return "+validAds.size()+"/"+ads.size()+" ads");
		} else {
			// return queue unmodified
			validAds = ads;
			af_Log.d(CLASS_TAG, "filtering disabled, return "+validAds.size()+" ads");
		}
		return validAds;
	}
	
	/**
	 * Finds matching modal ads in the adUnit for each request in queue and appends them to the matchingModalAds queue.
	 * If no modal ad is displayed or waiting for images, the first matching ad is displayed or put on hold until its images are downloaded.
	 * @return the number of matching ads found
	 */
	private int processPendingAdRequestsInQueue() {
		af_Log.d(CLASS_TAG, "About to process "+this.adRequestQueue.size()+" ad requests.");
		int countNAdsReady = 0;
		int nAdRequests = 0;
		// Look and treat incoming ad requests until the queue is finally empty
		while (!this.adRequestQueue.isEmpty()) {
			// Remove and extracts the oldest request from the queue
			AFAdRequest adReq = this.adRequestQueue.remove();
			adReq.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.DEQUEUED);
			// Try to find ads matching the requests
			af_Log.d(CLASS_TAG, "Treating pending ad request "+(nAdRequests+1)+" from queue and finding matching ads of type "+adReq.getFlatType().name());
			Queue<Ad> adMatches = filterInstalledApps(applyCapping(this.adUnit.findMatchingAds(adReq),adReq.getFlatType()));
			af_Log.d(CLASS_TAG, "Found adMatches hashset of size="+adMatches.size());
			// Adding found ads to matching ads queue, in order
			for (Ad ad : adMatches) {
				af_Log.d(CLASS_TAG, "Adding matching ad to matching ads queue "+ad.toString());
				this.matchingModalAds.add(ad);
				countNAdsReady++;
			}
			nAdRequests++;
			adReq.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.DEQUEUED);
			// display the next matching ad now if possible, or wait for its images
			synchronized (this) {
				if (!this.isModalAdDisplayingNow() && this.adsWaitingOnImage.isEmpty() && !this.matchingModalAds.isEmpty()) {
					Ad ad = this.matchingModalAds.remove();
					Bitmap screenshotBitmap=null;
					Bitmap iconBitmap=null;
					this.mDailyCappingData.addViewForFlatAdType(adReq.getFlatType());
					this.mDailyCappingData.addViewForApp(ad.getApp().getId());
					this.mAllTimeCappingData.addViewForCampaign(ad.getUid());
					saveCapping();
					try {
						int nScreenshots = ad.getApp().getScreenShotURLs().size();
						if (nScreenshots>0) {
							requestAdImageBitmaps(ad,this.m_modalAdImageRequestListener);
							screenshotBitmap = getAdImageBitmap(ad, ad.getApp().getScreenShotURLs().get(0));
							iconBitmap = getAdImageBitmap(ad, ad.getApp().getIconURL());
						}
					} catch (Exception e) {}
					if (screenshotBitmap!=null) {
						// found image available, notify and pop ad
						handleMissedOpportunitiesWithResult(true, "processPendingAdRequestsInQueue");
						attemptModalAdDisplay(mContext, ad, iconBitmap, screenshotBitmap);
					} else {
						// put ad on hold until download is finished
						this.adsWaitingOnImage.add(ad);
					}
				}
			}
			adReq.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.TREATED);
		}
		return countNAdsReady;
	}
	
	/**
	 * If missed opportunities are tracked, cancels the pending global missed opportunity report when an ad can be displayed,
	 * otherwise schedules one to be reported in GLOBAL_MISSED_OPPORTUNITY_SECONDS seconds, once per session.
	 * @param hasAdToDisplay
	 * @param callSite
	 */
	private void handleMissedOpportunitiesWithResult(boolean hasAdToDisplay, String callSite) {
		synchronized (this) {
			if (this.mAreMissedOpportunitiesTracked) {
				if (hasAdToDisplay) { // can display ad, stop reporting now
					af_Log.d(CLASS_TAG, callSite+": global ad opportunity successful");
					if (mGlobalMissedOpportunityTimer != null) {
						mGlobalMissedOpportunityTimer.cancel();
						mGlobalMissedOpportunityTimer = null;
						af_Log.d(CLASS_TAG, "  cancel reporting global missed opportunity");
					}
				} else { // missed opportunity
					af_Log.d(CLASS_TAG, callSite+": global ad opportunity missed");
					if (this.mGlobalMissedOpportunityReported) { // already reported a MO for this session
						af_Log.d(CLASS_TAG, "  already reported for this session");
					} else { // start timer
						af_Log.d(CLASS_TAG, "  schedule reporting");
						if (mGlobalMissedOpportunityTimer!=null) {
							mGlobalMissedOpportunityTimer.cancel();
						}
						mGlobalMissedOpportunityTimer = new Timer();
						mGlobalMissedOpportunityTimer.schedule(new GlobalMissedOpportunityTimerTask(),
								GLOBAL_MISSED_OPPORTUNITY_SECONDS*1000);
					} 
				}
			}
		}
	}

	/**
	 * Add a global missed opportunity to be reported.
	 */
	public void addGlobalMissedOpportunity() {
		synchronized (this) {
			if (!this.mGlobalMissedOpportunityReported){
				af_Log.d(CLASS_TAG, "flag global missed opportunity");
				this.mGlobalMissedOpportunityReported = true;
				mMissedOpportunitiesData.mGlobalMissedOpportunity = true;
				saveMissedOpportunities();
			}
		}
	}
	
	/**
	 * Add a missed opportunity to be reported for a given a type and parameters.
	 * @param type
	 * @param params
	 */
	public void addMissedOpportunityForType(AFAdSDKMissedOpportunity type, Map<String, String> params) {
		synchronized (this) {
			af_Log.d(CLASS_TAG, "granular missed opportunity, type: "+type+", params: "+params);
			if (this.mMissedOpportunitiesData.mReenableTime!=0) { // still waiting for reporting
				long time = System.currentTimeMillis()/1000;
				if (time<this.mMissedOpportunitiesData.mReenableTime) {
					af_Log.d(CLASS_TAG, "  reporting disabled by server for "+
						(this.mMissedOpportunitiesData.mReenableTime-time)+" seconds");
					return;
				} else { // time to roll
					this.mMissedOpportunitiesData.mReenableTime = 0;
					saveMissedOpportunities();
					af_Log.d(CLASS_TAG, "  reporting re-enabled");
				}
			}
			if (params==null || params.get("campaign_id")==null) {
				af_Log.d(CLASS_TAG, "  missing campaign_id, not reporting");
			} else {
				if (mMissedOpportunitiesData.mLastTypeForCampaign.containsKey(params.get("campaign_id")) &&
						mMissedOpportunitiesData.mLastTypeForCampaign.get(params.get("campaign_id"))==type) {
					af_Log.d(CLASS_TAG, "  already reported for campaign_id "+
						params.get("campaign_id")+" and type "+type.toString());
				} else {
					mMissedOpportunitiesData.mLastTypeForCampaign.put(params.get("campaign_id"), type);
					// enqueue
					af_Log.d(CLASS_TAG, "  enqueue for reporting");
					mMissedOpportunitiesData.mPendingMissedOpportunities.add(new TrackedEvent(type.value(), params));
					saveMissedOpportunities();
				}
			}
		}
	}
	
	/**
	 * Load missed opportunities data from file.
	 */
	private void loadMissedOpportunities() {
		synchronized (this) {
			af_Log.d(CLASS_TAG, "reload missed opportunities data");
			if (mContext!=null) {
				try {
					FileInputStream fis = mContext.openFileInput("missedop.ser");
					ObjectInputStream ois = new ObjectInputStream(fis);
					mMissedOpportunitiesData = (MissedOpportunitiesData)ois.readObject();
					ois.close();
					mMissedOpportunitiesData.check();
					af_Log.d(CLASS_TAG, "reloaded missed opportunities data");
				} catch (FileNotFoundException e) {
					af_Log.d(CLASS_TAG, "no missed opportunities data stored");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception loading missed opportunities data: "+e.toString());
					e.printStackTrace();
				}
			} else {
				af_Log.d(CLASS_TAG, "context is null, not reloading events and app installs");
			}
		}
	}

	/**
	 * Save pending missed opportunities
	 */
	private void saveMissedOpportunities() {
		synchronized (this) {
			if (mContext != null) {
				try {
					FileOutputStream fos = mContext.openFileOutput("missedop.ser", Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(mMissedOpportunitiesData);
					oos.close();
					af_Log.d(CLASS_TAG, "saved missed opportunities data");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception saving missed opportunities data: "+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends the next batch of missed opportunities to the web service,
	 * if internet is available and no send task is already running.
	 */
	private void publishMissedOpportunities() {
		synchronized (this) {
			if (mContext!=null && AFNetwork.checkInternetConnection(mContext) && !mIsSendingMissedOpportunitiesNow) {
				// create batch to be sent from pending missed opportunities list
				if (mMissedOpportunitiesData.mSendingMissedOpportunities.isEmpty()) {
					int i = 0;
					while (!mMissedOpportunitiesData.mPendingMissedOpportunities.isEmpty() &&
							i<MAX_MISSED_OPPORTUNITIES_PER_PAYLOAD) {
						TrackedEvent ev = mMissedOpportunitiesData.mPendingMissedOpportunities.get(0);
						mMissedOpportunitiesData.mPendingMissedOpportunities.remove(0);
						mMissedOpportunitiesData.mSendingMissedOpportunities.add(ev);
						i++;
					}
				}
				// don't start WS task if there are no items to send
				if (!mMissedOpportunitiesData.mSendingMissedOpportunities.isEmpty() ||
						mMissedOpportunitiesData.mGlobalMissedOpportunity) {
					// save current queue to disk
					saveMissedOpportunities();
					af_Log.d(CLASS_TAG, "start task to send missed opportunities");
		            // send missed opportunities through the web service
					mIsSendingMissedOpportunitiesNow = true;
		    		new sendMissedOpportunitiesAsyncTask().execute();
				}
			}
		}
	}
	
	/**
	 * Implementation of the public SDK API method.
	 * @param nEventType type of event to track
	 * @param parameters map of string parameters
	 */
	@Override
	public void trackEvent(int nEventType, Map<String, String> parameters) {
		af_Log.d(CLASS_TAG, "track event "+nEventType+", parameters: "+parameters);
		synchronized (this) {
			mPendingEvents.add(new TrackedEvent(nEventType, parameters));
			saveEvents();
		}
	}
	
	/**
	 * Enqueues the app with the given package name in the pending tracking list,
	 * unless it was already reported as installed. Pending tracked app installs
	 * are regularly verified to report new installs.
	 * 
	 * @param appId
	 * @param appPackageName
	 */
	public void trackAppInstall(long appId, String appPackageName) {
		af_Log.d(CLASS_TAG, "track install of "+appPackageName);
		synchronized (this) {
			// look in already reported tracked apps
			boolean bAlreadyInstalled = false;
			int i;
			for (i=0;i<mReportedAppInstalls.size();i++) {
				try {
					TrackedAppInstall reportedApp = mReportedAppInstalls.get(i);
					if (reportedApp.getAppPackageName().equals(appPackageName)) {
						bAlreadyInstalled = true;
					}
				} catch (Exception e) {
				}
			}
			if (!bAlreadyInstalled) { // add to pending queue
				mPendingAppInstalls.add(new TrackedAppInstall(appId, appPackageName));
				saveEvents();
			} else { // already reported
				af_Log.d(CLASS_TAG, "app "+appPackageName+" already reported as installed");
			}
		}
	}
	
	/**
	 * Load pending events and app installs from file into in-memory queues.
	 */
	private void loadEvents() {
		synchronized (this) {
			af_Log.d(CLASS_TAG, "reload pending events and app installs");
			if (mContext!=null) {
				try {
					FileInputStream fis = mContext.openFileInput("events.ser");
					ObjectInputStream ois = new ObjectInputStream(fis);
					mPendingEvents = (List<TrackedEvent>)ois.readObject();
					mSendingEvents = (List<TrackedEvent>)ois.readObject();
					ois.close();
				} catch (FileNotFoundException e) {
					af_Log.d(CLASS_TAG, "no events stored");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception loading events: "+e.toString());
					e.printStackTrace();
				}
				try {
					FileInputStream fis = mContext.openFileInput("trkapps.ser");
					ObjectInputStream ois = new ObjectInputStream(fis);
					mPendingAppInstalls = (List<TrackedAppInstall>)ois.readObject();
					mSendingAppInstalls = (List<TrackedAppInstall>)ois.readObject();
					mReportedAppInstalls = (List<TrackedAppInstall>)ois.readObject();
					ois.close();
				} catch (FileNotFoundException e) {
					af_Log.d(CLASS_TAG, "no tracked apps stored");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception loading tracked app installs: "+e.toString());
					e.printStackTrace();
				}
				af_Log.d(CLASS_TAG, "reloaded "+mPendingEvents.size()+" pending events");
				af_Log.d(CLASS_TAG, "reloaded "+mSendingEvents.size()+" sending events");
				af_Log.d(CLASS_TAG, "reloaded "+mPendingAppInstalls.size()+" pending installs");
				af_Log.d(CLASS_TAG, "reloaded "+mSendingAppInstalls.size()+" sending installs");
				af_Log.d(CLASS_TAG, "reloaded "+mReportedAppInstalls.size()+" reported installs");
			} else {
				af_Log.d(CLASS_TAG, "context is null, not reloading events and app installs");
			}
		}
	}

	/**
	 * Save pending events and app installs to file.
	 */
	private void saveEvents() {
		synchronized (this) {
			if (mContext != null) {
				try {
					FileOutputStream fos = mContext.openFileOutput("events.ser", Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(mPendingEvents);
					oos.writeObject(mSendingEvents);
					oos.close();
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception saving events: "+e.toString());
					e.printStackTrace();
				}
				try {
					FileOutputStream fos = mContext.openFileOutput("trkapps.ser", Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(mPendingAppInstalls);
					oos.writeObject(mSendingAppInstalls);
					oos.writeObject(mReportedAppInstalls);
					oos.close();
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception saving tracked app installs: "+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Load daily and all-time capping data from file.
	 */
	private void loadCapping() {
		synchronized (this) {
			af_Log.d(CLASS_TAG, "reload capping data");
			if (mContext!=null) {
				try {
					FileInputStream fis = mContext.openFileInput("capping.ser");
					ObjectInputStream ois = new ObjectInputStream(fis);
					mDailyCappingData = (DailyCappingData)ois.readObject();
					mAllTimeCappingData = (AllTimeCappingData)ois.readObject();
					ois.close();
					mDailyCappingData.check();
					mAllTimeCappingData.check();
					af_Log.d(CLASS_TAG, "reloaded capping data");
				} catch (FileNotFoundException e) {
					af_Log.d(CLASS_TAG, "no capping data stored");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception loading capping data: "+e.toString());
					e.printStackTrace();
				}
			} else {
				af_Log.d(CLASS_TAG, "context is null, not reloading events and app installs");
			}
		}
	}

	/**
	 * Save daily and all-time capping data to file.
	 */
	private void saveCapping() {
		synchronized (this) {
			if (mContext != null) {
				try {
					FileOutputStream fos = mContext.openFileOutput("capping.ser", Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(mDailyCappingData);
					oos.writeObject(mAllTimeCappingData);
					oos.close();
					af_Log.d(CLASS_TAG, "saved capping data");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception saving capping data: "+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends the next batch of tracked events to the web service,
	 * if internet is available and no send task is already running.
	 */
	public void publishEvents() {
		synchronized (this) {
			if (mContext!=null && AFNetwork.checkInternetConnection(mContext) && !mIsSendingEventsNow) {
				// create batch to be sent from pending events list
				if (mSendingEvents.isEmpty()) {
					int i = 0;
					while (!mPendingEvents.isEmpty() && i<MAX_EVENTS_PER_PAYLOAD) {
						TrackedEvent ev = mPendingEvents.get(0);
						mPendingEvents.remove(0);
						mSendingEvents.add(ev);
						i++;
					}
				}
				// don't start WS task if there are no items to send
				if (!mSendingEvents.isEmpty()) {
					// save current queue to disk
					saveEvents();
					mIsSendingEventsNow = true;
		            // send events through the web service
		    		new sendAdEventsAsyncTask().execute();
				}
			}
		}
	}

	/**
	 * Runs periodically to check which pending tracked apps are now installed,
	 * and reports them through the web service if internet is available and no send task is already running.
	 */
	public void verifyAppInstalls() {
		synchronized (this) {
			af_Log.d(CLASS_TAG, "verify app installs");
			if (mContext!=null && AFNetwork.checkInternetConnection(mContext) && !mIsSendingAppInstalls) {
				// create batch to be sent from pending events list
				if (mSendingAppInstalls.isEmpty()) {
					int i;
					HashMap <String,Integer> appsMap = new HashMap<String,Integer>();
					Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
					mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					List<ResolveInfo> appsList = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
					for (i=0;i<appsList.size();i++) {
						appsMap.put(appsList.get(i).activityInfo.applicationInfo.packageName, 1);
					}
					for (i=0;i<mPendingAppInstalls.size() && mSendingAppInstalls.isEmpty();i++) {
						try {
							TrackedAppInstall pendingApp = mPendingAppInstalls.get(i);
							if (appsMap.containsKey(pendingApp.getAppPackageName())) {
								// found an installed app
								boolean bAlreadyReported = false;
								af_Log.e(CLASS_TAG, " app package installed: "+pendingApp.getAppPackageName());
								mPendingAppInstalls.remove(i);
								i--;
								for (int j=0;!bAlreadyReported && j<mReportedAppInstalls.size();j++) {
									try {
										TrackedAppInstall reportedApp = mReportedAppInstalls.get(j);
										if (reportedApp.getAppPackageName().equals(pendingApp.getAppPackageName())) {
											bAlreadyReported = true;
										}
									} catch (Exception e) {
									}
								}
								if (!bAlreadyReported) {
									mSendingAppInstalls.add(pendingApp);
								} else {
									af_Log.e(CLASS_TAG, "  already reported");
								}
							}
						} catch (Exception e) {
						}
					}
				}
				// don't start WS task if there are no items to send
				if (!mSendingAppInstalls.isEmpty()) {
					// save current queue to disk
					saveEvents();
					mIsSendingAppInstalls = true;
		            // send install events through the web service
		    		new sendAppInstallsAsyncTask().execute();
				}
			}
		}
	}
	
	/**
	 * Insert device information in the given values parameter and return the result.
	 * @param values input value list
	 * @return updated value list
	 */
    private List<NameValuePair> insertDeviceValues(List<NameValuePair> values) {
    	String strDensity = "ldpi";
    	String strDeviceType = "phone";
		try {
	    	// get the screen density, will be different on tablets
	    	WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    	if (wm!=null) {
	    		Display display = wm.getDefaultDisplay();
	    		if (display!=null) {
	    			DisplayMetrics dm = new DisplayMetrics();
	    			display.getMetrics(dm);
	    			switch (dm.densityDpi) {
	    			case DisplayMetrics.DENSITY_LOW: strDensity="ldpi"; break;
	    			case DisplayMetrics.DENSITY_MEDIUM: strDensity="mdpi"; break;
	    			case DisplayMetrics.DENSITY_HIGH: strDensity="hdpi"; break;
	    			case DisplayMetrics.DENSITY_XHIGH: strDensity="xhdpi"; break;
	    			case DisplayMetrics.DENSITY_XXHIGH: strDensity="xxhdpi"; break;
	    			case DisplayMetrics.DENSITY_TV: strDensity="tv"; break;
	    			case DisplayMetrics.DENSITY_400: strDensity="400"; break;
	    			case DisplayMetrics.DENSITY_XXXHIGH: strDensity="xxxhdpi"; break;
	    			default: break;
	    			}
	    			double x = Math.pow(dm.widthPixels/dm.xdpi,2);
	    			double y = Math.pow(dm.heightPixels/dm.ydpi,2);
	    			Double fInches = Math.sqrt(x+y);
	    			if (fInches>=6.5 && AFUtils.areLandscapeAdsAllowed()) {
	    				strDeviceType = "tablet";
	    			}
	    		}
	    	}
		} catch (Exception e) {
		}
		values.add(new BasicNameValuePair("platform","android"));
		values.add(new BasicNameValuePair("d_m", ""+Build.MANUFACTURER+";"+Build.MODEL));
		values.add(new BasicNameValuePair("d_n", ""+strDeviceType+";"+strDensity));
		values.add(new BasicNameValuePair("d_o", Build.VERSION.RELEASE));
		values.add(new BasicNameValuePair("deviceid",mDeviceUUID));
		values.add(new BasicNameValuePair("idfa",mDeviceUUID));
		values.add(new BasicNameValuePair("sdktoken", getAPIKey()));
		values.add(new BasicNameValuePair("sdkversion", getSDKVersion()));
		return values;
	}

	/**
	 * Called when the modal ad view is finished.
	 */
	@Override
	public void onModalAdFinished(long nAppId) {
		synchronized(this) {
			this.isModalAdDisplayingNow = false;
			flushAdImageBitmaps(nAppId);
		}
	}
	
	/**
	 * Displays the given modal ad in a sushi view added to the given activity context.
	 * Throws if a modal ad is already displayed, and notifies a failure if the ad is not of modal format.
	 * @param c The activity context the view is added to.
	 */
	private void attemptModalAdDisplay(final Context c, final Ad ad, final Bitmap iconBitmap, final Bitmap screenshotBitmap) {
		synchronized (this) {
			if (this.isModalAdDisplayingNow()) {
				throw new AFAdAlreadyDisplayedException();
			}
			af_Log.p(CLASS_TAG, "attemptModalAdDisplay: "+System.currentTimeMillis());

			// Verify the ad is for modal format (safety related)
			if (!ad.isAdFormatOfType(Ad.AFFlatAdType.AFFlatAdTypeSushi)) {
				// notify app
				if(this.adEventsDelegate != null){
					this.adEventsDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeAdvertisingBadCall);
				}
				for (AFAdSDKEventsDelegate curDelegate : this.adEventsDelegateList) {
					curDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeAdvertisingBadCall);
				}
				if (jniFeaturesEnabled) {
					afadunitnative.onSdkEvent(7);
				}
				return;
			}
			this.isModalAdDisplayingNow = true;
			// actual display
			final DefaultAFAdSDK sdk = this;
			((Activity) c).runOnUiThread(new Runnable() { 
				public void run() { 
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					mModalSushiView = new AFSushiView(c, ad, iconBitmap, screenshotBitmap, sdk);
					((Activity)c).addContentView(mModalSushiView, params);
				} 
			}); 
			handleMissedOpportunitiesWithResult(true, "attemptModalAdDisplay");
		}
	}

	/**
	 * Public API for AdSDKfacade.
	 * If the SDK is not initialized yet, puts the request in the queue.
	 * Otherwise, takes the first matching ad and displays it, or puts it on hold until its images are downloaded.
	 * @param modalType The requested modal ad type.
	 * @param c The activity context from which the ad will be displayed.
	 */
	@Override
	public void requestModalAd(AFAdSDKModalType modalType, Context c) {
		if ((modalType==AFAdSDKModalType.AFAdSDKModalTypeSushi) || (modalType==AFAdSDKModalType.AFAdSDKModalTypeUraMaki)) {
			// Create the adRequest with all parameters
			AFAdRequest adRequest = new AFAdRequest(c).
				setFlatType(Ad.getFlatAdTypeForModalAd(modalType)).
				setReqStatus(AFAdRequest.AFAdSDKRequestStatus.CREATED);
			// If ads were not already downloaded, fill the adRequestQueue
			if (!this.isInitialized()) {
				this.adRequestQueue.add(adRequest);
				adRequest.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.QUEUED);
				af_Log.d(CLASS_TAG, "ads not ready yet, request added to queue");
				// since there is no ads available, we can flag a global missed opportunity
				handleMissedOpportunitiesWithResult(false, "requestModalAd");
			} else if (this.areAdsLoaded()) {
				af_Log.p(CLASS_TAG, "requestModalAd: "+System.currentTimeMillis());
				// Verify if ads are available, if not scan them and fill them in queue
				if (this.matchingModalAds==null || this.matchingModalAds.isEmpty()) {
					this.matchingModalAds = filterInstalledApps(applyCapping(this.adUnit.findMatchingAds(adRequest),adRequest.getFlatType()));
				}
				// take the first matching ad, if any
				Ad ad;
				if (!this.matchingModalAds.isEmpty()) {
					ad = this.matchingModalAds.remove();
				} else {
					ad = null;
				}
				// since we fetch at request and the queue is not used, we can already set the dequeued status
				adRequest.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.DEQUEUED);
				if (ad!=null) {
					synchronized (this) {
						Bitmap screenshotBitmap=null;
						Bitmap iconBitmap=null;
						this.mDailyCappingData.addViewForFlatAdType(Ad.getFlatAdTypeForModalAd(modalType));
						this.mDailyCappingData.addViewForApp(ad.getApp().getId());
						this.mAllTimeCappingData.addViewForCampaign(ad.getUid());
						saveCapping();
						try {
							int nScreenshots = ad.getApp().getScreenShotURLs().size();
							if (nScreenshots>0) {
								requestAdImageBitmaps(ad, m_modalAdImageRequestListener);
								screenshotBitmap = getAdImageBitmap(ad, ad.getApp().getScreenShotURLs().get(0));
								iconBitmap = getAdImageBitmap(ad, ad.getApp().getIconURL());
							}
						} catch (Exception e) {}
						if (screenshotBitmap!=null) {
							// found image available, notify and pop ad
							handleMissedOpportunitiesWithResult(true, "requestModalAd");
							attemptModalAdDisplay(c, ad, iconBitmap, screenshotBitmap);
						} else {
							// put ad on hold until download is finished
							this.adsWaitingOnImage.add(ad);
							handleMissedOpportunitiesWithResult(false, "requestModalAd");
						}
					}
				}
				adRequest.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.TREATED);
				// notify and throw exception if no ad could be displayed
				if (ad==null) {
					handleMissedOpportunitiesWithResult(false, "requestModalAd");
					throw new AFNoAdException();
				}
			}
		} else {
			// notify no ad in case of bad call
			handleMissedOpportunitiesWithResult(false, "requestModalAd");
			throw new AfAdRequestBadCallException();
		}
	}
	
	@Override
	public boolean isAModalAdOfTypeAvailable(AFAdSDKModalType modalType) {
		boolean bFound = false;
		if (isInitialized() && areAdsLoaded() && this.adUnit != null) {
			AFAdRequest adRequest = new AFAdRequest(mContext).setFlatType(Ad.getFlatAdTypeForModalAd(modalType)).setReqStatus(AFAdRequest.AFAdSDKRequestStatus.CREATED);
			Queue<Ad> checkedModalAds = filterInstalledApps(applyCapping(this.adUnit.findMatchingAds(adRequest),adRequest.getFlatType()));
			bFound = !checkedModalAds.isEmpty();
		}
		// regardless of ad availability, tracking is allowed
		handleMissedOpportunitiesWithResult(bFound, "isAModalAdOfTypeAvailable");
		return bFound;
	}
	
	/**
	 * Requests assets over the internet for given in-stream ad.
	 * @param ad
	 */
	private void requestAssetsForInStreamAd(Ad ad) {
		if (isInitialized() && areAdsLoaded() && ad!=null) {
			// start fetching content
			af_Log.d(CLASS_TAG, "fetch in-stream ad assets for app "+ad.getApp().getDisplayableTitle());
			synchronized(this) {
				try {
					requestAdImageBitmaps(ad, m_inStreamAdImageRequestListener);
				} catch (Exception e) {}
				af_Log.d(CLASS_TAG, "begin downloading ad assets for app "+ad.getApp().getDisplayableTitle());
				// put ad on hold until download is finished
				this.matchingInStreamAds.remove(ad);
				this.adsWaitingOnImage.add(ad);
			}
		}
	}
	
	/**
	 * Image request completion callback
	 */
	AFImageRequestEvents m_modalAdImageRequestListener = new AFImageRequestEvents() {

		@Override
		public void onImageRequestSuccess(AFImageRequest request) {
			// ignore unknown image requests
			synchronized(DefaultAFAdSDK.this) {
				long appId = request.getAdAppId();
				if (!imageRequests.containsKey(Long.valueOf(appId).toString())) {
					return;
				}
				// search for ad matching the image request
				int nAdsWaiting = adsWaitingOnImage.size();
				for (int i=0; i<nAdsWaiting; i++) {
					Ad ad = adsWaitingOnImage.get(i);
					if (ad.getApp().getId()==request.getAdAppId()) {
						af_Log.d(CLASS_TAG, "image successfully downloaded for ad");
						// found waiting ad, display it
						adsWaitingOnImage.remove(ad);
						try {
							attemptModalAdDisplay(mContext, ad,
								request.getImageBitmapForUrl(ad.getApp().getIconURL()),
								request.getImageBitmapForUrl(ad.getApp().getScreenShotURLs().get(0)));
						} catch (Exception e) {}
						return;
					}
				}
			}
		}

		@Override
		public void onImageRequestFailure(AFImageRequest request) {
			synchronized(DefaultAFAdSDK.this) {
				long appId = request.getAdAppId();
				if (!imageRequests.containsKey(Long.valueOf(appId).toString())) {
					return;
				}
				// search for ad matching the image request
				int nAdsWaiting = adsWaitingOnImage.size();
				for (int i=0; i<nAdsWaiting; i++) {
					Ad ad = adsWaitingOnImage.get(i);
					if (ad.getApp().getId()==request.getAdAppId()) {
						af_Log.d(CLASS_TAG, "failed to download image for modal ad, notify failure");
						// found waiting ad, put it back in the matching ads queue
						adsWaitingOnImage.remove(ad);
						imageRequests.remove(Long.valueOf(appId).toString());
						matchingModalAds.add(ad);
						// notify app
						if(adEventsDelegate != null){
							adEventsDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeInternetNotReachable);
						}
						for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList) {
							curDelegate.onModalAdFailedToDisplay(AFAdSDKError.AFSDKErrorCodeInternetNotReachable);
						}
						if (jniFeaturesEnabled) {
							afadunitnative.onSdkEvent(5);
						}
						return;
					}
				}
			}
		}

	};
	
	/**
	 * Image request completion callback
	 */
	AFImageRequestEvents m_inStreamAdImageRequestListener = new AFImageRequestEvents() {

		@Override
		public void onImageRequestSuccess(AFImageRequest request) {
			// ignore unknown image requests
			synchronized(DefaultAFAdSDK.this) {
				long appId = request.getAdAppId();
				if (!imageRequests.containsKey(Long.valueOf(appId).toString())) {
					return;
				}
				// search for ad matching the image request
				int nAdsWaiting = adsWaitingOnImage.size();
				for (int i=0; i<nAdsWaiting; i++) {
					Ad ad = adsWaitingOnImage.get(i);
					if (ad.getApp().getId()==request.getAdAppId()) {
						af_Log.d(CLASS_TAG, "image successfully downloaded for ad");
						// found waiting ad, mark it as displayed
						adsWaitingOnImage.remove(ad);
						af_Log.d(CLASS_TAG, "in-stream ad ready for app "+ad.getApp().getDisplayableTitle());
						displayedInStreamAds.add(ad);
						// loop on all views to find matching AppID
						int nActiveSashimiViews = activeSashimiViews.size();
						for (int j=0;j<nActiveSashimiViews;j++) {
							AFAdSDKSashimiView checkedView = activeSashimiViews.get(j);
							if (checkedView.getAdAppId()==request.getAdAppId()) {
								Bitmap iconBitmap = getAdImageBitmap(ad,ad.getApp().getIconURL());
								Bitmap screenshotBitmap = getAdImageBitmap(ad,ad.getApp().getScreenShotURLs().get(0));
								af_Log.d(CLASS_TAG, "supply assets to ad for app "+ad.getApp().getDisplayableTitle());
								// populate its content
								checkedView.onAssetsReceived(iconBitmap, screenshotBitmap);
							}
						}
						handleMissedOpportunitiesWithResult(true, "onImageRequestSuccess");
						return;
					}
				}
			}
		}

		@Override
		public void onImageRequestFailure(AFImageRequest request) {
			synchronized(DefaultAFAdSDK.this) {
				long appId = request.getAdAppId();
				if (!imageRequests.containsKey(Long.valueOf(appId).toString())) {
					return;
				}
				// search for ad matching the image request
				int nAdsWaiting = adsWaitingOnImage.size();
				for (int i=0; i<nAdsWaiting; i++) {
					Ad ad = adsWaitingOnImage.get(i);
					if (ad.getApp().getId()==request.getAdAppId()) {
						af_Log.d(CLASS_TAG, "failed to download image for in-stream ad");
						// found waiting ad, put it back in the matching ads queue
						adsWaitingOnImage.remove(ad);
						imageRequests.remove(Long.valueOf(appId).toString());
						matchingInStreamAds.add(ad);
						return;
					}
				}
			}
		}

	};

	@Override
	public int numberOfSashimiAdsAvailableForFormat(AFAdSDKSashimiFormat format) {
		synchronized (this) {
			int nAds = 0;
			Ad.AFFlatAdType flatType = Ad.getFlatAdTypeForInStreamAd(format);
			if (flatType!=Ad.AFFlatAdType.AFFlatAdTypeInvalid && adUnit!=null) {
				// if needed, fetch all available in-stream ads to the smaller queue
				if (this.matchingInStreamAds==null || this.matchingInStreamAds.isEmpty()) {
					af_Log.d(CLASS_TAG, "refill in-stream ads");
					this.matchingInStreamAds = adUnit.getInStreamAds();
				}
				Queue<Ad> cappedAds = filterInstalledApps(applyCapping(this.matchingInStreamAds, flatType));
				// look for matching format
				for (Ad ad : cappedAds) {
					if (ad.isAdFormatOfType(flatType)) {
						// increment num_ads
						nAds++;
					}
				}
			}
			this.handleMissedOpportunitiesWithResult(nAds>0, "numberOfSashimiAdsAvailableForFormat");
			return nAds;
		}
	}
	
	@Override
	public AFAdSDKSashimiView sashimiViewForFormat(AFAdSDKSashimiFormat format, AFAdSizeProvider sizeProvider,
			Context c) {
		synchronized (this) {
			Ad.AFFlatAdType flatType = Ad.getFlatAdTypeForInStreamAd(format);
			if (flatType!=Ad.AFFlatAdType.AFFlatAdTypeInvalid && adUnit!=null) {
				// if needed, fetch all available in-stream ads to the smaller queue
				if (this.matchingInStreamAds==null || this.matchingInStreamAds.isEmpty()) {
					af_Log.d(CLASS_TAG, "refill in-stream ads");
					this.matchingInStreamAds = adUnit.getInStreamAds();
				}
				Queue<Ad> cappedAds = filterInstalledApps(applyCapping(this.matchingInStreamAds, flatType));
				// look for matching format
				for (Ad ad : cappedAds) {
					if (ad.isAdFormatOfType(flatType)) {
						// first fetch content, attempt to find the image bitmap
						Bitmap iconBitmap = getAdImageBitmap(ad,ad.getApp().getIconURL());
						Bitmap screenshotBitmap = getAdImageBitmap(ad, ad.getApp().getScreenShotURLs().get(0));
						AFSashimiView sashimiView = new AFSashimiView(c, sizeProvider);
						this.activeSashimiViews.add(sashimiView);
						// configure view for tracking
						sashimiView.setTitleText(ad.getApp().getDisplayableTitle());
						sashimiView.setCategoryText(ad.getApp().getCategory());
						sashimiView.setTaglineText(ad.getApp().getTagline());
						String strPrice = ad.getApp().getPrice();
						if (strPrice==null || strPrice.equalsIgnoreCase("0")) {
							strPrice = AFUtils.getFreePriceText();
						}
						sashimiView.setPriceText(strPrice);
						sashimiView.setAppDetails(ad.getApp().getId(), ad.getUid(), ad.getApp().getPkgName(), flatType, this);
						// update daily capping
						this.mDailyCappingData.addViewForFlatAdType(flatType);
						this.mDailyCappingData.addViewForApp(ad.getApp().getId());
						this.mAllTimeCappingData.addViewForCampaign(ad.getUid());
						saveCapping();
						if (iconBitmap!=null && screenshotBitmap!=null) {
							// mark ad as displayed
							this.matchingInStreamAds.remove(ad);
							this.displayedInStreamAds.add(ad);
							// populate ad content
							if (flatType==Ad.AFFlatAdType.AFFlatAdTypeSashimi_gm) {
								// no screenshot for this format
								sashimiView.onAssetsReceived(iconBitmap, null);
							} else {
								sashimiView.onAssetsReceived(iconBitmap, screenshotBitmap);
							}
							handleMissedOpportunitiesWithResult(true, "sashimiViewForFormat");
						} else {
							requestAssetsForInStreamAd(ad);
							handleMissedOpportunitiesWithResult(false, "sashimiViewForFormat");
						}
						return sashimiView;
					}
				}
			}
			return null;
		}
	}

	@Override
	public AFAdSDKSashimiView sashimiViewForSubclass(Class<?> subclass, AFAdSizeProvider sizeProvider,
		Context c) {
		synchronized (this) {
			try {
				// retrieve constructor for subclass
				Constructor<?> ctor = subclass.getConstructor(Context.class, AFAdSizeProvider.class);
				if (ctor != null) {
					// if needed, fetch all available in-stream ads to the smaller queue
					if (this.matchingInStreamAds==null || this.matchingInStreamAds.isEmpty()) {
						af_Log.d(CLASS_TAG, "refill in-stream ads");
						this.matchingInStreamAds = adUnit.getInStreamAds();
					}
					Queue<Ad> cappedAds = filterInstalledApps(applyCapping(this.matchingInStreamAds, Ad.AFFlatAdType.AFFlatAdTypeSashimi_c));
					// look for matching ad
					for (Ad ad : cappedAds) {
						if (ad.isAdFormatOfType(Ad.AFFlatAdType.AFFlatAdTypeSashimi_c)) {
							// first fetch content, attempt to find the image bitmap
							Bitmap iconBitmap = getAdImageBitmap(ad,ad.getApp().getIconURL());
							Bitmap screenshotBitmap = getAdImageBitmap(ad, ad.getApp().getScreenShotURLs().get(0));
							// instanciate subclass
							AFAdSDKSashimiView sashimiView = (AFAdSDKSashimiView)ctor.newInstance(c, sizeProvider);
							this.activeSashimiViews.add(sashimiView);
							// configure view for tracking
							sashimiView.setTitleText(ad.getApp().getDisplayableTitle());
							sashimiView.setCategoryText(ad.getApp().getCategory());
							sashimiView.setTaglineText(ad.getApp().getTagline());
							String strPrice = ad.getApp().getPrice();
							if (strPrice==null || strPrice.equalsIgnoreCase("0")) {
								strPrice = AFUtils.getFreePriceText();
							}
							sashimiView.setPriceText(strPrice);
							sashimiView.setAppDetails(ad.getApp().getId(), ad.getUid(), ad.getApp().getPkgName(), Ad.AFFlatAdType.AFFlatAdTypeSashimi_c, this);
							// update daily capping
							this.mDailyCappingData.addViewForFlatAdType(Ad.AFFlatAdType.AFFlatAdTypeSashimi_c);
							this.mDailyCappingData.addViewForApp(ad.getApp().getId());
							this.mAllTimeCappingData.addViewForCampaign(ad.getUid());
							saveCapping();
							if (iconBitmap!=null && screenshotBitmap!=null) {
								// mark ad as displayed
								this.matchingInStreamAds.remove(ad);
								this.displayedInStreamAds.add(ad);
								// populate ad content
								sashimiView.onAssetsReceived(iconBitmap, screenshotBitmap);
								handleMissedOpportunitiesWithResult(true, "sashimiViewForSubclass");
							} else {
								requestAssetsForInStreamAd(ad);
								handleMissedOpportunitiesWithResult(false, "sashimiViewForSubclass");
							}
							return sashimiView;
						}
					}
					af_Log.d(CLASS_TAG, "sashimiViewForSubclass: no ad found for AFFlatAdType.AFFlatAdTypeSashimi_c");
				} else {
					af_Log.d(CLASS_TAG, "sashimiViewForSubclass: constructor not found");
				}
			} catch (Exception e) {
				af_Log.d(CLASS_TAG, "sashimiViewForSubclass: exception: "+e.toString());
			}
			return null;
		}
	}

	@Override
	public void releaseSashimiView(AFAdSDKSashimiView view) {
		synchronized (this) {
			try {
				if (view!=null) {
					long nAppId = view.getAdAppId();
					AFAdSDKSashimiView releasedView = null;
					// look for corresponding view
					for (AFAdSDKSashimiView checkedView : this.activeSashimiViews) {
						if (checkedView.getAdAppId()==nAppId) {
							releasedView = checkedView;
						}
					}
					if (releasedView!=null) {
						af_Log.d(CLASS_TAG, "release view for AppID "+nAppId);
						this.activeSashimiViews.remove(releasedView);
					}
					// track view dismiss before freeing
					view.trackDismissal(false);
					view.finish();
					view.internalCleanup();
					// look for corresponding ad in currently displayed ads
					Ad releasedAd = null;
					for (Ad ad : displayedInStreamAds) {
						if (ad.getApp().getId()==nAppId) {
							releasedAd = ad;
						}
					}
					if (releasedAd!=null) {
						af_Log.d(CLASS_TAG, "release in-stream ad assets for AppID "+nAppId);
						this.displayedInStreamAds.remove(releasedAd);
						// remove assets for that ad if they are not needed anymore
						this.flushAdImageBitmaps(nAppId);
					}
				}
			} catch (Exception e) {}
		}
	}
	
	@Override
	public void registerContext(Context c) {
		String contextName = c.getClass().getSimpleName();
		m_appContexts.put(contextName, c);
	}
	
	@Override
	public void unRegisterContext(Context c) {
		String contextName = c.getClass().getSimpleName();
		m_appContexts.remove(contextName);
	}
	
	public Context getContext(String contextClassName) {
		Context context = null;
		try {
			context = m_appContexts.get(contextClassName);
		} catch (Exception e) {}
		return context;
	}
	
	public boolean isCappingEnabled() {
		return this.mIsCappingEnabled;
	}
	
	public void enableCapping() {
		this.mIsCappingEnabled = true;
	}
	
	public void disableCapping() {
		this.mIsCappingEnabled = false;
	}
	
	public void resetCapping() {
		this.mDailyCappingData.reset();
		this.mAllTimeCappingData.reset();
		saveCapping();
	}

	public boolean areMissedOpportunitiesEnabled() {
		return mAreMissedOpportunitiesTracked;
	}
	
	public void enableMissedOpportunities() {
		mAreMissedOpportunitiesTracked = true;
	}
	
	public void disableMissedOpportunities() {
		mAreMissedOpportunitiesTracked = false;
	}

	public void reportSDKEventToJNI(int nSdkEvent) {
		if (jniFeaturesEnabled) {
			afadunitnative.onSdkEvent(nSdkEvent);
		}
	}

	public void extEnableJNIFeatures() {
		af_Log.d(CLASS_TAG, "enable JNI features");
		jniFeaturesEnabled = true;
	}

	public void extSetAPIKey(String strApiKey) {
		setAPIKey(strApiKey);
	}
	
	public void extSetDebugModeEnabled(String strEnabled) {
		setDebugModeEnabled(!strEnabled.equalsIgnoreCase("0"));
	}

	public void extPrepare() {
		prepare(mContext);
	}
	
	public String extGetUserValue() {
		return mExtUserValue;
	}
	
	public void extSetUserValue(String strUserValue) {
		mExtUserValue = strUserValue;
	}
	
	public Integer extAreAdsLoaded() {
		return (areAdsLoaded()?1:0);
	}

	public Integer extIsModalAdDisplayingNow() {
		return (isModalAdDisplayingNow()?1:0);
	}

	public Integer extIsAModalAdOfTypeAvailable(String strModalAdType) {
		synchronized (this) {
			Integer available;
			if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeSushi")) {
				available = (isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeSushi)?1:0);
			} else if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeUraMaki")) {
				available = (isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeUraMaki)?1:0);
			} else {
				available = 0;
			}
			return available;
		}
	}

	/**
	 * Requests a modal ad of the given type name.
	 * Returns 0 on success, -1 on exception, -2 if not initialized, -3 without network,
	 * -5 if no ad is available, -6 on bad call, -7 if a modal ad is already displayed.
	 */
	public Integer extRequestModalAd(String strModalAdType) {
		synchronized (this) {
			Integer result;
			if (!isInitialized() || mContext == null) {
				result = -2;
			} else if (!AFNetwork.checkInternetConnection(mContext)) {
				result = -3;
			} else {
				try {
					if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeSushi")) {
						if (isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeSushi)) {
							requestModalAd(AFAdSDKModalType.AFAdSDKModalTypeSushi, mContext);
							result = 0;
						} else {
							result = -5;
						}
					} else if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeUraMaki")) {
						if (isAModalAdOfTypeAvailable(AFAdSDKModalType.AFAdSDKModalTypeUraMaki)) {
							requestModalAd(AFAdSDKModalType.AFAdSDKModalTypeUraMaki, mContext);
							result = 0;
						} else {
							result = -5;
						}
					} else {
						// bad call on ad type
						result = -6;
					}
				} catch (AfAdRequestBadCallException e) {
					result = -6;
				} catch (AFAdAlreadyDisplayedException e) {
					result = -7;
				} catch (Exception e) {
					result = -1;
				}
			}
			return result;
		}
	}

	public class getTextStringsTask extends AsyncTask<Object, Void, Void> {
		private Context mTextStringsContext;
		
		public getTextStringsTask(Context c) {
			this.mTextStringsContext = c;
		}

		@Override
		protected Void doInBackground(Object... params) {
			try {
				String strDeviceLang = mTextStringsContext.getResources().getConfiguration().locale.getLanguage();
				if (strDeviceLang==null) {
					strDeviceLang = mTextStringsContext.getResources().getConfiguration().locale.getDisplayLanguage();
				}
				List<NameValuePair> values = new ArrayList<NameValuePair>();
				values.add(new BasicNameValuePair("lang", strDeviceLang));
				values.add(new BasicNameValuePair("sets", "COMMON"));
				String ret = af_Network.postRequest("http://sdk.adservice.example/ws/generic/dictionary.php",values);
				if (ret!=null) {
					JSONObject retJSon = new JSONObject(ret);
					if (retJSon.has(strDeviceLang)) {
						JSONObject langJSon = retJSon.getJSONObject(strDeviceLang);
						if (langJSon.has("DOWNLOAD")) {
							String ctaString = langJSon.getString("DOWNLOAD");
							Log.d(CLASS_TAG, "CTA text: " + ctaString);
							AFUtils.setDefaultActionButtonText(ctaString,true);
							AFUtils.setDefaultActionButtonText(ctaString,false);
						}
					}
				}
			} catch (Exception e) {
				af_Log.e(CLASS_TAG, "exception getting text strings: "+e.toString());
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Sends the batch of tracked ad events to the web service.
	 */
	public class sendAdEventsAsyncTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			try {
				List<NameValuePair> values = new ArrayList<NameValuePair>();
				synchronized (DefaultAFAdSDK.this) {
					if (mSendingEvents == null || mSendingEvents.isEmpty()) {
						// don't send anything if there is no ad to send
						return null;
					}
					values = insertDeviceValues(values);
					// add specific params
					JSONArray a = new JSONArray();
					try {
						long time = System.currentTimeMillis()/1000;
						for (TrackedEvent p : mSendingEvents) {
							JSONObject o = new JSONObject();
							o.put("e", p.getEventType());
							o.put("t", time-p.getTimestamp());
							o.put("ta", p.getParameters().get("target_app_id"));
							o.put("campaignid", p.getParameters().get("campaign_id"));
							o.put("fmt", p.getParameters().get("ad_format"));
							a.put(o);
						}
					} catch (Exception e) {
						af_Log.e(CLASS_TAG, "exception packaging ad event: "+e.toString());
					}
					values.add(new BasicNameValuePair("events", a.toString()));
				}
				af_Log.d(CLASS_TAG, "send ad events to webservice");
				String ret = af_Network.postRequest("https://events.adservice.example/ws/sdk/generic/v2/processevents.php",values);
				if (ret!=null && !ret.equals("ACK")) {
					af_Log.e(CLASS_TAG, "webservice responded: "+ret);
				}
				if (ret!=null && ret.equals("ACK")) {
					synchronized (DefaultAFAdSDK.this) {
						// all items have been sent successfully
						mSendingEvents.clear();
						saveEvents();
						af_Log.d(CLASS_TAG, "ad events sent successfully");
					}
				}
				synchronized (DefaultAFAdSDK.this) {
					mIsSendingEventsNow = false;
				}
			} catch (RuntimeException e) { // catch any failure
				af_Log.e(CLASS_TAG, "exception publishing ad events: "+e.toString());
			}
			return null;
		}
		
	}
	
	/**
	 * Reports the first app install being sent to the web service.
	 */
	public class sendAppInstallsAsyncTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			try {
				// get the screen density, will be different on tablets
				String strDensity = "ldpi";
				String strDeviceType = "phone";
				try {
					WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
					if (wm!=null) {
						Display display = wm.getDefaultDisplay();
						if (display!=null) {
							DisplayMetrics dm = new DisplayMetrics();
							display.getMetrics(dm);
							switch (dm.densityDpi) {
							case DisplayMetrics.DENSITY_LOW: strDensity="ldpi"; break;
							case DisplayMetrics.DENSITY_MEDIUM: strDensity="mdpi"; break;
							case DisplayMetrics.DENSITY_HIGH: strDensity="hdpi"; break;
							case DisplayMetrics.DENSITY_XHIGH: strDensity="xhdpi"; break;
							case DisplayMetrics.DENSITY_XXHIGH: strDensity="xxhdpi"; break;
							case DisplayMetrics.DENSITY_TV: strDensity="tv"; break;
							case DisplayMetrics.DENSITY_400: strDensity="400"; break;
							case DisplayMetrics.DENSITY_XXXHIGH: strDensity="xxxhdpi"; break;
							default: break;
							}
							double x = Math.pow(dm.widthPixels/dm.xdpi,2);
							double y = Math.pow(dm.heightPixels/dm.ydpi,2);
							Double fInches = Math.sqrt(x+y);
							if (fInches>=6.5 && AFUtils.areLandscapeAdsAllowed()) {
								strDeviceType = "tablet";
							}
						}
					}
				} catch (Exception e) {
				}
				String url;
				synchronized (DefaultAFAdSDK.this) {
					if (mSendingAppInstalls == null || mSendingAppInstalls.isEmpty()) {
						// don't send anything if there is no ad to send
						return null;
					}
					// prepare GET URL for reporting
					url = "https://install.adservice.example/callback.php?source=adsdk&auto=1&appid="+mSendingAppInstalls.get(0).getAppId()+"&"+
						"idfa="+mDeviceUUID+"&"+
						"d_n="+strDeviceType+";"+strDensity;
				}
				af_Log.e(CLASS_TAG, "send app install to webservice");
				String ret = af_Network.getRequest(url);
				if (ret!=null && !ret.equals("OK")) {
					af_Log.e(CLASS_TAG, "webservice responded: "+ret);
				}
				if (ret!=null && ret.equals("OK")) {
					synchronized (DefaultAFAdSDK.this) {
						// app install event sent successfully
						boolean bAlreadyListed = false;
						for (int i=0;!bAlreadyListed && i<mReportedAppInstalls.size();i++) {
							try {
								TrackedAppInstall reportedApp = mReportedAppInstalls.get(i);
								if (reportedApp.getAppPackageName().equals(mSendingAppInstalls.get(0).getAppPackageName())) {
									bAlreadyListed = true;
								}
							} catch (Exception e) {
							}
						}
						if (!bAlreadyListed) {
							mReportedAppInstalls.add(mSendingAppInstalls.get(0));
						}
						mSendingAppInstalls.remove(0);
						saveEvents();
						mIsSendingAppInstalls = false;
						af_Log.e(CLASS_TAG, "app installs sent successfully");
					}
				} else { // error sending app install event, reset task state
					synchronized (DefaultAFAdSDK.this) {
						mIsSendingAppInstalls = false;
						af_Log.e(CLASS_TAG, "error sending app installs, will retry");
					}
				}
			} catch (RuntimeException e) { // catch any failure
				af_Log.e(CLASS_TAG, "exception publishing app install: "+e.toString());
			}
			return null;
		}
		
	}

	/**
	 * Sends the batch of missed opportunities to the web service.
	 */
	public class sendMissedOpportunitiesAsyncTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			try {
				List<NameValuePair> values = new ArrayList<NameValuePair>();
				int serverErrCode = -1;
				long dttl = 0;
				long time = System.currentTimeMillis()/1000;
				synchronized (DefaultAFAdSDK.this) {
					if ((mMissedOpportunitiesData.mSendingMissedOpportunities == null ||
							mMissedOpportunitiesData.mSendingMissedOpportunities.isEmpty()) &&
							!mMissedOpportunitiesData.mGlobalMissedOpportunity) {
						// don't send anything if there is no ad to send
						return null;
					}
					values = insertDeviceValues(values);
					// add specific params
					if (mMissedOpportunitiesData.mGlobalMissedOpportunity) {
						values.add(new BasicNameValuePair("mo", "1"));
					}
					if (mMissedOpportunitiesData.mSendingMissedOpportunities!=null) {
						JSONArray a = new JSONArray();
						try {
							for (TrackedEvent p : mMissedOpportunitiesData.mSendingMissedOpportunities) {
								JSONObject o = new JSONObject();
								o.put("e", p.getEventType());
								o.put("t", time-p.getTimestamp());
								o.put("ta", p.getParameters().get("target_app_id"));
								o.put("ci", p.getParameters().get("campaign_id"));
								o.put("fmt", p.getParameters().get("ad_format"));
								a.put(o);
							}
						} catch (Exception e) {
							af_Log.e(CLASS_TAG, "exception packaging ad event: "+e.toString());
						}
						values.add(new BasicNameValuePair("mo_events", a.toString()));
					}
				}
				String strParams = "";
				try {
					for (NameValuePair value : values) {
						if (strParams.length()>0) {
							strParams+= "&";
						}
						strParams+= value.getName()+"="+URLEncoder.encode(value.getValue(),"UTF-8");
					}
				} catch (Exception e) {
				}
				af_Log.e(CLASS_TAG, "send missed opportunities to webservice");
				String ret = af_Network.getRequest("https://events.adservice.example/ws/adunit/ops.php?"+strParams);
				if (ret!=null) {
					af_Log.e(CLASS_TAG, "webservice responded: "+ret);
				}
				if (ret!=null) {
					try {
						JSONObject retJSon = new JSONObject(ret);
						if (retJSon.has("error")) {
							serverErrCode = retJSon.getInt("error");
						}
						if (retJSon.has("dttl")) {
							dttl = retJSon.getLong("dttl");
						}
						af_Log.d(CLASS_TAG, "webservice result: "+serverErrCode);
						if (dttl>0) {
							af_Log.d(CLASS_TAG, "webservice missed opportunities disable ttl: "+dttl);
						}
					} catch (JSONException e) {
						af_Log.d(CLASS_TAG, "webservice is not sending correct JSON.");
					}
				}
				if (serverErrCode == 0) { // missed opportunity event sent successfully
					synchronized (DefaultAFAdSDK.this) {
						if (dttl>0) {
							mMissedOpportunitiesData.mReenableTime = time+dttl;
						}
						mMissedOpportunitiesData.mSendingMissedOpportunities.clear();
						mMissedOpportunitiesData.mGlobalMissedOpportunity = false;
						saveMissedOpportunities();
						af_Log.e(CLASS_TAG, "missed opportunities sent successfully");
					}
				}
				synchronized (DefaultAFAdSDK.this) {
					mIsSendingMissedOpportunitiesNow = false;
				}
			} catch (RuntimeException e) { // catch any failure
				af_Log.e(CLASS_TAG, "exception publishing missed opportunities: "+e.toString());
			}
			return null;
		}
		
	}

	/**
	 * Timer task that tries to download the ad unit.
	 */
	public class AdUnitDownloadTimerTask extends TimerTask {

		/**
		 *	The method which is actually called by the Timer.
		 */
		@Override
		public void run() {
			try {
				tryAdUnitDownload();
			} catch (Exception e) {
				// ignored
			}
		}
	}
}
