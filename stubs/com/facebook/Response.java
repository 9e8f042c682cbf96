// Stand-in for the Facebook SDK 3 Response: either an error or the answer's GraphObject.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final Request request;
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(Request request, GraphObject graphObject, FacebookRequestError error) {
		this.request = request;
		this.graphObject = graphObject;
		this.error = error;
	}

	public Request getRequest() {
		return request;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "Response{" + (error != null ? "error: " + error : graphObject) + "}";
	}
}
