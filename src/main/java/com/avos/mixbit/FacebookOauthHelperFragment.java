/*
 * Keeps the Facebook SDK's UiLifecycleHelper in step with the host. Each fragment lifecycle call
 * is passed on to the helper, starting with onCreate, which builds it and must run before the
 * others. The activity results handed to this fragment also go to the helper, so it can complete a
 * pending login. Session changes reach mCallback, which only logs them.
 */
package com.avos.mixbit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

/**
 * Headless fragment that ties the Facebook session to MainActivity's lifecycle, so an active
 * session exists when the activity hands it an activity result, and logs the session's changes.
 */
public class FacebookOauthHelperFragment extends Fragment {
	private static final String TAG = FacebookOauthHelperFragment.class.getSimpleName();

	private UiLifecycleHelper mUiHelper;

	/**
	 * Only logs the session changes; the state is not stored here.
	 */
	private Session.StatusCallback mCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.d(TAG, String.format("Facebook session state: %s", state));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is attached by onCreate, so getActivity() is non-null here; the helper has
		// to exist before any later lifecycle call uses it.
		mUiHelper = new UiLifecycleHelper(getActivity(), mCallback);
		mUiHelper.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		mUiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mUiHelper.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this step a login that returns through an activity result would never reach the
		// Facebook session.
		mUiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mUiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mUiHelper.onDestroy();
	}
}
