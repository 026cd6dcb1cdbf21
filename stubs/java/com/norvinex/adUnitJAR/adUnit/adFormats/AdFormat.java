// Stand-in of the ad SDK: the capping rule of one ad format.
package com.norvinex.adUnitJAR.adUnit.adFormats;

public class AdFormat {

	private int daily;

	public int getDaily() {
		return daily;
	}
}
