// Stand-in for the Facebook SDK 3 GraphUser: the Graph /me object as JSON.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {

	private final JSONObject json;

	public GraphUser(JSONObject json) {
		this.json = json;
	}

	public String getUsername() {
		return json.optString("username", null);
	}

	public Object getProperty(String name) {
		return json.opt(name);
	}
}
