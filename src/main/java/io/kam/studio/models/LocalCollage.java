/*
 * ActiveAndroid table LocalCollage: each annotated field maps to the named column, and saving or
 * loading a row goes through the inherited Model.
 */
package io.kam.studio.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "LocalCollage")
public class LocalCollage extends Model {
	
	@Column(name = "file_path")
	public String file_path;
	
	@Column(name = "urls")
	public String urls;
	
	@Column(name = "remote_url")
	public String remote_url;
	
	@Column(name = "animated_remote_url")
	public String animated_remote_url;
	
	@Column(name = "stickers")
	public String stickers;

	@Column(name = "custom_stickers")
	public String custom_stickers;
	
	@Column(name = "remote_id")
	public long remote_id;
	
	@Column(name = "uploading")
	public boolean uploading;
	
	@Column(name = "animated_file_path")
	public String animated_file_path;
	
	@Column(name = "parent_collage_id")
	public String parent_collage_id;
	
	/**
	 * Has no Column annotation, so ActiveAndroid neither saves nor loads it with the row.
	 */
	public String jsonString;
}
