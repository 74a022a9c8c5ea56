// Stand-in for Google Play services Google+ (not served by any registry): a sign-in service that connects one stand-in user without UI.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public class PlusClient {
	private static final String ACCOUNT_NAME = "standin.user@gmail.example";
	private static final Person USER = new Person("110000000000000000001", "Stand-in User");
	// How many people the stand-in user has in circles ("Person 1", "Person 2", ...).
	private static final int CIRCLES = 3;

	public interface OnPeopleLoadedListener {
		void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken);
	}

	public static class Builder {
		private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

		/**
		 * The failure listener is dropped, so no failure is ever reported.
		 */
		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
		}

		/**
		 * The activity types are ignored.
		 */
		public Builder setVisibleActivities(String... activityTypes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(callbacks);
		}
	}

	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private boolean connected;

	private PlusClient(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	// Connects on the main thread after the caller returns; it never fails.
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				connected = true;
				callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public Person getCurrentPerson() {
		return connected ? USER : null;
	}

	public String getAccountName() {
		return ACCOUNT_NAME;
	}

	// Pages through the circles: the page token is the index of the next person.
	public void loadPeople(final OnPeopleLoadedListener listener, int collection, int orderBy, int maxResults, String pageToken) {
		// collection and orderBy are ignored, unlike Google+, which picks and sorts people by
		// them.
		int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
		final int to = Math.min(CIRCLES, from + maxResults);
		final List<Person> people = new ArrayList<Person>();
		for (int i = from; i < to; i++) {
			people.add(new Person("1100000000000000001" + i, "Person " + (i + 1)));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.SUCCESS, null), new PersonBuffer(people),
						to < CIRCLES ? String.valueOf(to) : null);
			}
		});
	}
}
