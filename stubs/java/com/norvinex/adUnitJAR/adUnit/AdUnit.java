// Stand-in of the ad SDK: the ad unit sent by the ad server (ads, time to live, capping rules), read with Gson.
package com.norvinex.adUnitJAR.adUnit;

import com.google.gson.Gson;
import com.norvinex.adUnitJAR.adUnit.adFormats.AdFormat;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AdUnit {

	private List<Ad> ads;
	private long ttl;
	private Capping capping;

	public static class Capping {
		private Map<String, AdFormat> adFormats;
		private Map<Long, Campaign> campaigns;
		private Map<Integer, App> apps;

		public Map<String, AdFormat> getAdFormats() {
			return adFormats;
		}

		public Map<Long, Campaign> getCampaigns() {
			return campaigns;
		}

		public Map<Integer, App> getApps() {
			return apps;
		}
	}

	public static class Campaign {
		private int alltime;

		public int getAlltime() {
			return alltime;
		}
	}

	public static class App {
		private long daily;

		public long getDaily() {
			return daily;
		}
	}

	public static AdUnit parseFromJSon(String json) {
		return new Gson().fromJson(json, AdUnit.class);
	}

	public List<Ad> getAds() {
		return ads;
	}

	public long getTtl() {
		return ttl;
	}

	public Capping getCapping() {
		return capping;
	}

	public Queue<Ad> getModalAds() {
		return adsOfTypes(Ad.AFFlatAdType.AFFlatAdTypeSushi, Ad.AFFlatAdType.AFFlatAdTypeUraMaki);
	}

	public Queue<Ad> getInStreamAds() {
		return adsOfTypes(Ad.AFFlatAdType.AFFlatAdTypeSashimi_gm, Ad.AFFlatAdType.AFFlatAdTypeSashimi_ge, Ad.AFFlatAdType.AFFlatAdTypeSashimi_c);
	}

	public Queue<Ad> findMatchingAds(AFAdRequest request) {
		return adsOfTypes(request.getFlatType());
	}

	// a new queue on each call, in the ad unit's order
	private Queue<Ad> adsOfTypes(Ad.AFFlatAdType... types) {
		Queue<Ad> found = new ConcurrentLinkedQueue<Ad>();
		if (ads != null) {
			for (Ad ad : ads) {
				for (Ad.AFFlatAdType type : types) {
					if (ad.isAdFormatOfType(type)) {
						found.add(ad);
					}
				}
			}
		}
		return found;
	}
}
