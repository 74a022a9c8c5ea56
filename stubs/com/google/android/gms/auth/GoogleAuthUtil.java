// Stand-in for Google Play services auth (not served by any registry): gives a stand-in OAuth token for an account and scope.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {}

	// The same account and scope always give the same token.
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		// Checks no account and never throws, unlike Play services.
		return "standin-google-token-" + UUID.nameUUIDFromBytes((accountName + " " + scope).getBytes("UTF-8"));
	}
}
