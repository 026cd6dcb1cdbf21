// Stand-in of the ad SDK: its network tasks and connectivity watcher; requests go through af_Network (the app's server setting).
package com.norvinex.adUnitJAR.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKDownloadEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateAPIEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateDownloadEvents;
import com.norvinex.appbooster.jar.tools.af_Network;

import java.io.IOException;
import java.net.HttpURLConnection;

public class AFNetwork {

	// base URL of the mediation API, the task's path is appended
	private static final String API_BASE_URL = "http://sdk.adservice.example/ws/mediation/";

	private static Context sContext;
	private static BroadcastReceiver sConnectivityReceiver;

	/**
	 * Watches connectivity changes and reports them to the SDK; like the sticky connectivity broadcast, the current state is reported at once.
	 */
	public static void onStart(final Context c, final AFAdSDKPrivateDownloadEvents listener) {
		onStop();
		sContext = c;
		sConnectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				listener.onNetworkConnectivityChange(checkInternetConnection(context));
			}
		};
		c.registerReceiver(sConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		listener.onNetworkConnectivityChange(checkInternetConnection(c));
	}

	public static void onStop() {
		if (sConnectivityReceiver != null) {
			sContext.unregisterReceiver(sConnectivityReceiver);
			sConnectivityReceiver = null;
		}
	}

	public static boolean checkInternetConnection(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Requests the given URL to check that the ad server answers, then reports to the SDK.
	 */
	public static class LibInitAsyncTask extends AsyncTask<String, Void, String> {
		private final AFAdSDKPrivateDownloadEvents mListener;
		private String mUrl;

		public LibInitAsyncTask(AFAdSDKPrivateDownloadEvents listener, Context c) {
			mListener = listener;
		}

		@Override
		protected String doInBackground(String... urls) {
			mUrl = urls[0];
			return af_Network.getRequest(mUrl);
		}

		@Override
		protected void onPostExecute(String reply) {
			if (reply != null) {
				mListener.onLibInitTaskSuccess();
			} else {
				mListener.onLibInitTaskFailure(new IOException("no reply from " + mUrl));
			}
		}
	}

	/**
	 * Downloads the ad unit and hands its body to the SDK.
	 */
	public static class DownloadAdsAsyncTask extends AsyncTask<String, Void, String> {
		private final AFAdSDKDownloadEvents mListener;

		public DownloadAdsAsyncTask(AFAdSDKDownloadEvents listener) {
			mListener = listener;
		}

		@Override
		protected String doInBackground(String... urls) {
			return af_Network.getRequest(urls[0]);
		}

		@Override
		protected void onPostExecute(String reply) {
			if (reply != null) {
				mListener.onDownloadSuccess(reply);
				mListener.onDownloadTaskEnd(HttpURLConnection.HTTP_OK);
			} else {
				mListener.onDownloadFailure(0);
				mListener.onDownloadTaskEnd(0);
			}
		}

		@Override
		protected void onCancelled() {
			mListener.onDownloadCancelled();
		}
	}

	/**
	 * Calls a path of the mediation API and hands the reply to the listener.
	 */
	public static class ApiCallTask extends AsyncTask<String, Void, String> {
		private final AFAdSDKPrivateAPIEvents mListener;

		public ApiCallTask(AFAdSDKPrivateAPIEvents listener) {
			mListener = listener;
		}

		@Override
		protected String doInBackground(String... paths) {
			return af_Network.getRequest(API_BASE_URL + paths[0]);
		}

		@Override
		protected void onPostExecute(String reply) {
			if (reply != null) {
				mListener.onAPISuccess(reply);
			} else {
				mListener.onAPIFailure();
			}
		}
	}
}
