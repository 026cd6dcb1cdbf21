package com.norvinex.adUnitJAR.mediation;

import android.app.Activity;
import android.view.KeyEvent;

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

import static com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError.AFSDKErrorCodeLibraryNotInitialized;
import static com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationAdPlacementIdNotValid;
import static com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotConformToInterface;
import static com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotFound;
import static com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationNoAds;
import static com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationRequestFailed;
import static com.norvinex.adUnitJAR.sdk.AFAdSDK.AFAdSDKError.AFSDKErrorCodeUnknown;

/**
 * Runs one interstitial request across an ordered list of ad networks, moving to the next network
 * when one fails or times out. Adapter callbacks count only when they come from the adapter
 * currently in m_curAdapter, so late callbacks from replaced adapters are ignored.
 */
public class AFMedInterstitial implements AFMedInterstitialCustomEventListener
{
	private static final String CLASS_TAG = "AFMedInterstitial";
	/**
	 * In seconds. startTimeoutTimer multiplies it by 1000, so 30 becomes a 30000 ms delay.
	 */
	private static final double AFMedInterstitialDefaultTimeout = 30; // default timeout

	/**
	 * Every constructed instance stays here until destroy() is called, so the static
	 * pause()/resume() reach it.
	 */
	private static ArrayList<AFMedInterstitial> m_interstitialsList = new ArrayList<AFMedInterstitial>();
	
	// state
	private AFMedInfo m_information = null; 
	private AFMedInterstitialListener m_listener;
	private ArrayList<AFMedNetwork> m_networks;
	/**
	 * Index of the next network to try, not the one running. popNetwork reads the entry and then
	 * increments this.
	 */
	private int m_currentNetworkIndex = 0;
	/**
	 * Set when a timeout or adapter failure at the end of the list restarts it from 0. This allows
	 * one restart per load. loadAd and didLoadAd reset it, and once the second pass ends,
	 * popNetwork reports no ads.
	 */
	private boolean m_wrappedAround = false;
	private AFMedNetwork m_currentNetwork = null;
	private AFMedInterstitialCustomEvent m_curAdapter = null;
	private double m_timeout = AFMedInterstitialDefaultTimeout;
	private Timer m_timeoutTimer;
	/**
	 * True only while pauseInterstitial has stopped a running timeout that resumeInterstitial must
	 * restart.
	 */
	private boolean m_timeoutPaused;
	private boolean m_paused;
	private AFAdSDK m_adSdk;
	private Activity m_activity;
	private boolean m_ready;
	private String m_placementId;
	
	
	//-----------------------------------------------------------------------------------------
	//----------------------------- Instance Management ---------------------------------------
	//-----------------------------------------------------------------------------------------
	
	/**
	 * @function	pause
	 * @abstract	Calls pauseInterstitial on all interstitials
	 */
	public static void pause() 
	{
		// Static: pauses every registered instance, not just one.
		af_Log.d(CLASS_TAG,"pause");
		
		synchronized(m_interstitialsList)
		{
			for (AFMedInterstitial curInterstitial : m_interstitialsList)
			{
				curInterstitial.pauseInterstitial();
			}
		}
	}
	
	/**
	 * @function	resume
	 * @abstract	Calls resumeInterstitial on all interstitials
	 */
	public static void resume() 
	{
		af_Log.d(CLASS_TAG,"resume");
		
		synchronized(m_interstitialsList)
		{
			for (AFMedInterstitial curInterstitial : m_interstitialsList)
			{
				curInterstitial.resumeInterstitial();
			}
		}
	}

	/**
	 * @function	AFMedInterstitial
	 * @abstract	Constructor
	 * @param		activity	activity in which interstitial is to be displayed
	 * @param		placementId script ID of the ad placement from which networks are to be taken
	 */
	public AFMedInterstitial(Activity activity, String placementId)
	{
		m_activity = activity;
		m_placementId = placementId;
		
		// add this instance to the list of interstitials
		synchronized(m_interstitialsList)
		{
			m_interstitialsList.add(this);
		}
	}

	/**
	 * @function	destroy
	 * @abstract	Destroy objects (should be called on activity.onDestroy)
	 */
	public void destroy() 
	{
		af_Log.d(CLASS_TAG,"destroy");
		
		synchronized(m_interstitialsList)
		{
			try 
			{
				// remove(Object) matches with equals, so an instance not in the list is left
				// alone.
				if (m_interstitialsList.contains(this))
				{
					m_interstitialsList.remove(this);
				}
			}
			catch(Exception e)
			{
			}
		}
		
		// remove timer
		stopTimeoutTimer();
		m_activity = null;
	}
	
	/**
	* @function	onBackPressed
	* @abstract	callback from parent activity (should be called on activity.onBackPressed)
	* @return	true if consumed, false otherwise
	 */
	public boolean onBackPressed()
	{
		boolean consumed = false;
		
    	// Key and back events arrive on the caller's thread, so the adapter is read under the same
    	// lock that popNetwork uses to swap it.
    	synchronized(this)
    	{
    		if (m_curAdapter != null)
    		{
    			consumed = m_curAdapter.onBackPressed();
    		}
    	}
	
		return consumed;
	}
	
	/**
	* @function	onKeyDown
	* @abstract	callback from parent activity (should be called on activity.onKeyDown)
	* @param	keyCode - Androd system ID of pressed key
	* @param	event - KeyEvent object associated with system event
	 */
	public void onKeyDown(int keyCode, KeyEvent event)
	{
	   	synchronized(this)
    	{
    		if (m_curAdapter != null)
    		{
    			m_curAdapter.onKeyDown(keyCode,event);
    		}
    	}
	}
	
	/**
	* @function	onKeyUp
	* @abstract	callback from parent activity (should be called on activity.onKeyUp)
	* @param	keyCode - Androd system ID of pressed key
	* @param	event - KeyEvent object associated with system event
	 */
	public void onKeyUp(int keyCode, KeyEvent event)
	{
    	synchronized(this)
    	{
    		if (m_curAdapter != null)
    		{
    			m_curAdapter.onKeyUp(keyCode,event);
    		}
    	}
	}

	//-----------------------------------------------------------------------------------------
	//----------------------------- Public Methods --------------------------------------------
	//-----------------------------------------------------------------------------------------
	
	/**
	 * @function	setCustomNetworksData
	 * @abstract	Set JSON specifying a list of networks and classes to be used
	 * @param		networks JSON dicription of networks
	 */
	public void setCustomNetworksData(String networks)
	{
		// Invalid JSON gives an empty list, not null. With a placement id, loadAd still fetches the
		// placement list, and that list replaces this one.
		m_networks = AFMedNetwork.networksFromJson(networks);
		m_currentNetworkIndex = 0;
	}
	
	/**
	 * @function	setListener
	 * @abstract	Set AFMedInterstitialListener listener instance
	 * @param		listener AFMedInterstitialListener listener instance
	 */
	public void setListener(AFMedInterstitialListener listener)
	{
		m_listener = listener;
	}
	
	/**
	 * @function	getInformation
	 * @abstract	Return information object (read-only)
	 * @return		AFMedInfo description object
	 */
	public AFMedInfo getInformation() 
	{
		return m_information;
	}
	
	/**
	 * @function	setInformation
	 * @abstract	Set information object
	 * @param		information AFMedInfo description object
	 */
	public void setInformation(AFMedInfo information) 
	{
		m_information = information;
	}

	/**
	 * @function	loadAd
	 * @abstract	Load add
	 */
	public void loadAd()
	{
	    synchronized(this)
	    {
	    	// AFSDKErrorCodeUnknown is used here to mean "no error found yet".
	    	AFAdSDKError error = AFSDKErrorCodeUnknown;
	    	
	    	af_Log.d(CLASS_TAG,"loading ad with ad placement id: " + m_placementId);

			m_adSdk = AFSDKFactory.getAFAdSDK();
			if (m_adSdk == null || !m_adSdk.isInitialized())
			{
				error = AFSDKErrorCodeLibraryNotInitialized;
			}
			if (error == AFSDKErrorCodeUnknown)
			{
				// An empty or null placement id is accepted only when custom networks were set
				// beforehand.
				if (m_networks == null && (m_placementId == null || m_placementId.length() == 0))
				{
					error = AFSDKErrorCodeMediationAdPlacementIdNotValid;
				}
			}
			
			if (error != AFSDKErrorCodeUnknown)
			{
				if (m_listener != null)
				{
					m_listener.interstitialDidFailToLoadAd(this, error);
				}
			}
			else
			{
			    // Allows this load one restart of the network list.
			    m_wrappedAround = false;
			    
			    // Without a placement there is no list to fetch: the custom networks are tried.
			    if (m_placementId == null || m_placementId.length() == 0)
			    {
			    	m_currentNetworkIndex = 0;
			    	popNetwork();
			    	return;
			    }
			    
			    final AFMedInterstitial interstitial = this;
	        	// The network list is fetched asynchronously, so loadAd returns before any success
	        	// callback. Listener failures for an uninitialised SDK or a bad placement are
	        	// reported synchronously above.
	        	new AFNetwork.ApiCallTask(new AFAdSDKPrivateAPIEvents()
	        	{
					@Override
					public void onAPISuccess(String apiResult)
					{
						try {
							// AFMedNetwork parses "parameters" as a JSON object. An empty array
							// would throw there and end the list at that entry.
							String formattedApiResult = apiResult.replace("\"parameters\":[]", "\"parameters\":{}");
							JSONObject jsonResponse = new JSONObject(formattedApiResult);
							// With org.json a missing "networks" key throws here, and the catch
							// below reports it as no ads.
							JSONArray networks = jsonResponse.getJSONArray("networks");
							
							if (networks != null)
							{
								af_Log.d(CLASS_TAG,"networks list received for interstitials placement");
								// The fetched list replaces any list given through
								// setCustomNetworksData.
								m_networks = AFMedNetwork.networksFromJsonArray(networks);
					    		m_currentNetworkIndex = 0;
					    	    popNetwork();		
							}
							else
							{
								af_Log.e(CLASS_TAG, "Error, no network list for interstitials placement");
								if (m_listener != null)
								{
									m_listener.interstitialDidFailToLoadAd(interstitial, AFSDKErrorCodeMediationNoAds);
								}
							}
						} catch (Exception e) {
							af_Log.e(CLASS_TAG, "Exception parsing network list for interstitials placement: " +e.toString());
							if (m_listener != null)
							{
								m_listener.interstitialDidFailToLoadAd(interstitial, AFSDKErrorCodeMediationNoAds);
							}
						}
					}


					@Override
					public void onAPIFailure()
					{
						af_Log.e(CLASS_TAG, "Error getting the network list for interstitials placement");
						if (m_listener != null)
						{
							m_listener.interstitialDidFailToLoadAd(interstitial, AFSDKErrorCodeMediationRequestFailed);
						}
					}
					
	        	}).execute("adPlacements/" + m_placementId);
			}
	    }
	}
	
	/**
	 * @function	isReady
	 * @abstract	Indicates whether ad is ready
	 * @return		boolean flag, true if ready
	 */
    public boolean isReady() 
    {
        return m_ready;
    }	
	
	
	//-----------------------------------------------------------------------------------------
	//----------------------------- Private Methods -------------------------------------------
	//-----------------------------------------------------------------------------------------
    
    /**
	 * @function	presentInterstitial
	 * @abstract	Show interstitial view (should be called only once view is ready)
	 */
	private void presentInterstitial()
	{
		synchronized(this)
		{
			try 
			{
				if (this.isReady() && m_curAdapter != null)
				{
					// Presentation is posted to the UI thread, so the adapter may be gone by the
					// time it runs. The runnable checks again.
					final AFMedInterstitial interstitial = this;
					
		    		// queue on UI thread
		    		m_activity.runOnUiThread(new Runnable() 
		    		{
						public void run() 
		                {
		                	synchronized(interstitial)
		                	{
		                		if (m_curAdapter != null)
		                		{
		                			m_curAdapter.presentInterstitial();
		                		}
		                	}
		                }
		            });
				}
				else
				{
					af_Log.d(CLASS_TAG,"interstitial not ready");
				}
			} 
			catch (Exception e) 
			{
				af_Log.d(CLASS_TAG,"exception in presentInterstitial(): " + e.toString());
			} 
		}
	}
	
    /**
	 * @function	popNetwork
	 * @abstract	Attempts to create an ad network to run the ad; if failed, tries the next network
	 * 				in the list. If no more networks in the list, responds with 'no ad' to parent 
	 */	
	private void popNetwork() 
	{
	    synchronized(this)
	    {	
			try 
			{
				// Cancels the previous adapter's timeout so it cannot skip past the adapter chosen
				// now.
				stopTimeoutTimer();
				
				// Cleared first so callbacks from the previous adapter no longer match
				// m_curAdapter.
				m_currentNetwork = null;
				m_curAdapter = null;
				
				// check that we have something to try
				if (m_networks == null || m_networks.size() == 0 || m_currentNetworkIndex >= m_networks.size()) 
				{
					// nothing to do, we're done (failure)
					af_Log.d(CLASS_TAG,"popNetwork(): no ad network available");
					if (m_listener != null)
					{
						m_listener.interstitialDidFailToLoadAd(this, AFSDKErrorCodeMediationNoAds);
					}
				}
				else
				{
					// get next network in list
					m_currentNetwork = m_networks.get(m_currentNetworkIndex);
					// Advanced before the attempt, so an entry that fails is not retried on the
					// next call.
					m_currentNetworkIndex++;
					
					// check if we can load this adapter class
					String className = m_currentNetwork.getClassName();
					AFMedInterstitialCustomEvent adapterInstance = null;
					if (className != null)
					{
						// An unknown class name, or a class without a public no-argument
						// constructor, leaves null here. That is reported below as not found,
						// and the next network is tried.
						Class<?> adapterClass = null;
						try { adapterClass = Class.forName(className); } catch (ClassNotFoundException e) {}
						if (adapterClass != null)
						{
							Constructor<?> ctor = null;
							try { ctor = adapterClass.getConstructor(); } catch (NoSuchMethodException e) {}
							if (ctor != null)
							{
								try
								{
									// A class that is not an AFMedInterstitialCustomEvent fails
									// the cast here and is reported, then the next network is
									// tried.
									adapterInstance = (AFMedInterstitialCustomEvent) ctor.newInstance();
								}
								catch(Exception e)
								{
									// failed to create an instance of adapter class - attempt next network
									af_Log.d(CLASS_TAG,"exception creating adapter instance: " + e.toString());
									if (m_listener != null)
									{
										// The listener may get several failure callbacks during
										// one load, one for each network skipped.
										m_listener.interstitialDidFailToLoadAd(this, AFSDKErrorCodeMediationCustomClassNotConformToInterface);
									}
									
									// Recursion depth is bounded by the list size because the
									// index only grows. Returning stops this frame from using
									// state the inner call changed.
									popNetwork();
									return;
								}
							}
						}
					}
					
					// Reached when the entry has no class name, or its class or constructor is
					// missing.
					if (adapterInstance == null)
					{
						// can't load adapter class - try next network
						if (m_listener != null)
						{
							m_listener.interstitialDidFailToLoadAd(this, AFSDKErrorCodeMediationCustomClassNotFound);
						}
						
						popNetwork();
					}
					else
					{
						af_Log.d(CLASS_TAG,"initialize adapter");

						m_curAdapter = adapterInstance;
						m_curAdapter.setListener(this);
						
						// prepare to timeout
						startTimeoutTimer();
						
						af_Log.d(CLASS_TAG,"requesting interstitial; " +
								"(network: " + m_currentNetwork.getName() + ", " +
								"class: " + m_currentNetwork.getClassName());
						
						final AFMedInterstitial interstitial = this;
	
						// queue on UI thread
			    		m_activity.runOnUiThread(new Runnable() 
			    		{
			                public void run() 
			                {
			                	// m_currentNetwork and m_curAdapter are read when the runnable
			                	// runs, not when it was queued.
			                	synchronized(interstitial)
			                	{
				                    if (interstitial != null) 
				                    {
				                		if (m_listener != null) 
				                		{
				                			m_listener.interstitialDidChangeNetwork(interstitial,m_currentNetwork.getName());
				                		}
				                    	
				                    	// request ad using adapter
				                    	m_curAdapter.requestInterstitialWithCustomParameters(m_activity ,m_currentNetwork.getParameters());
				                    }
			                	}
			                }
			            });
					}
				}
			} 
			catch (Exception e)
			{
				af_Log.d(CLASS_TAG,"exception in popNetwork(): " + e.toString());
				e.printStackTrace();
				
				if (m_listener != null)
				{
					m_listener.interstitialDidFailToLoadAd(this, AFSDKErrorCodeMediationNoAds);
				}
			}
	    }
	}
	
	/**
	 * @function	pauseInterstitial
	 * @abstract	Pause current interstitial, cancel timeout
	 */
	private void pauseInterstitial()
	{
	    synchronized(this)
	    {
	    	// Repeated pause calls do not pause the adapter twice.
	    	if (!m_paused)
	    	{
		    	m_paused = true;
		
		        // pause timer?
		        if (m_timeoutTimer != null)
		        {
		            af_Log.d(CLASS_TAG,"stop timer");
		            stopTimeoutTimer();
		            // Set after stopTimeoutTimer, because stopTimeoutTimer clears this flag.
		            m_timeoutPaused = true;
		        }
		
				// pause adapter
				if (m_curAdapter != null)
				{
					m_curAdapter.pause();
				}
	    	}
	    }
	}
	
	/**
	 * @function	resumeInterstitial
	 * @abstract	Resume current interstitial, resume timeout
	 */
	private void resumeInterstitial()
	{
	    synchronized(this)
	    {
	    	if (m_paused)
	    	{
		    	m_paused = false;
		    	
		        // restart timer? 
		        if (m_timeoutPaused)
		        {
		            m_timeoutPaused = false;
		            af_Log.d(CLASS_TAG,"restart timer");
		            // Restarts the full timeout, not the time that was left when paused.
		            startTimeoutTimer();
		        }
		    	
		        // resume adapter
				if (m_curAdapter != null)
				{
					m_curAdapter.resume();
				}
	    	}
	    }
	}	
	
	/**
	 * @function	startTimeoutTimer
	 * @abstract	Start counting for timeout 
	 */
	private void startTimeoutTimer()
	{
	    synchronized(this)
	    {    
	    	// stop any previous timer
	    	stopTimeoutTimer();
	    	
	        m_timeoutTimer = new Timer();
	        // 30 seconds gives 30000 ms. Each call creates a new Timer, and the previous one is
	        // cancelled just above.
	        m_timeoutTimer.schedule(new TimeoutTimerTask(), (long) (m_timeout * 1000f));
	    }
	}
	
	/**
	 * @function	stopTimeoutTimer
	 * @abstract	Stop counting for timeout 
	 */
	private void stopTimeoutTimer()
	{
	    synchronized(this)
	    {
	    	m_timeoutPaused = false;
	    	
	        if (m_timeoutTimer != null)
	        {
	        	m_timeoutTimer.cancel();
	        	m_timeoutTimer = null;
	        }
	    }
	}
   
    //-----------------------------------------------------------------------------------------
    //--------------------------------- Internal Classes --------------------------------------
    //-----------------------------------------------------------------------------------------
    
    class TimeoutTimerTask extends TimerTask {

        @Override
        public void run() {
        	// Runs on the Timer's own thread, not the UI thread.
        	af_Log.d(CLASS_TAG,"timed out");
        	
        	// stop timer
        	stopTimeoutTimer();
        	
        	// update next networks handling
        	if (m_networks != null && m_currentNetworkIndex >= m_networks.size() && !m_wrappedAround)
        	{
        		af_Log.d(CLASS_TAG,"start networks list over");
        		m_currentNetworkIndex = 0;
        		m_wrappedAround = true;
        	}
        	
        	// fetch next network, if needed
        	popNetwork(); 
        }
    }
	
	//-----------------------------------------------------------------------------------------
	//------------------------- AFMedInterstitialCustomEventListener --------------------------
	//-----------------------------------------------------------------------------------------
	
	@Override
	public AFMedInfo interstitialCustomEventInformation(AFMedInterstitialCustomEvent interstitialCustomEvent) 
	{
		return m_information;
	}

	@Override
	public void didLoadAd(AFMedInterstitialCustomEvent interstitialCustomEvent) 
	{
		af_Log.d(CLASS_TAG,"didLoadAd");
		
	    synchronized(this)
	    {
	        // Ignores a load reported by an adapter that has already been replaced.
	        if (interstitialCustomEvent == m_curAdapter) 
	        {
				stopTimeoutTimer();
		        af_Log.d(CLASS_TAG,"interstitial loaded " +
			                "(network: " + m_currentNetwork.getName() + ", " +
			                "class:" + m_currentNetwork.getClassName());
		        
		        m_wrappedAround = false;
		        // presentInterstitial requires this flag.
		        m_ready = true;
		        
		        if (m_listener != null)
		        {
		        	m_listener.interstitialDidLoadAd(this);
		        }
		        
		        // The ad is shown as soon as it loads. The caller has no separate show step.
		        presentInterstitial();
	        }
	    }
	}

	@Override
	public void didFailToLoadAdWithError(AFMedInterstitialCustomEvent interstitialCustomEvent, AFAdSDKError error) 
	{
		af_Log.d(CLASS_TAG,"didFailToLoadAdWithError");
		
	    synchronized(this)
	    {
	        // Ignores a failure reported by an adapter that has already been replaced.
	        if (interstitialCustomEvent == m_curAdapter) 
	        {
				stopTimeoutTimer();
				
		        af_Log.d(CLASS_TAG,"interstitial failed to load with error: " + error + " " +
			                "(network: " + m_currentNetwork.getName() + ", " +
			                "class:" + m_currentNetwork.getClassName());
		        
		        m_ready = false;
		        
		        // update next networks handling
	        	if (m_networks != null && m_currentNetworkIndex >= m_networks.size() && !m_wrappedAround)
	        	{
	        		af_Log.d(CLASS_TAG,"start networks list over");
	        		m_currentNetworkIndex = 0;
	        		m_wrappedAround = true;
	        	}

	        	// fetch next network, if needed
	        	popNetwork();   
	        }
	    }
	}

	@Override
	public void interstitialCustomEventWillAppear(AFMedInterstitialCustomEvent interstitialCustomEvent) 
	{
		af_Log.d(CLASS_TAG,"interstitialCustomEventWillAppear");
		
	    synchronized(this)
	    {
	        if (interstitialCustomEvent == m_curAdapter) 
	        {
	        	if (m_listener != null)
	        	{
	        		m_listener.interstitialWillAppear(this);
	        	}
	        }
	    }
	}

	@Override
	public void interstitialCustomEventDidAppear(AFMedInterstitialCustomEvent interstitialCustomEvent) 
	{
		af_Log.d(CLASS_TAG,"interstitialCustomEventDidAppear");
		
	    synchronized(this)
	    {
	        if (interstitialCustomEvent == m_curAdapter) 
	        {
	        	if (m_listener != null)
	        	{
	        		m_listener.interstitialDidAppear(this);
	        	}
	        }
	    }
	}

	@Override
	public void interstitialCustomEventWillDisappear(AFMedInterstitialCustomEvent interstitialCustomEvent) 
	{
		af_Log.d(CLASS_TAG,"interstitialCustomEventWillDisappear");
		
	    synchronized(this)
	    {
	        if (interstitialCustomEvent == m_curAdapter) 
	        {
	        	if (m_listener != null)
	        	{
	        		m_listener.interstitialWillDisappear(this);
	        	}
	        }
	    }
	}

	@Override
	public void interstitialCustomEventDidDisappear(AFMedInterstitialCustomEvent interstitialCustomEvent) 
	{
		af_Log.d(CLASS_TAG,"interstitialCustomEventDidDisappear");
		
	    synchronized(this)
	    {
	        if (interstitialCustomEvent == m_curAdapter) 
	        {
	        	// Cleared so key and back events stop reaching a dismissed adapter, and a later
	        	// presentInterstitial call does nothing. The shown ad is gone, so isReady is false.
	        	m_curAdapter = null;
	        	m_ready = false;
	        	if (m_listener != null)
	        	{
	        		m_listener.interstitialDidDisappear(this);
	        	}
	        }
	    }
	}

	@Override
	public void interstitialCustomEventDidExpire(AFMedInterstitialCustomEvent interstitialCustomEvent)
	{
		af_Log.d(CLASS_TAG,"interstitialCustomEventDidExpire");
		
	    synchronized(this)
	    {
	        if (interstitialCustomEvent == m_curAdapter) 
	        {
	        	if (m_listener != null)
	        	{
	        		m_listener.interstitialDidExpire(this);
	        	}
	        }
	    }
	}

	@Override
	public void interstitialCustomEventDidReceiveTapEvent(AFMedInterstitialCustomEvent interstitialCustomEvent) 
	{
		af_Log.d(CLASS_TAG,"interstitialCustomEventDidReceiveTapEvent");
	}

	@Override
	public void interstitialCustomEventWillLeaveApplication(AFMedInterstitialCustomEvent interstitialCustomEvent) 
	{
		af_Log.d(CLASS_TAG,"interstitialCustomEventWillLeaveApplication");
	}
}
