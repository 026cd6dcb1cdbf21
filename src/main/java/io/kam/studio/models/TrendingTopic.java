/*
 * Trending topic with a name, photo count, list of photos and expanded flag.
 */
package io.kam.studio.models;

import java.util.ArrayList;

public class TrendingTopic {
	public long id;
	public String name;
	public int photos_counter;
	
	public ArrayList<TrendingPhoto> photos = new ArrayList<TrendingPhoto>();
	
	public boolean expanded;
}
