// Stand-in for the Facebook SDK 3.x (not served by any registry): Graph requests answered for the stand-in user of Session.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final HttpMethod method;
	private final Callback callback;

	/**
	 * The parameters bundle is dropped here, whereas the SDK sends it with the request.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.method = httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
			}
		});
	}

	// Answers on the main thread after the caller returns, as the SDK does.
	public void executeAsync() {
		// Returns nothing and makes no network call, where the SDK returns a RequestAsyncTask for
		// the running request.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(new Response(answer()));
			}
		});
	}

	// "me" gives the stand-in user; DELETE "me/permissions" revokes what the session was granted.
	private Object answer() {
		if (session == null || !session.isOpened()) {
			return null;
		}
		if (method == HttpMethod.DELETE && graphPath.equals("me/permissions")) {
			session.permissions.clear();
			return null;
		}
		if (method == HttpMethod.GET && graphPath.equals("me")) {
			Map<String, Object> me = new HashMap<String, Object>();
			me.put("id", Session.USER_ID);
			me.put("username", Session.USER_NAME);
			me.put("name", Session.USER_FULL_NAME);
			me.put("email", Session.USER_EMAIL);
			me.put("link", "https://www.facebook.com/" + Session.USER_NAME);
			return new GraphUser(me);
		}
		return null;
	}
}
