// Stand-in of the ad SDK: the kinds of missed ad opportunities, with the event type reported for each.
package com.norvinex.adUnitJAR.sdkimpl;

public enum AFAdSDKMissedOpportunity {
	AFAdSDKMissedOpportunityNone,
	AFAdSDKMissedOpportunityCappingViewsAppidGlobal,
	AFAdSDKMissedOpportunityCappingViewsCampaignidGlobal,
	AFAdSDKMissedOpportunityCappingViewsFormatGlobal;

	public int value() {
		return ordinal();
	}
}
