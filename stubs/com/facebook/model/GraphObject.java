// Stand-in for the Facebook SDK 3 GraphObject: the JSON that the stand-in Graph service answers.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
