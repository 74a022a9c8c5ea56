/*
 * Sign-out screen: it shows the stored account's name, and a confirmation dialog guards the logout
 * button. The button is disabled while the asynchronous logout request runs and re-enabled on
 * either outcome. A successful logout, or a failure reporting an expired session, runs the same
 * local cleanup. That cleanup drops cookies and social identities, removes the account, signs out
 * of Twitter, Facebook, Tumblr and Google Plus, and turns off both publish-sharing flags. Any
 * other failure only shows an error alert and leaves the session intact.
 */
package com.avos.mixbit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandler;
import com.avos.mixbit.api.domain.VideoUser;
import com.avos.mixbit.ui.FlashButton;
import com.avos.mixbit.utils.Utils;

import java.util.List;

public class ActivityLogout extends ActivitySocialNetworkBase {

    private static final String TAG = ActivityLogout.class.getSimpleName();

    private ImageView mBackToProjects;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logout);

        mBackToProjects = (ImageView) findViewById(R.id.back_to_projects);
        mBackToProjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The device id and account fields assigned here are inherited; the account must be set
        // before getAccount is read below.
        deviceId = Utils.getAndroidUDID(this);

        accountManager = AccountManager.get(this);
        // Only the first account of this type is used; with none, the account field keeps whatever
        // value it already had.
        Account[] accounts = accountManager.getAccountsByType("com.avos.mixbit");
        if ((accounts != null) && (accounts.length > 0)) {
            account = accounts[0];
        }

        TextView emailTextView = (TextView) findViewById(R.id.logout_email);
        emailTextView.setText(getAccount().name);

        final FlashButton logoutButton = (FlashButton) findViewById(R.id.logout_logout_btn);
        logoutButton.setUpBackgroundImage(R.drawable.logout_btn);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogout.this);
                builder.setMessage("Are you sure you want to sign out?")
                        .setTitle("Confirm Logout")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked Yes button
                                logoutButton.setEnabled(false);
                                getMixbitApi().logoutAsync(new AsyncApiResponseHandler<VideoUser>() {
                                    @Override
                                    public void onSuccess(VideoUser videoUser) {
                                        logoutButton.setEnabled(true);
                                        onLogoutSuccess();
                                    }

                                    @Override
                                    public void onFail(ApiResponse api, String rawResponse) {
                                        logoutButton.setEnabled(true);
                                        if ((api != null) && (api.getStatus() == ApiResponse.ResultCode.expired_session)) {
                                            // no error/display alert if session expired
                                            onLogoutSuccess();
                                        } else {
                                            showAlert("Mixbit Error",
                                                    "Unable to complete your request.  Please try again later.");
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton("No", null);
                builder.show();
            }
        });
    }

    /**
     * Overridden so that a Facebook session error raised while signing out does not interrupt the
     * logout.
     */
    @Override
    protected void onFacebookOAuthSessionStateChangeException() {
        // Do nothing.  We don't care if an exception is thrown when we're logging out
    }

    private void onLogoutSuccess() {
        // Cookies are reset first, so later API calls no longer carry the old session.
        getMixbitApi().resetCookies();
        setSocialIdentities((List) null); // while the account is there: without one it does nothing
        clearAccount();
        logoutFromTwitter();
        logoutFromFacebook();
        logoutFromTumblr();
        logoutFromGooglePlus();
        // Both sharing flags go back to false, so the next post does not share to a wall or tweet
        // by default.
        Statics.POST_PUBLISH_POST_TO_WALL = false;
        Statics.POST_PUBLISH_TWEET = false;
        showAlertAndFinish("Logout Success", "You have successfully logged out of your MixBit account.");
    }
}
