/*
 * Plain data holder for ad settings: network, test group and frequency.
 */
package io.kam.studio.models;

public class AdSettings {

	public String network;
	public String test_group;
	public int frequency;
	
}
