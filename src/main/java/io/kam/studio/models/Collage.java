/*
 * Data model for a collage, its owner, stickers, likes and comments, plus fields for a local copy
 * and a parent collage. It is serializable, and it plugs into CommentsAdapter, which reads and
 * replaces its comment list and addresses it by id, the field name collage_id and the type name
 * Collage.
 */
package io.kam.studio.models;

import io.kam.studio.gallery.CommentsAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Collage implements Serializable, CommentsAdapter.CommentableInterface {

	private static final long serialVersionUID = 7804988109898775559L;
	public long id;
	public long timestamp;
	public String photo_url;
	public String thumbnail_url;
	public String animated_url;
	public String optimized_url;
	public String created_at;
	public boolean liked;
	public boolean is_optimized;
	public int likes_counter;
	public int views_counter;
	public ArrayList<Sticker> stickers;
	public User user;
	
	// Local
	public boolean is_local;
	public String photo_path;
	public Long local_id;
	
	public boolean is_animated;
	
	public long parent_collage_id;
	public User parent_collage_user;
	
	public ArrayList<User> likes;
	public ArrayList<Comment> comments;

	// CommentableInterface
	@Override
	public List<Comment> getComments() {
		return comments;
	}

	@Override
	public void setComments(List<Comment> new_comments) {
		// Stores a new ArrayList copy, so later changes to the caller's list do not reach this
		// collage; a null argument throws, as the ArrayList copy constructor does.
		comments = new ArrayList<Comment>(new_comments);
	}

	@Override
	public long getCommentableId() {
		return id;
	}

	@Override
	public String getCommentableField() {
		return "collage_id";
	}


	@Override
	public String getCommentableType() {
		return "Collage";
	}
	
}
