/*
 * A trending photo's media URL and its retweet count.
 */
package io.kam.studio.models;

public class TrendingPhoto {
	
	public String media_url;
	public int retweet_count;
	
}
