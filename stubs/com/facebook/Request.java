// Stand-in for the Facebook SDK 3 Request: a Graph call that RequestAsyncTask answers.
package com.facebook;

import android.os.Bundle;

/**
 * Unlike the SDK's Request, this stub cannot execute itself.
 */
public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	final Session session;
	final String graphPath;
	final Bundle parameters;
	final HttpMethod httpMethod;
	final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	@Override
	public String toString() {
		return "Request{" + httpMethod + " " + graphPath + "}";
	}
}
