/*
 * Robolectric tests of the ad SDK and its mediation classes, run against a stub server. Before
 * each test the server starts and the main activity is built; that activity creates the SDK held
 * in a static MainActivity field. The helpers then wait until the SDK has its ad unit. Async
 * results are awaited by loops that call idle, which sleeps briefly and then runs the main
 * looper's queued tasks, until a condition holds or 10 s pass. Mediation tests describe networks
 * as a JSON list naming adapter classes, implemented by the two test adapters below. A reflection
 * proxy records load failures.
 */
package com.norvinex.adUnitJAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.norvinex.adUnitJAR.mediation.AFMedBannerView;
import com.norvinex.adUnitJAR.mediation.AFMedBannerViewCustomEvent;
import com.norvinex.adUnitJAR.mediation.AFMedBannerViewCustomEventListener;
import com.norvinex.adUnitJAR.mediation.AFMedBannerViewListener;
import com.norvinex.adUnitJAR.mediation.AFMedInterstitial;
import com.norvinex.adUnitJAR.mediation.AFMedInterstitialCustomEvent;
import com.norvinex.adUnitJAR.mediation.AFMedInterstitialCustomEventListener;
import com.norvinex.adUnitJAR.mediation.AFMedInterstitialListener;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.kam.studio.MainActivity;
import io.kam.studio.TestServer;
import io.kam.stubserver.AdServer;
import io.kam.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {

    private MainActivity activity;
    private DefaultAFAdSDK sdk;

    @Before
    public void startAppAndSdk() {
        StubServer.start();
        activity = startMainActivityAndSdk();
        // The cast exposes getAdUnit and the ext* methods used below.
        sdk = (DefaultAFAdSDK) MainActivity.norvinexAdSdk;
    }

    /** A late answer would reach the next test's start. */
    @After
    public void cancelTheAppsRequests() {
        TestServer.cancelRequests(activity);
    }

    /** Starts the app's main screen and waits until the SDK it starts has its ad unit. */
    static MainActivity startMainActivityAndSdk() {
        // setup drives the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On timeout the loop returns anyway, leaving the test's own assertions to fail.
        for (long end = System.currentTimeMillis() + 10000; ((DefaultAFAdSDK) MainActivity.norvinexAdSdk).getAdUnit() == null && System.currentTimeMillis() < end; ) {
            idle();
        }
        return main;
    }

    @Test
    public void mainActivityStartsTheSdkWhichLoadsAnAdUnitWithoutAds() {
        assertTrue(sdk.isInitialized());
        assertNotNull(sdk.getAdUnit());
        // The stub's ad unit is expected to hold no ads, so areAdsLoaded stays false.
        assertEquals(0, sdk.getAdUnit().getAds().size());
        assertFalse(sdk.areAdsLoaded());
    }

    @Test
    public void modalAdsAreUnavailableAndEventsReachTheEventsService() {
        assertFalse(sdk.isAModalAdOfTypeAvailable(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi));
        // The two type names are expected to give the distinct codes -5 and -6 with this empty ad
        // unit.
        assertEquals(Integer.valueOf(-5), sdk.extRequestModalAd("AFAdSDKModalTypeUraMaki"));
        assertEquals(Integer.valueOf(-6), sdk.extRequestModalAd("AFAdSDKModalTypeMaki"));
        sdk.requestModalAd(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi, activity);
        assertFalse(sdk.isModalAdDisplayingNow());

        Map<String, String> params = new HashMap<String, String>();
        params.put("target_app_id", "4711");
        // The batch is found by "ta":"4711" and then checked for "e":31, which is how this
        // parameter and event id appear in the JSON the server keeps.
        sdk.trackEvent(31, params);
        sdk.publishEvents();
        String received = null;
        for (long end = System.currentTimeMillis() + 10000; received == null && System.currentTimeMillis() < end; ) {
            idle();
            // A copy is iterated so batches the server adds meanwhile do not disturb the loop.
            for (String batch : new ArrayList<String>(AdServer.receivedEvents)) {
                if (batch.contains("\"ta\":\"4711\"")) received = batch;
            }
        }
        assertNotNull(received);
        assertTrue(received.contains("\"e\":31"));
    }

    @Test
    public void pendingModalRequestsOfATypeAreAllCancelled() {
        DefaultAFAdSDK waiting = new DefaultAFAdSDK(); // no ad unit yet: requests wait in its queue
        waiting.requestModalAd(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi, activity);
        waiting.requestModalAd(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi, activity);
        // The first call cancels both waiting requests and returns true; the second finds none and
        // returns false.
        assertTrue(waiting.cancelAllPendingAdRequests(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi));
        assertFalse(waiting.cancelAllPendingAdRequests(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi));
    }

    @Test
    public void anInStreamViewAskedBeforeTheAdUnitArrivesIsNone() {
        assertNull(new DefaultAFAdSDK().sashimiViewForFormat(AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatExtended, null, activity));
    }

    @Test
    public void mediationBannerAndInterstitialReportNoAdsAfterAnEmptyWaterfall() {
        List<Object> bannerErrors = new ArrayList<Object>();
        AFMedBannerView banner = new AFMedBannerView(activity, "feed-banner");
        banner.setListener(failureRecorder(AFMedBannerViewListener.class, bannerErrors));
        banner.loadAd();

        List<Object> interstitialErrors = new ArrayList<Object>();
        AFMedInterstitial interstitial = new AFMedInterstitial(activity, "launch-interstitial");
        interstitial.setListener(failureRecorder(AFMedInterstitialListener.class, interstitialErrors));
        interstitial.loadAd();

        for (long end = System.currentTimeMillis() + 10000; (bannerErrors.isEmpty() || interstitialErrors.isEmpty()) && System.currentTimeMillis() < end; ) {
            idle();
        }
        assertEquals(Arrays.<Object>asList(AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationNoAds), bannerErrors);
        assertEquals(Arrays.<Object>asList(AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationNoAds), interstitialErrors);
        assertFalse(interstitial.isReady());
        banner.destroy();
        interstitial.destroy();
    }

    @Test
    public void aBannerWithoutPlacementFailsAtOnce() {
        List<Object> errors = new ArrayList<Object>();
        // An empty placement with no custom networks fails within loadAd, so no waiting is needed.
        AFMedBannerView banner = new AFMedBannerView(activity, "");
        banner.setListener(failureRecorder(AFMedBannerViewListener.class, errors));
        banner.loadAd();
        assertEquals(Collections.<Object>singletonList(AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationAdPlacementIdNotValid), errors);
        banner.destroy();
    }

    @Test
    public void aBannerSkipsAMissingAdapterAndLoadsFromTheNextNetwork() {
        List<Object> errors = new ArrayList<Object>();
        // The missing class is reported once; loading then continues with the next network, so no
        // NoAds follows.
        AFMedBannerView banner = new AFMedBannerView(activity, "");
        banner.setListener(failureRecorder(AFMedBannerViewListener.class, errors));
        banner.setCustomNetworksData(networks("com.example.MissingAdapter", TestBannerAdapter.class.getName()));
        banner.loadAd();
        for (long end = System.currentTimeMillis() + 10000; banner.getHostedBannerView() == null && System.currentTimeMillis() < end; ) {
            idle();
        }
        assertNotNull(banner.getHostedBannerView());
        assertEquals(Arrays.<Object>asList(AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotFound), errors);
        banner.destroy();
    }

    @Test
    public void aDestroyedBannerReleasesItsAdapter() {
        AFMedBannerView banner = new AFMedBannerView(activity, "");
        banner.setCustomNetworksData(networks(TestBannerAdapter.class.getName()));
        // TestBannerAdapter loads inside the request, so the view is hosted right after loadAd
        // without idling.
        banner.loadAd();
        assertNotNull(banner.getHostedBannerView());
        banner.destroy();
        // last is the adapter the banner built from its class name.
        assertTrue(TestBannerAdapter.last.destroyed);
    }

    @Test
    public void anAdLoadedAfterItsBannerIsDestroyedIsIgnored() {
        AFMedBannerView banner = new AFMedBannerView(activity, "");
        // The empty parameters object becomes {"hold":"1"}, so the adapter does not load by
        // itself.
        banner.setCustomNetworksData(networks(TestBannerAdapter.class.getName()).replace("{}", "{\"hold\":\"1\"}"));
        banner.loadAd();
        banner.destroy();
        // A late load is delivered through the listener the banner gave the adapter.
        TestBannerAdapter.last.listener.didLoadAd(TestBannerAdapter.last, new View(activity));
        assertNull(banner.getHostedBannerView());
    }

    @Test
    public void anInterstitialWithOnlyCustomNetworksLoadsFromThem() {
        List<Object> errors = new ArrayList<Object>();
        AFMedInterstitial interstitial = loadWithoutPlacement(networks(TestInterstitialAdapter.class.getName()), errors);
        assertTrue(interstitial.isReady());
        assertEquals(Collections.emptyList(), errors);
        interstitial.destroy();
    }

    @Test
    public void anInterstitialSkipsAMissingAdapterAndLoadsFromTheNextNetwork() {
        List<Object> errors = new ArrayList<Object>();
        AFMedInterstitial interstitial = loadWithoutPlacement(networks("com.example.MissingAdapter", TestInterstitialAdapter.class.getName()), errors);
        assertTrue(interstitial.isReady());
        assertEquals(Arrays.<Object>asList(AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationCustomClassNotFound), errors);
        interstitial.destroy();
    }

    /** Loads an interstitial without placement from the given custom networks until it is ready or has no ads. */
    private AFMedInterstitial loadWithoutPlacement(String networks, List<Object> errors) {
        AFMedInterstitial interstitial = new AFMedInterstitial(activity, "");
        interstitial.setListener(failureRecorder(AFMedInterstitialListener.class, errors));
        interstitial.setCustomNetworksData(networks);
        interstitial.loadAd();
        // The loop also ends on NoAds, so a failed waterfall does not wait the full 10 s.
        for (long end = System.currentTimeMillis() + 10000; !interstitial.isReady() && !errors.contains(AFAdSDK.AFAdSDKError.AFSDKErrorCodeMediationNoAds) && System.currentTimeMillis() < end; ) {
            idle();
        }
        return interstitial;
    }

    /** A custom networks list naming the given adapter classes, in order. */
    private static String networks(String... adapterClasses) {
        // networks("A", "B") gives
        // [{"name":"network0","class":"A","id":"0","parameters":{}},{"name":"network1","class":"B","id":"1","parameters":{}}].
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < adapterClasses.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"name\":\"network").append(i).append("\",\"class\":\"").append(adapterClasses[i]).append("\",\"id\":\"").append(i).append("\",\"parameters\":{}}");
        }
        return json.append("]").toString();
    }

    /** A network's banner adapter that loads a plain view when asked, unless its parameters say "hold". */
    public static class TestBannerAdapter implements AFMedBannerViewCustomEvent {
        /**
         * Set by each constructor call, so after loadAd it is the adapter built most recently.
         */
        static TestBannerAdapter last;
        AFMedBannerViewCustomEventListener listener;
        boolean destroyed;

        public TestBannerAdapter() {
            last = this;
        }

        public void setListener(AFMedBannerViewCustomEventListener listener) {
            this.listener = listener;
        }

        public void requestBannerViewWithSize(Activity activity, Map<String, String> parameters) {
            // Loads synchronously, within the banner's own request call.
            if (!parameters.containsKey("hold")) listener.didLoadAd(this, new View(activity));
        }

        public void destroy() {
            destroyed = true;
        }

        public void pause() {
        }

        public void resume() {
        }
    }

    /** A network's interstitial adapter that loads as soon as it is asked. */
    public static class TestInterstitialAdapter implements AFMedInterstitialCustomEvent {
        private AFMedInterstitialCustomEventListener listener;

        public void setListener(AFMedInterstitialCustomEventListener listener) {
            this.listener = listener;
        }

        public void requestInterstitialWithCustomParameters(Activity activity, Map<String, String> parameters) {
            // Reports success synchronously, so isReady holds right after loadAd.
            listener.didLoadAd(this);
        }

        public void presentInterstitial() {
        }

        public boolean onBackPressed() {
            return false;
        }

        public void onKeyDown(int keyCode, KeyEvent event) {
        }

        public void onKeyUp(int keyCode, KeyEvent event) {
        }

        public void pause() {
        }

        public void resume() {
        }
    }

    /** A listener that records the error of each "did fail to load" call and ignores the rest. */
    private static <T> T failureRecorder(Class<T> listenerType, final List<Object> errors) {
        // Every method returns null, so this works only for listener methods that return void or
        // an object.
        return listenerType.cast(Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] { listenerType }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Any method ending in DidFailToLoadAd counts, and its second argument is taken as
                // the error.
                if (method.getName().endsWith("DidFailToLoadAd")) errors.add(args[1]);
                return null;
            }
        }));
    }

    static void idle() {
        try {
            // The pause gives background threads time to answer and post their results.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Runs the tasks queued on the main looper so far, so posted callbacks reach the test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
