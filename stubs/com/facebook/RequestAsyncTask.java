// Stand-in for the Facebook SDK 3 RequestAsyncTask: Facebook's Graph service can't be had here.
// The background step answers each request as the service would: an error when the session is not
// open or lacks publish_actions, else the post is kept as the file facebook/<id> in the app's
// cache dir (its picture bytes, or its other parameters as text) and the answer is {"id": "<id>"}.
package com.facebook;

import android.os.AsyncTask;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {
	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	@Override
	protected List<Response> doInBackground(Void... params) {
		List<Response> responses = new ArrayList<Response>();
		for (Request request : requests) {
			responses.add(answer(request));
		}
		return responses;
	}

	@Override
	protected void onPostExecute(List<Response> responses) {
		for (Response response : responses) {
			if (response.getRequest().callback != null) {
				response.getRequest().callback.onCompleted(response);
			}
		}
	}

	private static Response answer(Request request) {
		Session session = request.session;
		if (session == null || !session.isOpened()) {
			return new Response(request, null, new FacebookRequestError("The session is not open"));
		}
		if (!session.getPermissions().contains("publish_actions")) {
			return new Response(request, null, new FacebookRequestError("Posting needs the publish_actions permission"));
		}
		synchronized (RequestAsyncTask.class) {
			File dir = new File(session.context.getCacheDir(), "facebook");
			dir.mkdirs();
			String[] kept = dir.list();
			String id = String.valueOf(kept == null ? 1 : kept.length + 1);
			try {
				FileOutputStream out = new FileOutputStream(new File(dir, id));
				try {
					byte[] picture = request.parameters.getByteArray("picture");
					if (picture != null) {
						out.write(picture);
					} else {
						StringBuilder text = new StringBuilder();
						for (String key : request.parameters.keySet()) {
							text.append(key).append('=').append(request.parameters.get(key)).append('\n');
						}
						out.write(text.toString().getBytes("UTF-8"));
					}
				} finally {
					out.close();
				}
				return new Response(request, new GraphObject(new JSONObject().put("id", id)), null);
			} catch (IOException e) {
				return new Response(request, null, new FacebookRequestError(e.getMessage()));
			} catch (JSONException e) {
				return new Response(request, null, new FacebookRequestError(e.getMessage()));
			}
		}
	}
}
