/*
 * Data model for a sticker collection with its owner, favoriting users, stickers and comments. It
 * plugs into CommentsAdapter the same way a collage does, addressed by id, the field name
 * collection_id and the type name Collection.
 */
package io.kam.studio.models;

import io.kam.studio.gallery.CommentsAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Collection implements Serializable, CommentsAdapter.CommentableInterface {

	private static final long serialVersionUID = 1147705912229874534L;
	
	public long id;
	public String name;
	public long timestamp;
	public boolean favorited;
	public int favorited_counter;
	public String created_at;
	public String header_image_url;
	public String share_url;
	public User user;
	// List of users who faved the collection
	public ArrayList<User> favorites; 
	public ArrayList<Sticker> stickers;
	public int sticker_count;
	public ArrayList<Comment> comments;
	public int comments_counter;
	
	public boolean expanded;
	
	// CommentableInterface
	@Override
	public List<Comment> getComments() {
		return comments;
	}

	@Override
	public void setComments(List<Comment> new_comments) {
		// Keeps its own ArrayList copy, independent of the list the caller passed in.
		comments = new ArrayList<Comment>(new_comments);
	}

	@Override
	public long getCommentableId() {
		return id;
	}

	@Override
	public String getCommentableField() {
		return "collection_id";
	}


	@Override
	public String getCommentableType() {
		return "Collection";
	}

	
}
