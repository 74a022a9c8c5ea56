/*
 * Shows the account settings screen: the signed-in account name or login and register buttons,
 * four checkboxes that connect or disconnect Twitter, Facebook, Google+ and Tumblr, and icons for
 * the default publishing identity. Each onResume calls refreshAccount, then refreshLoggedInUser,
 * which sets the switches and identity icons from getAccount() and getSocialIdentities(). Checking
 * a box unchecks it at once and starts the base class's connect flow; only that flow's success
 * callbacks check it. Unchecking a box checks it again, asks for confirmation, logs out locally
 * where needed, then calls the unregister API, whose reply replaces the stored identities.
 */
package com.avos.mixbit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandlerWithMessage;
import com.avos.mixbit.api.domain.SocialIdentity;
import com.avos.mixbit.api.domain.SocialType;
import com.avos.mixbit.ui.FlashButton;
import com.avos.mixbit.ui.ImageFlashButton;
import com.avos.mixbit.utils.DownloadImageTask;
import com.avos.mixbit.utils.Utils;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.List;

/**
 * This page displays the user's account settings.
 *
 */
public class ActivityAccount  extends ActivitySocialNetworkBase implements ActivityResultCallback {
    /** Tag for debug logging. */
    static final String TAG = ActivityAccount.class.getSimpleName();

    /** Switches for social networking. */
    private CheckBox twitterSwitch;
    private CheckBox facebookSwitch;
    private CheckBox googlePlusSwitch;
    private CheckBox tumblrSwitch;

    /**
     * Closes this screen via finish(), returning to whatever activity started it.
     */
    private ImageFlashButton mBackToProjects;
    /**
     * Holds the social network switches; visible only while an account is signed in.
     */
    private LinearLayout mConnectLayout;
    /**
     * Shown when there are no social identities or none of them is marked default.
     */
    private View mAnonymousIcon;
    /**
     * Opens ActivityIdentity; made clickable only while an account is signed in.
     */
    private View mIdentitiesBtn;
    private FlashButton mRegisterBtn;
    private FlashButton mLoginBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        mBackToProjects = (ImageFlashButton)findViewById(R.id.back_to_projects);
        mBackToProjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Wires the fly-in menu's register, login and profile buttons before any refresh runs.
        initMenuButton();

        mConnectLayout = (LinearLayout) findViewById(R.id.connect_layout);
        mIdentitiesBtn = findViewById(R.id.display_identities_btn);
        mIdentitiesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent identityIntent = new Intent(ActivityAccount.this, ActivityIdentity.class);
                startActivity(identityIntent);
            }
        });

        mAnonymousIcon = findViewById(R.id.anonymous_identity_icon);

        /** Configure the option to connect or disconnect Twitter */
        twitterSwitch = (CheckBox) findViewById(R.id.using_twitter_switch);
        // By the time onClick runs, the CheckBox has already toggled itself, so isChecked() gives
        // the state the user asked for: false means disconnect, true means connect.
        twitterSwitch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(twitterSwitch.isChecked() == false){
                    disconnectSocialNetworkImpl(SocialType.Twitter, twitterSwitch);
                }else{
                    // The box is reverted to unchecked before connecting; onTwitterRegisterSuccess
                    // checks it, so a cancelled or failed connect leaves it off.
                    setCheckbox(twitterSwitch, false);
                    initiateTwitterConnect();
                }
            }});



        /** Configure the option to connect or disconnect Facebook */
        facebookSwitch = (CheckBox) findViewById(R.id.using_facebook_switch);
        // Same pattern as Twitter: an uncheck asks to disconnect, and a check is reverted until
        // onFacebookMeRequestSuccess confirms the connection.
        facebookSwitch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(facebookSwitch.isChecked() == false){
                    disconnectSocialNetworkImpl(SocialType.Facebook, facebookSwitch);
                }else{
                    setCheckbox(facebookSwitch, false);
                    initiateFacebookConnect();
                }
            }});

        // Google+ follows the same pattern; its identities use SocialType.Google, and
        // onGooglePlusRegisterSuccess checks the box.
        googlePlusSwitch = (CheckBox) findViewById(R.id.using_google_plus_switch);
        googlePlusSwitch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(googlePlusSwitch.isChecked() == false){
                    disconnectSocialNetworkImpl(SocialType.Google, googlePlusSwitch);
                }else{
                    setCheckbox(googlePlusSwitch, false);
                    initiateGooglePlusConnect();
                }
            }});
        // Tumblr follows the same pattern; onTumblrRegisterSuccess checks the box.
        tumblrSwitch = (CheckBox) findViewById(R.id.using_tumblr_switch);
        tumblrSwitch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(tumblrSwitch.isChecked() == false){
                    disconnectSocialNetworkImpl(SocialType.Tumblr, tumblrSwitch);
                }else{
                    setCheckbox(tumblrSwitch, false);
                    initiateTumblrConnect();
                }
            }
        });
    }

    /**
     * Redraws the screen in one of two modes depending on whether getAccount() returns an account;
     * it is called from onResume, so it reruns after returning from the login, register, logout or
     * identity screens.
     */
    public void refreshLoggedInUser() {
        final FrameLayout loginRegisterLayout = (FrameLayout) findViewById(R.id.flyin_menu_login_or_register);
        final TextView emailTextView = (TextView) findViewById(R.id.flyin_email);
        final RelativeLayout emailLayout = (RelativeLayout) findViewById(R.id.flyin_menu_profile_btn);
        final ImageView publishAsArrow = (ImageView) findViewById(R.id.publish_as_arrow);

        // Signed-out mode: the connect switches are hidden and the identities button is disabled,
        // but displayIdentities still runs, so the anonymous icon shows when no identities are
        // stored.
        if (getAccount() == null) {
            emailLayout.setVisibility(View.GONE);
            loginRegisterLayout.setVisibility(View.VISIBLE);
            displayIdentities();
            mConnectLayout.setVisibility(View.GONE);
            publishAsArrow.setVisibility(View.GONE);
            mIdentitiesBtn.setClickable(false);

        } else {
            emailTextView.setText(getAccount().name);
            emailLayout.setVisibility(View.VISIBLE);
            loginRegisterLayout.setVisibility(View.GONE);
            mConnectLayout.setVisibility(View.VISIBLE);
            // The switches are re-enabled, then set from the stored identities before the identity
            // icons are redrawn; both steps read getSocialIdentities().
            twitterSwitch.setEnabled(true);
            facebookSwitch.setEnabled(true);
            googlePlusSwitch.setEnabled(true);
            tumblrSwitch.setEnabled(true);
            setSocialNetworkSwitches();
            displayIdentities();
            publishAsArrow.setVisibility(View.VISIBLE);
            mIdentitiesBtn.setClickable(true);
        }
    }

    /**
     * Hides one identity icon view, found by its resource id.
     */
    private void hideIdentity(int identityIconId) {
        View icon = findViewById(identityIconId);
        icon.setVisibility(View.GONE);
    }

    /**
     * Shows one network's identity icon and fills its avatar_icon child with the profile image, or
     * the avatar_loading drawable when the URL is null or empty.
     */
    private void displayIdentity(SocialIdentity id, int identityIconId) {
        View icon = findViewById(identityIconId);
        String profileImageUrl = id.getProfileImageUrl();

        ImageView avatar = (ImageView) icon.findViewById(R.id.avatar_icon);
        if (!Utils.isNullOrEmptyString(profileImageUrl)) {
            // THREAD_POOL_EXECUTOR lets several avatar downloads run in parallel instead of
            // queuing on AsyncTask's default serial executor.
            new DownloadImageTask(avatar).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profileImageUrl);
        } else {
            avatar.setImageResource(R.drawable.avatar_loading);
        }
        icon.setVisibility(View.VISIBLE);
    }

    /**
     * Every icon is hidden first, so the result depends only on the current identity list.
     * Example: Twitter (not default) and Facebook (default) give isAnonymous false, so only the
     * Facebook icon is shown.
     */
    private void displayIdentities() {
        mAnonymousIcon.setVisibility(View.GONE);
        hideIdentity(R.id.twitter_identity_icon);
        hideIdentity(R.id.facebook_identity_icon);
        hideIdentity(R.id.googleplus_identity_icon);
        hideIdentity(R.id.tumblr_identity_icon);
        List<SocialIdentity> socialIdentities = getSocialIdentities();
        // A null or empty list counts as anonymous.
        if (socialIdentities == null || socialIdentities.size() == 0) {
            mAnonymousIcon.setVisibility(View.VISIBLE);
            return;
        }
        // Indexes identities by network type; if two identities share a type, the later one in the
        // list is kept.
        HashMap<SocialType, SocialIdentity> map = new HashMap<SocialType, SocialIdentity>();
        boolean isAnonymous = true;
        for (SocialIdentity id : socialIdentities) {
            map.put(id.getSocialType(), id);
            if (id.getDefaultIdentity()) {
                isAnonymous = false;
            }
        }

        // No identity is marked default, so only the anonymous icon is shown and the network icons
        // stay hidden.
        if (isAnonymous) { // Select Anonymous
            mAnonymousIcon.setVisibility(View.VISIBLE);
            return;
        }

        // A network's icon is shown only if its identity is the default one; networks absent from
        // the map keep the hidden state set at the top.
        if (map.containsKey(SocialType.Twitter)) {
            SocialIdentity id = map.get(SocialType.Twitter);
            if (id.getDefaultIdentity()) {
                displayIdentity(id, R.id.twitter_identity_icon);
            } else {
                hideIdentity(R.id.twitter_identity_icon);
            }
        }
        if (map.containsKey(SocialType.Facebook)) {
            SocialIdentity id = map.get(SocialType.Facebook);
            if (id.getDefaultIdentity()) {
                displayIdentity(id, R.id.facebook_identity_icon);
            } else {
                hideIdentity(R.id.facebook_identity_icon);
            }
        }
        if (map.containsKey(SocialType.Google)) {
            SocialIdentity id = map.get(SocialType.Google);
            if (id.getDefaultIdentity()) {
                displayIdentity(id, R.id.googleplus_identity_icon);
            } else {
                hideIdentity(R.id.googleplus_identity_icon);
            }
        }
        if (map.containsKey(SocialType.Tumblr)) {
            SocialIdentity id = map.get(SocialType.Tumblr);
            if (id.getDefaultIdentity()) {
                displayIdentity(id, R.id.tumblr_identity_icon);
            } else {
                hideIdentity(R.id.tumblr_identity_icon);
            }
        }
    }

    /**
     * Sets the shared menu_btn background on both buttons and sends each to its own screen.
     */
    private void initMenuButton() {
        mRegisterBtn = (FlashButton) findViewById(R.id.flyin_menu_register);
        mRegisterBtn.setUpBackgroundImage(R.drawable.menu_btn);
        mRegisterBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent registerIntent = new Intent(ActivityAccount.this, ActivityRegister.class);
                startActivity(registerIntent);
            }
        });

        mLoginBtn = (FlashButton) findViewById(R.id.flyin_menu_login);
        mLoginBtn.setUpBackgroundImage(R.drawable.menu_btn);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(ActivityAccount.this, ActivityLogin.class);
                startActivity(loginIntent);
            }
        });

        // The profile row that shows the account name opens ActivityLogout when tapped.
        View profileBtn = findViewById(R.id.flyin_menu_profile_btn);
        profileBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent logoutIntent = new Intent(ActivityAccount.this, ActivityLogout.class);
                startActivity(logoutIntent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
    }

    /** Sets the checked state of the social network switches based on
     * what social networks the user has registered.
     */
    private void setSocialNetworkSwitches(){
        // Every switch is unchecked first, so a network missing from the list shows as not
        // connected.
        twitterSwitch.setChecked(false);
        facebookSwitch.setChecked(false);
        googlePlusSwitch.setChecked(false);
        tumblrSwitch.setChecked(false);
        // Checks the switch for each network type found in the list; repeated types just check the
        // same box again, and any other type is ignored.
        for( SocialIdentity socialIdentity: getSocialIdentities()){
            if(socialIdentity.getSocialType() == SocialType.Twitter){
                twitterSwitch.setChecked(true);
            }else if( socialIdentity.getSocialType() == SocialType.Facebook ){
                facebookSwitch.setChecked(true);
            }else if( socialIdentity.getSocialType() == SocialType.Google ){
                googlePlusSwitch.setChecked(true);
            }else if( socialIdentity.getSocialType() == SocialType.Tumblr ){
                tumblrSwitch.setChecked(true);
            }
        }
    }

    /**
     * Removes a social network as a registered
     * social identity and updates the UI accordingly.
     */
    private void unregisterSocialNetworkImpl(final SocialType socialType, final CheckBox sw){
        // The success handler gets the account's remaining identities, which replace the stored
        // list before the switch and icons are updated.
        getMixbitApi().unregisterSocialNetworkAsync(socialType, "", new AsyncApiResponseHandlerWithMessage<SocialIdentity[]>(){
            @Override
            public void onSuccess(SocialIdentity[] t, String message) {
                setSocialIdentities(t);
                dismissProgressDialog();
                // Disconnect succeeded, so the switch is finally unchecked;
                // disconnectSocialNetworkImpl had kept it checked up to now.
                setCheckbox(sw, false);
                // Turns off the matching auto-publish flag in Statics for Facebook, Twitter or
                // Tumblr; Google has no flag here.
                if( socialType == SocialType.Facebook){
                    Statics.POST_PUBLISH_POST_TO_WALL = false;
                }else if( socialType == SocialType.Twitter){
                    Statics.POST_PUBLISH_TWEET = false;
                }else if( socialType == SocialType.Tumblr){
                    Statics.POST_PUBLISH_TUMBLR = false;
                }

                displayIdentities();
            }

            @Override
            public void onFail(ApiResponse api, String rawResponse) {
                dismissProgressDialog();
                // Disconnect failed, so the switch stays checked to match the still-connected
                // account.
                setCheckbox(sw, true);
                // An alert is shown only when both api and rawResponse are non-null; otherwise the
                // failure only dismisses the dialog and rechecks the switch.
                if( api != null && rawResponse != null ){
                    Log.e(TAG, rawResponse);
                    showAlert("Disconnect Failure", String.format("Unable to disconnect from %s.  Please try again later", socialType.name()));
                }
            }
        });
    }

    /**
     * Asks for confirmation, then logs out of the given social
     * network where needed and disconnects the given
     * social network account from the mixbit account
     */
    private void disconnectSocialNetworkImpl(final SocialType socialType, final CheckBox sw){
        // The click has already unchecked the box; it is re-checked so it stays on through the
        // dialog and only goes off once the server confirms.
        setCheckbox(sw, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format("Are you sure you want to disconnect %s from your Mixbit account?", socialType.name()))
            .setTitle("Confirm Disconnect")
            .setPositiveButton("Yes",new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each branch below ends in unregisterSocialNetworkImpl, whose handlers
                    // dismiss this progress dialog.
                    showProgressDialog(String.format("Disconnecting from %s", socialType.name()));
                    // For Facebook with an open active session, a deauthorize request runs first;
                    // its callback ignores the response, closes the session, clears its token and
                    // then unregisters. Without an open session it unregisters directly.
                    if(socialType.equals(SocialType.Facebook)){
                        final Session session =  Session.getActiveSession();
                        if (session != null && session.isOpened()) {
                            Request request =  deauthorizeMeRequest(session, new Request.GraphUserCallback() {
                                        @Override
                                        public void onCompleted(GraphUser user, Response response) {
                                            session.closeAndClearTokenInformation();
                                            unregisterSocialNetworkImpl(socialType, sw);
                                        }
                                    });

                            request.executeAsync();
                        }else{
                            unregisterSocialNetworkImpl(socialType, sw);
                        }
                    }else if(socialType.equals(SocialType.Twitter)){
                        // Twitter and Tumblr are logged out locally before the server call; Google
                        // is only unregistered on the server.
                        logoutFromTwitter();
                        unregisterSocialNetworkImpl(socialType, sw);
                    }else if(socialType.equals(SocialType.Google)){
                        unregisterSocialNetworkImpl(socialType, sw);
                    }else if(socialType.equals(SocialType.Tumblr)){
                        logoutFromTumblr();
                        unregisterSocialNetworkImpl(socialType, sw);
                    }
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining keeps the connection, so the box stays checked.
                    sw.setChecked(true);
                }
            }).show();
    }

    @Override
    protected LoginConnectType getLoginOrConnect() {
        return LoginConnectType.CONNECT;
    }

    protected boolean getUsesFacebookPublish() {
        return false;
    }

    @Override
    protected String getActivityNameForOauth() {
        return ActivityAccount.TAG;
    }

    @Override
    protected void onFacebookMeRequestSuccess() {
        setCheckbox(facebookSwitch, true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayIdentities();
            }
        });
    }

    @Override
    protected void onFacebookMeRequestFailure() {
        this.setCheckbox(facebookSwitch, false);
    }

    @Override
    protected void onFacebookOAuthSessionStateChangeException() {
        this.setCheckbox(facebookSwitch, false);
    }

    @Override
    protected void onTwitterRegisterSuccess() {
        setCheckbox(twitterSwitch, true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayIdentities();
            }
        });
    }

    @Override
    protected void onTwitterRegisterFailure() {
        this.setCheckbox(twitterSwitch, false);
    }

    @Override
    protected String getGooglePlusScope() {
        return "oauth2: https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
    }

    @Override
    protected void onGooglePlusRegisterSuccess() {
        setCheckbox(googlePlusSwitch, true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayIdentities();
            }
        });
    }

    @Override
    protected void onGooglePlusRegisterFailure() {
        this.setCheckbox(googlePlusSwitch, false);
    }

    @Override
    protected void onTumblrRegisterSuccess() {
        setCheckbox(tumblrSwitch, true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayIdentities();
            }
        });
    }

    @Override
    protected void onTumblrRegisterFailure() {
        this.setCheckbox(tumblrSwitch, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAccount();
        refreshLoggedInUser();
    }
}
