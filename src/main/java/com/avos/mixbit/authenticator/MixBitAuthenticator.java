/*
 * Serves the app's account type to Android's AccountManager. Adding an account opens
 * ActivityLogin. Asking for a token returns the account's stored password as the token. The other
 * requests are either refused or answered with null or false.
 */
package com.avos.mixbit.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.avos.mixbit.ActivityLogin;

/**
 * The authenticator of the "com.avos.mixbit" account type. Login and register add the account
 * with its password hash; a new account is added through the login screen.
 */
public class MixBitAuthenticator extends AbstractAccountAuthenticator {

	private final Context mContext;

	public MixBitAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		Intent intent = new Intent(mContext, ActivityLogin.class);
		// The response travels with the intent, so the login screen can report the new account
		// back to AccountManager.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		// the password hash is what the silent login sends
		Bundle bundle = new Bundle();
		bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		// No token is issued by a server here; the stored password is handed back as the token.
		bundle.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(mContext).getPassword(account));
		return bundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// Editing properties is not supported, and callers get an exception.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		// Returns null, so no credential check is made.
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle bundle = new Bundle();
		// No feature is ever reported as present.
		bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return bundle;
	}
}
