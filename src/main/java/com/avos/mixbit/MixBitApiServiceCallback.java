/*
 * Handles expired sessions by logging in again without asking the user. handle takes the first
 * stored account of the app's type and sends its name and stored password to loginAsync, together
 * with the device UDID. On success it marks the API as authenticated and runs the same request
 * again through executeAsyncImpl, so the request's own handler gets the final reply. If no account
 * exists or the login fails, fail passes the failure to that handler instead.
 */
package com.avos.mixbit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.avos.mixbit.api.datalayer.ApiHttpRequest;
import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.ApiServiceCallback;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandlerWithMessage;
import com.avos.mixbit.api.domain.VideoUser;
import com.avos.mixbit.serverconnection.MixbitApi;
import com.avos.mixbit.utils.Utils;
import com.loopj.android.http.Contexter;

/**
 * Silent reauth: logs in again with the stored account and its password hash, then sends the
 * expired request again. Without a stored account, or when the login fails, the request's
 * handler gets onFail.
 */
public class MixBitApiServiceCallback implements ApiServiceCallback {

	private final MixbitApi mixbitApi;
	private final Contexter contexter;

	public MixBitApiServiceCallback(MixbitApi mixbitApi, Contexter contexter) {
		this.mixbitApi = mixbitApi;
		this.contexter = contexter;
	}

	@Override
	public <T> void handle(final ApiHttpRequest<T> request) {
		// The account lookup uses whichever context the Contexter says is active when the session
		// expires.
		Context context = contexter.getActiveContext();
		AccountManager accountManager = AccountManager.get(context);
		// The same account type that MixBitAuthenticator serves.
		Account[] accounts = accountManager.getAccountsByType("com.avos.mixbit");
		if (accounts == null || accounts.length == 0) {
			ApiResponse api = new ApiResponse();
			// A made-up response marked expired_session, with a null error text, is given to the
			// caller.
			api.setStatus(ApiResponse.ResultCode.expired_session);
			fail(request, api, null);
			return;
		}
		// Only the first account of this type is used, as in AvosBaseActivity.
		mixbitApi.loginAsync(accounts[0].name, null, accountManager.getPassword(accounts[0]), Utils.getAndroidUDID(context),
				true, new AsyncApiResponseHandlerWithMessage<VideoUser>() {
					@Override
					public void onSuccess(VideoUser user, String message) {
						// Set before the request is sent again, so the retry runs as an
						// authenticated call.
						mixbitApi.setAuthenticated(true);
						// The original request object is reused, so its handler gets the retry's
						// reply.
						mixbitApi.executeAsyncImpl(request);
					}

					@Override
					public void onFail(ApiResponse resp, String error) {
						// The login's own failure and error text go to the request's handler.
						fail(request, resp, error);
					}
				});
	}

	private static <T> void fail(ApiHttpRequest<T> request, ApiResponse api, String error) {
		// Requests without an async handler have their failure dropped.
		if (request.getAsyncHandler() != null) {
			request.getAsyncHandler().onFail(api, error);
		}
	}
}
