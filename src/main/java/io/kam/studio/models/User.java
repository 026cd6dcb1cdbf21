/*
 * Serializable user data; setId keeps its two id fields in step, and getId reads them back.
 */
package io.kam.studio.models;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements Serializable {    
	
	private static final long serialVersionUID = 3183724339776156471L;
	private long id;
    private long user_id;
	public String avatar_url;
	public String username;
	public String auth_token;
	public String name;
	public int collages_count;
	public int collections_count;
	public int followers_count;
	public int following_count;
	public boolean followed;
	public String fbuid;
	public String email;
	public Uri contact_uri;
	public ArrayList<String> phones;
	public ArrayList<String> emails;
	public String contact_id;
	
	@Override
	public String toString() {
		return "(" + id + "," + username + "," + auth_token + ")";
	}
	public long getId() {
		// Falls back to user_id when id is 0. For example, id 0 and user_id 42 gives 42.
		return id != 0 ? id : user_id;
	}
	public void setId(long new_id) {
		// Writes both fields, so getId returns new_id whichever field a source filled.
		user_id = new_id;
		id = new_id;		
	}
}
