// Stand-in for the Facebook SDK 3.x (not served by any registry): a Graph user read from its JSON fields.
package com.facebook.model;

import java.util.Map;

/**
 * A map-backed class; the SDK's GraphUser is an interface.
 */
public class GraphUser {
	private final Map<String, Object> fields;

	public GraphUser(Map<String, Object> fields) {
		this.fields = fields;
	}

	public String getId() {
		return (String) fields.get("id");
	}

	public String getUsername() {
		return (String) fields.get("username");
	}

	public String getName() {
		return (String) fields.get("name");
	}

	public String getLink() {
		return (String) fields.get("link");
	}

	public Map<String, Object> asMap() {
		return fields;
	}
}
