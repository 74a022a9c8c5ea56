// Stand-in for the Facebook SDK 3.x (not served by any registry): a sign-in service that opens sessions for one stand-in user without UI.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {
	static final String ACCESS_TOKEN = "standin-facebook-access-token";
	static final String USER_ID = "100000000000001", USER_NAME = "standin.user", USER_FULL_NAME = "Stand-in User",
			USER_EMAIL = "standin.user@facebook.example";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;
		private StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session active;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	final Set<String> permissions = new LinkedHashSet<String>();
	private SessionState state = SessionState.CREATED;

	public Session(Context context) {}

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	/**
	 * allowLoginUI is ignored and the session always opens; when it is false, the SDK opens only
	 * from a cached token.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		grant(request.permissions, request.callback, SessionState.OPENED);
	}

	public void openForPublish(OpenRequest request) {
		grant(request.permissions, request.callback, SessionState.OPENED);
	}

	/**
	 * No check is made that the session is open, where the SDK throws for a session that is not.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		grant(request.permissions, request.callback, SessionState.OPENED_TOKEN_UPDATED);
	}

	// The stand-in user grants whatever is asked.
	private void grant(List<String> asked, StatusCallback callback, SessionState newState) {
		addCallback(callback);
		permissions.addAll(asked);
		change(newState);
	}

	public void closeAndClearTokenInformation() {
		permissions.clear();
		change(SessionState.CLOSED);
	}

	// Callbacks arrive on the main thread, after the call that changed the state.
	private void change(final SessionState newState) {
		state = newState;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.call(Session.this, newState, null);
				}
			});
		}
	}

	void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	// No login screen is ever started, so no activity result belongs to the session.
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public String getAccessToken() {
		return isOpened() ? ACCESS_TOKEN : null;
	}
}
