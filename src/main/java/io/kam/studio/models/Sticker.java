/*
 * Sticker record that is both an ActiveAndroid row in table Sticker and serializable. It holds
 * remote and local image paths, size, mime type and use counts, and its two methods derive from
 * these whether it is a GIF.
 */
package io.kam.studio.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "Sticker")
public class Sticker extends Model implements Serializable {

	private static final long serialVersionUID = -1071090041420129200L;
	
	/**
	 * Saved under column remote_id, which keeps it apart from the row id that the ActiveAndroid
	 * Model manages.
	 */
	@Column(name = "remote_id")
	public long id;
	
	@Column(name = "image_url")
	public String image_url;
	
	@Column(name = "thumbnail_url")
	public String thumbnail_url;
	
	@Column(name = "local_image_path")
	public String local_image_path;
	
	@Column(name = "local_thumbnail_path")
	public String local_thumbnail_path;
	
	@Column(name = "local_use_count")
	public int local_use_count = 0;
	
	@Column(name = "local_last_use")
	public long local_last_use = 0;
	
	@Column(name = "width")
	public int width;
	
	@Column(name = "height")
	public int height;
	
	@Column(name = "file_size")
	public int file_size;
	
	@Column(name = "use_count")
	public int use_count;
	
	@Column(name = "mime")
	public String mime;
	
	@Column(name = "animated_url")
	public String animated_url;
	
	@Column(name = "local_animated_image_path")
	public String local_animated_image_path;
	
	@Column(name = "is_animated")
	public boolean is_animated;
	
	@Column(name = "is_custom")
	public boolean is_custom;
	
	public boolean isGif() {
		// Case-insensitive exact match: mime "GIF" gives true, "image/gif" gives false, and null
		// gives false.
		return mime != null && mime.equalsIgnoreCase("gif");
	}
	
	public boolean isLocalGif() {
		// True only when the sticker is a GIF and a local animated image path has been set.
		return isGif() && local_animated_image_path != null;
	}
}
