// Stand-in for the Facebook SDK 3 Session: Facebook's sign-in service can't be had here. Sign-in
// and new permissions are asked of the activity with startActivityForResult(REQUEST_CODE); the
// result, handed back through onActivityResult, opens the session with the permissions that its
// extra EXTRA_PERMISSIONS grants, or closes a session that was not open yet.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final Activity activity;
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}
	}

	public static final int REQUEST_CODE = 0xfb;
	public static final String ACTION_SIGN_IN = "com.facebook.stub.SIGN_IN";
	public static final String EXTRA_PERMISSIONS = "permissions";

	private static Session activeSession;

	final Context context; // the application's; its cache dir keeps the posts
	private final StatusCallback callback;
	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();

	private Session(Activity activity, StatusCallback callback) {
		this.context = activity.getApplicationContext();
		this.callback = callback;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Unlike the SDK, which returns null when allowLoginUI is false and no token is cached, this
	 * stub always sets and returns a new unopened session.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		activeSession = new Session(activity, callback);
		if (allowLoginUI) {
			activeSession.state = SessionState.OPENING;
			activeSession.ask(activity, Collections.<String>emptyList());
		}
		return activeSession;
	}

	/**
	 * The SDK shows its own login activity; this stub starts an ACTION_SIGN_IN intent for the
	 * caller to answer.
	 */
	private void ask(Activity activity, List<String> wanted) {
		Intent intent = new Intent(ACTION_SIGN_IN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(wanted));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK) {
			state = SessionState.OPENED;
			List<String> granted = data == null ? null : data.getStringArrayListExtra(EXTRA_PERMISSIONS);
			if (granted != null) {
				for (String permission : granted) {
					if (!permissions.contains(permission)) {
						permissions.add(permission);
					}
				}
			}
		} else if (!isOpened()) {
			state = SessionState.CLOSED_LOGIN_FAILED;
		}
		if (callback != null) {
			callback.call(this, state, null);
		}
		return true;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(permissions);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		ask(request.activity, request.permissions);
	}
}
