// Stand-in for loopj android-async-http's AsyncHttpResponseHandler, written for this app (the members it uses).
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Replies are handed over as messages to the Looper of the thread that built the handler, or to
 * the main Looper when that thread has none.
 */
public class AsyncHttpResponseHandler {

	protected static final int SUCCESS_MESSAGE = 0;
	protected static final int FAILURE_MESSAGE = 1;

	private final Handler handler;

	public AsyncHttpResponseHandler() {
		Looper looper = Looper.myLooper();
		handler = new Handler(looper != null ? looper : Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				AsyncHttpResponseHandler.this.handleMessage(msg);
			}
		};
	}

	public void onSuccess(String content) {}

	public void onFailure(Throwable error, String content) {}

	protected void sendSuccessMessage(int statusCode, String responseBody) {
		sendMessage(obtainMessage(SUCCESS_MESSAGE, responseBody));
	}

	protected void sendFailureMessage(Throwable e, String responseBody) {
		sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { e, responseBody }));
	}

	protected void handleFailureMessage(Throwable e, String responseBody) {
		onFailure(e, responseBody);
	}

	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case SUCCESS_MESSAGE:
			onSuccess((String) msg.obj);
			break;
		case FAILURE_MESSAGE:
			Object[] response = (Object[]) msg.obj;
			handleFailureMessage((Throwable) response[0], (String) response[1]);
			break;
		}
	}

	protected void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}

	protected Message obtainMessage(int responseMessage, Object response) {
		return handler.obtainMessage(responseMessage, response);
	}
}
