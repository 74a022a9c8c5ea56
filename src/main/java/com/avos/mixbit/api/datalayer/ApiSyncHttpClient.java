package com.avos.mixbit.api.datalayer;

import com.loopj.android.http.SyncHttpClient;

public class ApiSyncHttpClient extends SyncHttpClient {
	
	/*
	 * We make our own ApiSyncHttpClient so that we get a RuntimeException when
	 * the http request fails.
	 */

	@Override
	public String onRequestFailed(Throwable throwable, String responseBody) {		
		// A failed synchronous request unwinds the caller instead of returning a body.
		throw new RuntimeException(throwable);
	}
}
