// Stand-in for the Facebook SDK 3.x (not served by any registry): the states of a stand-in Session.
package com.facebook;

public enum SessionState {
	/**
	 * Lacks the SDK's CREATED_TOKEN_LOADED and OPENING.
	 */
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
