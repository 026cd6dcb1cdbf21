// Stand-in of the ad SDK: ad views per campaign, kept for good.
package com.norvinex.adUnitJAR.sdkimpl;

import java.io.Serializable;
import java.util.HashMap;

public class AllTimeCappingData implements Serializable {

	private final HashMap<Long, Long> mViewsForCampaign = new HashMap<Long, Long>();

	// all-time counts have nothing to expire
	public void check() {
	}

	public void reset() {
		mViewsForCampaign.clear();
	}

	public void addViewForCampaign(long campaignId) {
		mViewsForCampaign.put(campaignId, getViewsForCampaign(campaignId) + 1);
	}

	public long getViewsForCampaign(long campaignId) {
		Long views = mViewsForCampaign.get(campaignId);
		return views == null ? 0 : views;
	}
}
