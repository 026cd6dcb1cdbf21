// Stand-in of the ad SDK: missed ad opportunities waiting to be reported; the last kind per campaign is kept for the day.
package com.norvinex.adUnitJAR.sdkimpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MissedOpportunitiesData implements Serializable {

	boolean mGlobalMissedOpportunity = false;
	long mReenableTime = 0;
	Map<String, AFAdSDKMissedOpportunity> mLastTypeForCampaign = new HashMap<String, AFAdSDKMissedOpportunity>();
	List<TrackedEvent> mPendingMissedOpportunities = new ArrayList<TrackedEvent>();
	List<TrackedEvent> mSendingMissedOpportunities = new ArrayList<TrackedEvent>();
	private String mDay = DailyCappingData.today();

	/**
	 * On a new day, the same kind of missed opportunity may be reported again for a campaign.
	 */
	public void check() {
		if (!DailyCappingData.today().equals(mDay)) {
			mDay = DailyCappingData.today();
			mLastTypeForCampaign.clear();
		}
	}
}
