/*
 * Login screen: the email field is prefilled from any stored account, and both fields must be
 * non-empty before an asynchronous login request is sent with the device UDID. A failed request
 * shows an alert. A successful one goes through onLoginOrConnectSuccess, which records this
 * device's status and stores the account. It then marks the API as authenticated, starts the
 * upload service if it is idle, and saves the user's social identities. The four social buttons
 * only start the inherited connect flows. The overrides of getLoginOrConnect,
 * getActivityNameForOauth and getGooglePlusScope supply the values those inherited flows ask for.
 */
package com.avos.mixbit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandlerWithMessage;
import com.avos.mixbit.api.domain.VideoDevice;
import com.avos.mixbit.api.domain.VideoUser;
import com.avos.mixbit.serverconnection.UploadService;
import com.avos.mixbit.ui.FlashButton;
import com.avos.mixbit.utils.Utils;

import java.util.List;

public class ActivityLogin extends ActivitySocialNetworkBase implements ActivityResultCallback {
    /**
     * Package-visible and also returned by getActivityNameForOauth, so the OAuth flow names this
     * screen by its simple class name.
     */
    static final String TAG = ActivityLogin.class.getSimpleName();
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private FlashButton mLoginBtn;

    private ImageView mBackToProjects;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mBackToProjects = (ImageView) findViewById(R.id.back_to_projects);
        mBackToProjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mUsernameEditText = (EditText) findViewById(R.id.login_username_edittext);
        mPasswordEditText = (EditText) findViewById(R.id.login_password_edittext);

        // Initialize the Email address if we have one
        if (getAccount() != null) {
            mUsernameEditText.setText(getAccount().name);
        }

        mLoginBtn = (FlashButton) findViewById(R.id.login_login_btn);
        mLoginBtn.setUpBackgroundImage(R.drawable.login_btn);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String username = mUsernameEditText.getText().toString();
                String password = mPasswordEditText.getText().toString();
                // Checks stop at the first empty field, so at most one alert appears and no
                // request is sent; the text is not trimmed, so whitespace is passed on as typed.
                if (Utils.isNullOrEmptyString(username)) {
                    showAlert("Error", "Please type in your email address.");
                    return;
                }
                if (Utils.isNullOrEmptyString(password)) {
                    showAlert("Error", "Please type in your password.");
                    return;
                }

                // Call the API to login
                getMixbitApi()
                        .loginAsync(username, password, null, Utils.getAndroidUDID(ActivityLogin.this),
                                false,
                                new AsyncApiResponseHandlerWithMessage<VideoUser>() {
                                    @Override
                                    public void onSuccess(VideoUser videoUser, String message) {
                                        // The password login reuses the same success path as the
                                        // social connect flows, so both end with the same account
                                        // setup.
                                        onLoginOrConnectSuccess(videoUser, message);
                                    }

                                    @Override
                                    public void onFail(ApiResponse api, String rawResponse) {
                                        // The generic message is kept unless the response exists
                                        // and carries a non-empty error string, which then
                                        // replaces it.
                                        String message = "There was a problem connecting to the MixBit server.  Please try again later.";
                                        if ((api != null) && !Utils.isNullOrEmptyString(api.getError())) {
                                            message = api.getError();
                                        }
                                        showAlert("Login Error", message);
                                    }
                                });
            }
        });

        View twitterBtn = findViewById(R.id.login_twitter_login_btn);
        twitterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiateTwitterConnect();
            }
        });

        View facebookBtn = findViewById(R.id.login_facebook_login_btn);
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiateFacebookConnect();
            }
        });

        View googlePlusBtn = findViewById(R.id.login_google_plus_login_btn);
        googlePlusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiateGooglePlusConnect();
            }
        });

        View tumblrBtn = findViewById(R.id.login_tumblr_login_btn);
        tumblrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiateTumblrConnect();
            }
        });
    }

    @Override
    protected LoginConnectType getLoginOrConnect() {
        // Selects the LOGIN mode of the shared social-network flow, as opposed to connecting an
        // extra network to an existing account.
        return LoginConnectType.LOGIN;
    }

    @Override
    protected String getActivityNameForOauth() {
        return TAG;
    }

    @Override
    protected String getGooglePlusScope() {
        // The oauth2: prefix followed by space-separated scope URLs is the form Google's token
        // request accepts; here it asks for sign-in, profile and email access.
        return "oauth2: https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent resultIntent) {
        super.onActivityResult(requestCode, responseCode, resultIntent);
    }

    public void startUploadService() {
        // Checked first so no second start request is sent while an upload is already running.
        if (!UploadService.isUploading()) {
            // start upload service to try to upload any videos not uploaded
            Intent startServiceIntent = new Intent(this, UploadService.class);
            startService(startServiceIntent);
        }
    }

    @Override
    protected void onLoginOrConnectSuccess(VideoUser videoUser, String message) {
        // Looks for the entry whose raw device id equals this device's Android id (compareTo of 0
        // means equal strings). For example, a device with id abc and status V, on a phone whose
        // id is abc, sets DEVICE_STATUS to V. Any other status leaves DEVICE_STATUS unchanged, and
        // a null device list skips the scan.
        List<VideoDevice> videoDevices = videoUser.getVideoDevices();
        if (videoDevices != null) {
            for (VideoDevice videoDevice : videoUser.getVideoDevices()) {
                if (!Utils.isNullOrEmptyString(videoDevice.getDeviceIdRaw())
                        && (videoDevice.getDeviceIdRaw().compareTo(getAndroidId()) == 0)) {
                    if (videoDevice.getStatus().compareTo("V") == 0) {
                        Statics.DEVICE_STATUS = "V";
                    }
                }
            }
        }
        // The account is stored and the API flagged as authenticated before the upload service
        // starts and before the success alert is shown.
        setAccount(videoUser);
        getMixbitApi().setAuthenticated(true);
        startUploadService();
        setSocialIdentities(videoUser.getSocialIdentities());
        showAlertAndFinish("Login Success", message);
    }
}
