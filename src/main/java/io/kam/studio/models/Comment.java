/*
 * Serializable data for one comment, its author and the item it belongs to, plus loading and
 * failed flags.
 */
package io.kam.studio.models;

import java.io.Serializable;

public class Comment implements Serializable {

	private static final long serialVersionUID = -4843108996820415649L;
	
	public long id;
	public String body;
	public long user_id;
	public String username;
	public String avatar_url;
	public boolean loading;
	public boolean failed;
	
	public long commentable_id;
	public String commentable_type;
	
	public String timestamp;
	
}
