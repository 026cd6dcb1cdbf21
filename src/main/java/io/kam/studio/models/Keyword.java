/*
 * Search keyword with its phrase, counts, matching stickers and an expanded flag.
 */
package io.kam.studio.models;

import java.util.ArrayList;

public class Keyword {
 	public int id;
	public String phrase;
	public int sticker_count;
	public int search_count;
	public ArrayList<Sticker> stickers;
	
	public boolean expanded;
}
