/*
 * Collects an email address and a password typed twice, validates them locally, and submits a
 * registration request through the shared API client. The checks run in a fixed order and stop at
 * the first failure with an alert, so each tap reports only one problem. On success the returned
 * user is used to mark this device's status, store or update the app account with the server's
 * password hash, and flag the API client as authenticated. On failure the server's error text is
 * shown when present.
 */
package com.avos.mixbit;

import android.accounts.Account;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandlerWithMessage;
import com.avos.mixbit.api.domain.VideoDevice;
import com.avos.mixbit.api.domain.VideoUser;
import com.avos.mixbit.ui.FlashButton;
import com.avos.mixbit.utils.Utils;

import java.util.List;

public class ActivityRegister extends AvosBaseActivity {
	@SuppressWarnings("unused")
	private static final String TAG = ActivityRegister.class.getSimpleName();
	private ImageView mBackToProjects;
	private EditText mUsernameEditText;
	private EditText mPasswordEditText;
	private EditText mPasswordTypeAgainEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		mBackToProjects = (ImageView)findViewById(R.id.back_to_projects);
		mBackToProjects.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mUsernameEditText = (EditText)findViewById(R.id.register_username_edittext);
		mPasswordEditText = (EditText)findViewById(R.id.register_password_edittext);
		mPasswordTypeAgainEditText = (EditText)findViewById(R.id.register_password_type_again_edittext);

		// Prefills the email field with the name of the existing app account, if the base activity
		// finds one.
		if (getAccount() != null) {
			mUsernameEditText.setText(getAccount().name);
		}

		final FlashButton registerBtn = (FlashButton)findViewById(R.id.register_register_btn);
		registerBtn.setUpBackgroundImage(R.drawable.login_btn);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = mUsernameEditText.getText().toString();
				String password = mPasswordEditText.getText().toString();
				String passwordTypedAgain = mPasswordTypeAgainEditText.getText().toString();

				if (Utils.isNullOrEmptyString(username)) {
					showAlert("Error", "Please input an email address.");
				} else if (Utils.isNullOrEmptyString(password)) {
					showAlert("Error", "Please input a password.");
				} else if (!isValidPassword(password)) {
					showAlert("Error", "Please choose a valid password of 8 characters or more.");
				} else if (Utils.isNullOrEmptyString(passwordTypedAgain)) {
					showAlert("Error", "Please type the password again.");
				} else if (!password.equals(passwordTypedAgain)) {
					showAlert("Error", "The two passwords do not match.");
					mPasswordEditText.setText("");
					mPasswordTypeAgainEditText.setText("");
				} else {
					// Start register async task
					getMixbitApi().registerAccountAsync(username, password, getAndroidId(), new AsyncApiResponseHandlerWithMessage<VideoUser>() {
						@Override
						public void onSuccess(VideoUser t, String message) {
							onLoginOrRegisterSuccess(t, message);
						}

						@Override
						public void onFail(ApiResponse api, String rawResponse){
							// Three outcomes: with no ApiResponse this default is shown, a
							// response with an error string shows that string, and a response
							// without one shows a generic connection message.
							String errMsg = "failed to register email address (2)";
							if (api != null) {
								if (! Utils.isNullOrEmptyString(api.getError())) {
									errMsg = api.getError();
								} else {
									errMsg = "There was a problem connecting with the server.  Please try again in a few moments.";
								}
							}
							showAlert("Error", errMsg);
						}
					});
				}
			}
		});
	}

	private boolean isValidPassword(String password) {
		// Only length is checked: "abc12345" (8 characters) passes and "abc1234" fails.
		return password.length() >= 8;
	}

	private void onLoginOrRegisterSuccess(VideoUser videoUser, String message) {
		List<VideoDevice> videoDevices = videoUser.getVideoDevices();
		if (videoDevices != null) {			
			// Sets the global DEVICE_STATUS to "V" if any listed device has this device's Android
			// ID and status "V"; it is never cleared here, so an earlier value stays when no
			// device matches.
			for (VideoDevice videoDevice : videoDevices) {
				if ((videoDevice.getDeviceIdRaw().compareTo(getAndroidId()) == 0) && (videoDevice.getStatus().compareTo("V") == 0)) {
					Statics.DEVICE_STATUS = "V";
				}
			}
		}

	    // Creates an account of type com.avos.mixbit when none exists and otherwise only replaces
	    // the stored password; in both cases the stored password is the hash returned by the
	    // server.
	    if (getAccount() == null) {
			getAccountManager().addAccountExplicitly(new Account(videoUser.getUsername(), "com.avos.mixbit"), 
	    											videoUser.getPasswordHash(), null);
	    } else {
	    	getAccountManager().setPassword(getAccount(), videoUser.getPasswordHash());
	    }
	    getMixbitApi().setAuthenticated(true);
	    showAlert("Register", "Please open the email to complete your account registration.");
	}

}
