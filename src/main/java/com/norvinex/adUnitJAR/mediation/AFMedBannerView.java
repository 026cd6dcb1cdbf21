/*
 * Shows banner ads in this layout by trying a list of ad networks in order, one after another.
 * loadAd gets the list from the server (or uses a custom list), and popNetwork creates each
 * network's adapter by reflection and asks it for a banner on the UI thread. The adapter answers
 * through the listener methods: didLoadAd swaps the new view in, while didFailToLoadAdWithError, a
 * timeout or a refresh moves on to the next network. The view's own lock guards the adapter, index
 * and timer state, and callbacks from any adapter other than the current one are ignored. Every
 * instance is kept in a static list, so the static pause and resume stop and restart timers for
 * all banners at once.
 */
package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateAPIEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.utils.AFNetwork;
import com.norvinex.appbooster.jar.af_Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AFMedBannerView extends RelativeLayout implements AFMedBannerViewCustomEventListener
{
	// Private constants
	private static final double AFMedBannerViewDefaultTimeout            = 30;
	/**
	 * In seconds. setRefreshInterval raises smaller values to this unless test mode is on.
	 */
	private static final double AFMedBannerViewMinRefreshInterval        = 30;
	private static final String CLASS_TAG                                = "AFMedBannerView";
	
	// Static members
	private static ArrayList<AFMedBannerView> m_bannerViewsList          = new ArrayList<AFMedBannerView>();
	/**
	 * Shared by all instances; the shown code only ever sets it to true.
	 */
	private static boolean                    m_bTestMode                = false;
	
	// Private members
	private AFAdSDK                           m_adSdk;
	private AFMedBannerViewListener           m_listener                 = null;
	private AFMedInfo                         m_information              = null;
	/**
	 * Index of the next network to try: popNetwork reads the entry and then increments, so after
	 * trying entry 0 this holds 1.
	 */
	private int                               m_currentNetworkIndex      = 0;
	private AFMedNetwork                      m_currentNetwork           = null;
	private boolean                           m_paused;
	private boolean                           m_refreshPaused;
	private boolean                           m_timeoutPaused;
	/**
	 * Set when the list is restarted from index 0 after running off its end, and cleared only by a
	 * successful load. So the list restarts at most once between successes, and a second pass that
	 * also fails ends with NoAds.
	 */
	private boolean                           m_wrappedAround            = false;
	/**
	 * Filled by setCustomNetworksData or by the server reply in loadAd, which replaces the custom
	 * list.
	 */
	private ArrayList<AFMedNetwork>           m_networks;
	private Timer                             m_timeoutTimer;
	private Timer                             m_refreshTimer;
	private String                            m_placementId;
	private Activity                          m_activity;
	private AFMedBannerViewCustomEvent        m_curAdapter               = null;
	/**
	 * The adapter of the previous attempt is kept so its banner stays visible until a new view
	 * replaces it. It is then destroyed in didLoadAd or on the next popNetwork.
	 */
	private AFMedBannerViewCustomEvent        m_previousAdapter          = null;
	private View                              m_curHostedAdapterView     = null;
	/**
	 * In seconds, converted to milliseconds when the timer is scheduled.
	 */
	private double                            m_timeout                  = AFMedBannerViewDefaultTimeout;
	private double                            m_refreshInterval          = AFMedBannerViewMinRefreshInterval;
	private boolean                           m_bIsRefreshingAutomatically = true;
	

	/**
	 * Each instance is added to the static list here and is removed only by destroy.
	 */
	public AFMedBannerView(Activity activity, String adPlacementId)
	{
		super(activity);
		m_activity = activity;
		m_placementId = adPlacementId;
		
		synchronized(m_bannerViewsList)
		{
			m_bannerViewsList.add(this);
		}
	}
	
	public static void pause()
	{
		af_Log.d(CLASS_TAG, "pause");
		synchronized(m_bannerViewsList)
		{
			for (AFMedBannerView curBannerView : m_bannerViewsList)
				curBannerView.pauseBannerView();
		}
	}
	
	public static void resume()
	{
		af_Log.d(CLASS_TAG, "resume");
		for (AFMedBannerView curBannerView : m_bannerViewsList)
			curBannerView.resumeBannerView();
	}
	
	public static void enableTestMode()
	{
		m_bTestMode = true;
	}
	
	public View getHostedBannerView()
	{
		synchronized(this)
		{
			return m_curHostedAdapterView;
		}
	}
	
	public double getRefreshInterval()
	{
		return m_refreshInterval;
	}
	
	public void setRefreshInterval(double interval)
	{
		// For example, a request for 10 gives 30 normally but stays 10 in test mode. The refresh
		// interval from the server passes through this same limit.
		m_refreshInterval = (interval < AFMedBannerViewMinRefreshInterval && !m_bTestMode ? AFMedBannerViewMinRefreshInterval : interval);
	}
	
	public boolean isRefreshingAutomatically()
	{
		return m_bIsRefreshingAutomatically;
	}
	
	public void setRefreshAutomatically(boolean bRefreshAutomatically)
	{
		// An unchanged value returns early, so a running refresh timer is not rescheduled.
		if(bRefreshAutomatically == m_bIsRefreshingAutomatically)
		{
			af_Log.d(CLASS_TAG, "setRefreshAutomatically: no change");
			return;
		}
		
		m_bIsRefreshingAutomatically = bRefreshAutomatically;
		if(m_bIsRefreshingAutomatically)
		{
			af_Log.d(CLASS_TAG, "setRefreshAutomatically: enable refresh timer");
			// The timer is scheduled from now, whether or not an ad is showing.
			startRefreshTimer();
		}
		else
		{
			af_Log.d(CLASS_TAG, "setRefreshAutomatically: disable refresh timer");
			stopRefreshTimer();
		}
	}
	
	public void destroy()
	{
		af_Log.d(CLASS_TAG, "destroy");
		synchronized(m_bannerViewsList)
		{
			try
			{
				if(m_bannerViewsList.contains(this))
					m_bannerViewsList.remove(this);
			}
			catch(Exception e) {} // simply ignore any exception there...
		}
		// The timers are stopped before the adapters are released, so no new timeout or refresh is
		// scheduled for a torn-down view.
		stopTimeoutTimer();
		stopRefreshTimer();
		// The adapters are released; a late callback from the cleared one is then ignored.
		synchronized(this)
		{
			if(m_curAdapter != null)
				m_curAdapter.destroy();
			if(m_previousAdapter != null)
				m_previousAdapter.destroy();
			m_curAdapter = null;
			m_previousAdapter = null;
		}
		m_activity = null;
	}
	
	/**
	 * Overrides the network list locally. This also lets loadAd pass its check with an empty
	 * placement id, and then only this list is tried. With a placement id, a successful server
	 * reply replaces the list again.
	 */
	public void setCustomNetworksData(String jsonString)
	{
		// The index is reset so the next attempt starts at the first custom network.
		m_networks = AFMedNetwork.networksFromJson(jsonString);
		m_currentNetworkIndex = 0;
	}
	
	public void setListener(AFMedBannerViewListener listener)
	{
		m_listener = listener;
	}
	
	public AFMedInfo getInformation()
	{
		return m_information;
	}
	
	public void setInformation(AFMedInfo information)
	{
		m_information = information;
	}
	
	/**
	 * Validation failures are reported to the listener synchronously, before any request is made.
	 * Otherwise the network list is fetched (without a placement id, the custom list is used) and
	 * the waterfall starts from its first entry.
	 */
	public void loadAd()
	{
		synchronized(this)
		{
			// Unknown serves as the marker for "no error found"; any other value fails the load at
			// once.
			AFAdSDKError error = AFAdSDKError.AFSDKErrorCodeUnknown;
			af_Log.d(CLASS_TAG, "loading ad with ad placement id: " + m_placementId);
			m_adSdk = AFSDKFactory.getAFAdSDK();
			if(m_adSdk == null || !m_adSdk.isInitialized())
			{
				error = AFAdSDKError.AFSDKErrorCodeLibraryNotInitialized;
			}
			else if(m_networks == null && (m_placementId == null || m_placementId.length() == 0))
			{
				error = AFAdSDKError.AFSDKErrorCodeMediationAdPlacementIdNotValid;
			}
			
			if(error != AFAdSDKError.AFSDKErrorCodeUnknown)
			{
				if(m_listener != null)
					m_listener.bannerViewDidFailToLoadAd(this, error);
				return;
			}
			
			// Without a placement there is no list to fetch: the custom networks are tried.
			if(m_placementId == null || m_placementId.length() == 0)
			{
				// The check above guarantees a custom list here, so popNetwork tries it from the
				// first entry.
				m_currentNetworkIndex = 0;
				popNetwork();
				return;
			}
			
			final AFMedBannerView view = this;
			// The request runs asynchronously against "adPlacements/<id>". Its callbacks run after
			// this lock is released, and popNetwork takes the lock itself.
			new AFNetwork.ApiCallTask(new AFAdSDKPrivateAPIEvents()
			{				
				@Override
				public void onAPISuccess(String result)
				{
					try
					{
						// Turn empty 'parameters' arrays into empty json objects before parsing
						String localResult = result.replace("\"parameters\":[],", "\"parameters\":{},");
						JSONObject jsonResponse = new JSONObject(localResult);
						// org.json throws if "networks" is missing or is not an array. That case
						// reaches the catch below, which also reports NoAds.
						JSONArray networksArray = jsonResponse.getJSONArray("networks");
						if(networksArray != null)
						{
							af_Log.d(CLASS_TAG, "networks list received for banners placement");
							m_networks = AFMedNetwork.networksFromJsonArray(networksArray);
							m_currentNetworkIndex = 0;
							
							// -1 means "not given": if getInt throws, the value stays non-positive
							// and the current interval is kept.
							int nCfgRefreshRate = -1;
							try
							{
								nCfgRefreshRate = jsonResponse.getInt("refreshInterval");
							}
							catch(Exception e) {}
							
							if(nCfgRefreshRate > 0)
							{
								Log.d(CLASS_TAG, "received refresh rate: " + nCfgRefreshRate);
								setRefreshInterval(nCfgRefreshRate);
							}
							
							popNetwork();
						}
						else
						{
							af_Log.e(CLASS_TAG, "Error, no network list for banners placement");
							if(m_listener != null)
								m_listener.bannerViewDidFailToLoadAd(view, AFAdSDKError.AFSDKErrorCodeMediationNoAds);
						}
					}
					catch(Exception e)
					{
						af_Log.e(CLASS_TAG, "Exception parsing network list for banners placement: " + e.toString());
						if(m_listener != null)
							m_listener.bannerViewDidFailToLoadAd(view, AFAdSDKError.AFSDKErrorCodeMediationNoAds);
					}
				}
				
				@Override
				public void onAPIFailure()
				{
					af_Log.e(CLASS_TAG, "Error getting the network list for banners placement");
					if(m_listener != null)
						m_listener.bannerViewDidFailToLoadAd(view, AFAdSDKError.AFSDKErrorCodeMediationRequestFailed);
				}
			}).execute("adPlacements/" + m_placementId);
		}
	}
	
	private void popNetwork()
	{
		synchronized(this)
		{
			try
			{
				AFMedBannerViewCustomEvent adapterInstance = null;
				
				// The old timeout is cancelled first so that it cannot fire against the new
				// adapter.
				stopTimeoutTimer();
				m_currentNetwork = null;
				
				// Release memory of previous adapter
				if(m_previousAdapter != null)
				{
					m_previousAdapter.destroy();
					m_previousAdapter = null;
				}
				// The current adapter moves to previous and the current field is cleared. This
				// makes late callbacks from it fail the identity checks in the listener methods.
				m_previousAdapter = m_curAdapter;
				m_curAdapter = null;
				
				// Find network information
				if(m_networks == null || m_networks.size() == 0 || m_currentNetworkIndex >= m_networks.size())
				{
					af_Log.d(CLASS_TAG, "popNetwork(): no ad network available");
					
					// no more network available
					if(m_listener != null)
						m_listener.bannerViewDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationNoAds);
					return;
				}
				
				// Instantiate new network adapter
				m_currentNetwork = m_networks.get(m_currentNetworkIndex);
				++m_currentNetworkIndex;
				
				// A null class name also leaves adapterInstance null and goes down the not-found
				// path.
				String customClassName = m_currentNetwork.getClassName();
				if(customClassName != null)
				{
					// A class missing from the app, or one without a public no-arg constructor, is
					// left null and reported below as not found, so the next network is tried.
					Class<?> adapterClass = null;
					try { adapterClass = Class.forName(customClassName); } catch(ClassNotFoundException e) {}
					if(adapterClass != null)
					{
						Constructor<?> ctor = null;
						try { ctor = adapterClass.getConstructor(); } catch(NoSuchMethodException e) {}
						if(ctor != null)
						{
							try
							{
								// A class that is not an AFMedBannerViewCustomEvent fails this
								// cast. It lands in the catch along with any constructor
								// exception.
								adapterInstance = (AFMedBannerViewCustomEvent)ctor.newInstance();
							}
							catch(Exception e)
							{
								af_Log.d(CLASS_TAG, "exception creating adapter instance: " + e.toString());
								if(m_listener != null)
									m_listener.bannerViewDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotConformToInterface);
								
								// Each recursive call has already advanced the index, so the
								// recursion is no deeper than the list. The listener gets one
								// failure for each bad network.
								this.popNetwork();
								return;
							}
						}
					}
				}
				if(adapterInstance == null)
				{
					af_Log.d(CLASS_TAG, "adapter implementation not found for " + customClassName);
					
					// cannot instantiate custom class: move to next network
					if(m_listener != null)
						m_listener.bannerViewDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotFound);
					this.popNetwork();
				}
				else
				{
					af_Log.d(CLASS_TAG, "initialize adapter");
					
					m_curAdapter = adapterInstance;
					// Registers this view so the adapter's results come back through the listener
					// methods below.
					m_curAdapter.setListener(this);
					
					// Start timeout timer
					startTimeoutTimer();
					
					// The refresh timer counts from the request, not from the load, and each new
					// network restarts it.
					if(m_bIsRefreshingAutomatically)
						startRefreshTimer();
					
					// Request ad now
					final AFMedBannerView view = this;
					af_Log.d(CLASS_TAG, "requesting banner ad; (network: " + m_currentNetwork.getName() + ", class: " + m_currentNetwork.getClassName() + ")");
					// The request is posted to the UI thread. The check inside skips it if the
					// adapter was cleared, for example by destroy, before the runnable ran.
					m_activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							synchronized(view)
							{
								if(m_curAdapter == null)
									return;
								
								if(m_listener != null)
									m_listener.bannerViewDidChangeNetwork(view, m_currentNetwork.getName());
								m_curAdapter.requestBannerViewWithSize(m_activity, m_currentNetwork.getParameters());
							}
						}
					});
				}
			}
			catch(Exception e)
			{
				// Any other exception reports NoAds and ends the waterfall.
				af_Log.d(CLASS_TAG, "exception in popNetwork(): " + e.toString());
				e.printStackTrace();
				if(m_listener != null)
					m_listener.bannerViewDidFailToLoadAd(this, AFAdSDKError.AFSDKErrorCodeMediationNoAds);
			}
		}
	}
	
	private void pauseBannerView()
	{
		synchronized(this)
		{
			// A second pause without a resume does nothing.
			if(!m_paused)
			{
				m_paused = true;
				// The flags record which timers were actually running, so resume restarts only
				// those.
				if(m_refreshTimer != null)
				{
					af_Log.d(CLASS_TAG, "stop refresh timer");
					stopRefreshTimer();
					m_refreshPaused = true;
				}
				if(m_timeoutTimer != null)
				{
					af_Log.d(CLASS_TAG, "stop timeout timer");
					stopTimeoutTimer();
					m_timeoutPaused = true;
				}
				
				if(m_curAdapter != null)
					m_curAdapter.pause();
			}
		}
	}
	
	private void resumeBannerView()
	{
		synchronized(this)
		{
			if(m_paused)
			{
				m_paused = false;
				if(m_timeoutPaused)
				{
					m_timeoutPaused = false;
					af_Log.d(CLASS_TAG, "restart timer");
					// The timeout restarts with its full length, not the time that was left.
					startTimeoutTimer();
				}
				
				if(m_curAdapter != null)
					m_curAdapter.resume();
				
				// A refresh that was pending is not rescheduled: resume loads the next network
				// right away.
				if(m_refreshPaused)
				{
					m_refreshPaused = false;
					if(m_bIsRefreshingAutomatically)
					{
						af_Log.d(CLASS_TAG, "resumeBannerView: refresh banner");
						refreshBanner();
					}
				}
			}
		}
	}
	
	private void startTimeoutTimer()
	{
		synchronized(this)
		{
			// Cancelling first keeps at most one timeout timer per view. Each java.util.Timer owns
			// its own thread, which cancel ends.
			stopTimeoutTimer();
			m_timeoutTimer = new Timer();
			// For example, the default 30 seconds becomes 30000 ms.
			m_timeoutTimer.schedule(new TimeoutTimerTask(), (long)(m_timeout * 1000));
		}
	}
	
	private void stopTimeoutTimer()
	{
		synchronized(this)
		{
			// Clearing this here also drops a pause-time marker whenever the timeout is stopped
			// for another reason.
			m_timeoutPaused = false;
			if(m_timeoutTimer != null)
			{
				m_timeoutTimer.cancel();
				m_timeoutTimer = null;
			}
		}
	}
	
	private void startRefreshTimer()
	{
		synchronized(this)
		{
			stopRefreshTimer();
			af_Log.d(CLASS_TAG, "schedule refresh timer for " + m_refreshInterval + " seconds");
			m_refreshTimer = new Timer();
			m_refreshTimer.schedule(new RefreshTimerTask(), (long)(m_refreshInterval * 1000));
		}
	}
	
	private void stopRefreshTimer()
	{
		synchronized(this)
		{
			if(m_refreshTimer != null)
			{
				m_refreshTimer.cancel();
				m_refreshTimer = null;
			}
		}
	}
	
	private void refreshBanner()
	{
		synchronized(this)
		{
			stopRefreshTimer();
			af_Log.d(CLASS_TAG, "refresh banner");
			
			// Start the networks list over if we reached the end
			if(m_networks != null && m_currentNetworkIndex >= m_networks.size() && !m_wrappedAround)
			{
				af_Log.d(CLASS_TAG, "start networks list over");
				m_currentNetworkIndex = 0;
				m_wrappedAround = true;
			}
			
			popNetwork();
		}
	}
	
	/**
	 * Runs on the timer's thread and treats an adapter that is too slow like a failure. The list
	 * restarts once, and then the next network is popped.
	 */
	class TimeoutTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			af_Log.d(CLASS_TAG, "timed out");
			stopTimeoutTimer();
			
			// We reached the end of the list of networks
			if(m_networks != null && m_currentNetworkIndex >= m_networks.size() && !m_wrappedAround)
			{
				af_Log.d(CLASS_TAG, "start networks list over");
				m_currentNetworkIndex = 0;
				m_wrappedAround = true;
			}
			popNetwork();
		}
	}
	
	/**
	 * Runs on the timer's thread; each firing moves the waterfall one step through refreshBanner.
	 */
	class RefreshTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			af_Log.d(CLASS_TAG, "refresh timer fired");
			refreshBanner();
		}
	}
	
	/**
	 * Adapters read the information set with setInformation from here.
	 */
	@Override
	public AFMedInfo bannerViewCustomEventInformation(
			AFMedBannerViewCustomEvent customEvent)
	{
		return m_information;
	}

	@Override
	public boolean bannerViewIsRefreshingAutomatically()
	{
		return m_bIsRefreshingAutomatically;
	}

	@Override
	public void didLoadAd(AFMedBannerViewCustomEvent customEvent, final View adView)
	{
		af_Log.d(CLASS_TAG, "didLoadAd");
		synchronized(this)
		{
			// Only the current adapter may deliver a result; a late load from a replaced or
			// destroyed one is dropped.
			if(customEvent != m_curAdapter)
				return;
			
			stopTimeoutTimer();
			// A success clears the wraparound flag, so later failures may restart the list once
			// more.
			m_wrappedAround = false;
			
			af_Log.d(CLASS_TAG, "banner ad loaded (network: " + m_currentNetwork.getName() + ", class:" + m_currentNetwork.getClassName() + ")");
			
			// Host new view
			final AFMedBannerView view = this;
			// The view is swapped on the UI thread, because addView and removeView touch the view
			// hierarchy.
			m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized(view)
					{
						// Remove previously hosted view
						if(m_curHostedAdapterView != null)
						{
							try
							{
								AFMedBannerView.this.removeView(m_curHostedAdapterView);
							}
							catch(Exception e)
							{
								af_Log.d(CLASS_TAG, "exception removing hosted view: " + e.toString());
							}
							m_curHostedAdapterView = null;
						}
						
						// Release previously loaded adapter
						if(m_previousAdapter != null)
						{
							// The old adapter is destroyed only after its view has been removed
							// from the layout.
							m_previousAdapter.destroy();
							m_previousAdapter = null;
						}
						
						// Show new view
						try
						{
							// The banner fills the width with its natural height, pinned to the
							// top and centred horizontally.
							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
							m_curHostedAdapterView = adView;
							AFMedBannerView.this.addView(adView, layoutParams);
							AFMedBannerView.this.invalidate();
							if(m_listener != null)
								m_listener.bannerViewDidLoadAd(view);
						}
						catch(Exception e)
						{
							af_Log.d(CLASS_TAG, "exception adding hosted view: " + e.toString());
							e.printStackTrace();
							if(m_listener != null)
								m_listener.bannerViewDidFailToLoadAd(view, AFAdSDKError.AFSDKErrorCodeInternalError);
						}
					}
				}
			});
			
		}
	}

	@Override
	public void didFailToLoadAdWithError(
			AFMedBannerViewCustomEvent customEvent, AFAdSDKError error)
	{
		af_Log.d(CLASS_TAG, "didFailToLoadAdWithError");
		synchronized(this)
		{
			// Failures from replaced adapters are ignored, so a late error cannot skip a network.
			if(customEvent != m_curAdapter)
				return;
			
			stopTimeoutTimer();
			
			af_Log.d(CLASS_TAG, "banner ad failed to load with error: " + error + " (network: " + m_currentNetwork.getName() + ", class:" + m_currentNetwork.getClassName() + ")");
			
			// We reached the end of the list of networks
			if(m_networks != null && m_currentNetworkIndex >= m_networks.size() && !m_wrappedAround)
			{
				af_Log.d(CLASS_TAG, "start networks list over");
				m_currentNetworkIndex = 0;
				m_wrappedAround = true;
			}
			
			popNetwork();
		}
	}

	@Override
	public void bannerViewCustomEventBeginOverlayPresentation(
			AFMedBannerViewCustomEvent customEvent)
	{
		af_Log.d(CLASS_TAG, "bannerViewCustomEventBeginOverlayPresentation");
		synchronized(this)
		{
			if(customEvent != m_curAdapter)
				return;
			if(m_listener != null)
				m_listener.bannerViewBeginOverlayPresentation(this);
			// Refreshing stops while an overlay is shown, so the banner is not replaced underneath
			// it.
			if(m_bIsRefreshingAutomatically)
			{
				af_Log.d(CLASS_TAG, "begin overlay: stop refresh timer");
				stopRefreshTimer();
			}
		}
	}

	@Override
	public void bannerViewCustomEventEndOverlayPresentation(
			AFMedBannerViewCustomEvent customEvent)
	{
		af_Log.d(CLASS_TAG, "bannerViewCustomEventEndOverlayPresentation");
		synchronized(this)
		{
			if(customEvent != m_curAdapter)
				return;
			if(m_listener != null)
				m_listener.bannerViewEndOverlayPresentation(this);
			if(m_bIsRefreshingAutomatically)
			{
				af_Log.d(CLASS_TAG, "end overlay: refresh banner");
				// When the overlay closes, the next network is loaded at once instead of waiting
				// for a timer.
				refreshBanner();
			}
		}
	}

	@Override
	public void bannerViewCustomEventWillLeaveApplication(
			AFMedBannerViewCustomEvent customEvent)
	{
		// Only logs; the listener is not told.
		af_Log.d(CLASS_TAG, "bannerViewCustomEventWillLeaveApplication");
	}
}
