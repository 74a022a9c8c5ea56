/*
 * Main list screen. It shows one list fragment at a time in the flyin layout and swaps it when a
 * menu button is tapped, when a search arrives, or when an intent carries a LOAD_FRAGMENT_NAME
 * extra. onCreate fills empty ApiConfig values from string resources, then restores or obtains a
 * GCM registration id and registers the device with the app server. That registration callback
 * sets Statics.INITIALIZATION_COMPLETE, runs the email-validation, Twitter/Tumblr OAuth-reply and
 * push-notification checks, and starts uploads; onStart repeats those checks only once the flag is
 * set. onResume checks for a newer build at most once a day per process.
 */
package com.avos.mixbit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Toast;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandler;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandlerWithMessage;
import com.avos.mixbit.api.datalayer.GlobalGson;
import com.avos.mixbit.api.domain.DeviceRegistrationInfo;
import com.avos.mixbit.api.domain.VideoDevice;
import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.api.domain.VideoUser;
import com.avos.mixbit.serverconnection.ApiConfig;
import com.avos.mixbit.serverconnection.Notification;
import com.avos.mixbit.serverconnection.UploadService;
import com.avos.mixbit.utils.LogUtils;
import com.avos.mixbit.utils.Utils;
import com.avos.mixbit.utils.ViewUtils;
import com.facebook.Session;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields used below but not declared here, such as deviceId, account, accountManager, the
 * empty-state icons, setContentFragment and pullMenu, come from ActivityFlyin.
 */
public class MainActivity extends ActivityFlyin {

    /**
     * Intent extra naming which list to open. Its values are the three constants below, and
     * loadFragment sends any other value to the local projects list.
     */
    public static final String LOAD_FRAGMENT_NAME = "com.avos.mixbit.MainActivity.LOAD_FRAGMENT_NAME";
    public static final String LOCAL_PROJECTS_FRAGMENT = "LOCAL_PROJECTS_FRAGMENT";
    public static final String LOCAL_PROJECTS_FRAGMENT_DELETED = "LOCAL_PROJECTS_FRAGMENT_DELETED";
    public static final String RECENT_PROJECTS_FRAGMENT = "RECENT_PROJECTS_FRAGMENT";

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Key in this activity's private preferences file. It defaults to true, so the quick tour
     * opens until onCreate writes false.
     */
    private static final String PREF_FIRST_TIME_USE = "PREF_FIRST_TIME_USE";

    /**
     * Static, so it is shared by every instance and resets only with the process. Its starting
     * value of 0 makes the first onResume in a process always run the upgrade check.
     */
    static private long mLastTimeToCheckUpgrade = 0;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day between upgrade checks.
     */
    private static final long CHECK_UPGRADE_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * Host of the email-validation deep link, whose single path segment is the token that
     * checkForEmailValidation sends to the server.
     */
    public static final String VALIDATE_KEY = "validate";

    // e.g. androidManifest.xml -
    // <manifest xmlns:android="http://schemas.android.com/apk/res/android"
    // android:versionCode="65" android:versionName="0.20" package="com.avos.mixbit" >
    //
    private static final Pattern VERSION_PATTERN = Pattern
            .compile("android:versionCode=\"(\\d+)\"\\s+android:versionName=\"([\\d\\.]+)\"");

    /**
     * The fragment now shown. Its instanceof checks route search queries, refreshes and activity
     * results, so every place that swaps the list must also assign it.
     */
    private Fragment currentFragment = null;

    // for google cloud messaging (gcm) registration
    private GoogleCloudMessaging gcm;
    /**
     * Empty string when no valid id is stored, which makes onCreate register with GCM again.
     */
    private String gcmRegId;

    private FacebookOauthHelperFragment facebookFragment;
    
    @Override
    protected void onStart() {
        super.onStart();

        // The flag is a Boolean that stays null until a registration callback sets it, so it is
        // null-checked before unboxing. Before that point the same three checks run from
        // registerDeviceImpl's success callback instead.
        if (Statics.INITIALIZATION_COMPLETE != null && Statics.INITIALIZATION_COMPLETE && !isBackButtonNavigationClearState()) {
            checkForEmailValidation();
            checkForTwitterOrTumblrOauthReply();
            checkForNotification();
        }
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Search intents filter the Browse list; every other new intent is treated as a navigation
        // request or a tapped push.
        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if (!(currentFragment instanceof FragmentRecentProjects)) {
                // the search box shows on every list: a search opens Browse
                findViewById(R.id.flyin_menu_browse_btn).performClick();
            }
            // performClick runs the Browse listener synchronously, and that listener replaces
            // currentFragment with a new FragmentRecentProjects before the cast below.
            assert currentFragment instanceof FragmentRecentProjects;
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Saves the query so it shows up later among the search view's recent suggestions.
            new SearchRecentSuggestions(this, VideoSearchRecentSuggestionProvider.AUTHORITY,
                    VideoSearchRecentSuggestionProvider.MODE).saveRecentQuery(query, null);
            ((FragmentRecentProjects) currentFragment).setQuery(query);
            SearchView searchView = (SearchView) findViewById(R.id.search_view);
            // Passing false puts the text in the box without submitting it again, which would
            // otherwise start another ACTION_SEARCH round.
            searchView.setQuery(query, false);
            searchView.clearFocus();
        } else {
            // singleTop: the lists that other screens ask for and a tapped push arrive here
            setIntent(intent);
            // setIntent above makes later getIntent calls, including the checks in onStart, read
            // this intent rather than the one that created the activity.
            if (intent.getStringExtra(LOAD_FRAGMENT_NAME) != null) {
                loadFragment(intent.getStringExtra(LOAD_FRAGMENT_NAME));
            } else if (currentFragment instanceof FragmentLocalProjects) {
                ((FragmentLocalProjects) currentFragment).refresh();
            }
            // Shows the push dialog at once for the new intent; the extra is removed after
            // reading, so a later onStart does not show it again.
            checkForNotification(intent);
        }
    }
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        // The same preferences file also holds the GCM id, app version and expiry keys written by
        // setGcmRegistrationId.
        SharedPreferences settings = getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
        boolean firstTimeUsage = settings.getBoolean(PREF_FIRST_TIME_USE, true);

        // The search view and the menu buttons are set up before any fragment loads, because
        // loadFragment and the button listeners use those views.
        initSearchView();
        initFlyinMenuButton();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString(LOAD_FRAGMENT_NAME) != null) {
            loadFragment(bundle.getString(LOAD_FRAGMENT_NAME));
        } else {
            // by default show local projects
            currentFragment = new FragmentLocalProjects();
            setContentFragment(currentFragment);
            // The quick tour only opens when no list was requested. The flag is committed before
            // the tour starts so the tour appears just once.
            if(firstTimeUsage) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(PREF_FIRST_TIME_USE, false);
                editor.commit();
                Intent intent = new Intent(this, ActivityQuickTour.class);
                startActivity(intent);
            }
        }

        deviceId = Utils.getAndroidUDID(this);

        accountManager = AccountManager.get(this);

        // The first account of this type is used. With none, account stays null until a successful
        // email validation creates one.
        Account accounts[] = accountManager.getAccountsByType("com.avos.mixbit");

        if (accounts != null && accounts.length > 0)
            account = accounts[0];

        facebookFragment = new FacebookOauthHelperFragment();
        // On a fresh start the helper fragment is added to android.R.id.content. After recreation
        // the fragment manager has restored it, so it is looked up by that container id instead.
        if(savedInstanceState == null) {
            facebookFragment = new FacebookOauthHelperFragment();
            getSupportFragmentManager().beginTransaction()
                 .add(android.R.id.content, facebookFragment).commit();
        } else { 
            facebookFragment = (FacebookOauthHelperFragment) 
                 getSupportFragmentManager().findFragmentById(android.R.id.content);            
        } 
        
        // Each key is filled only while still empty, so a value already set in this process, such
        // as the Tumblr keys the server sends in registerDeviceImpl, is not replaced by the
        // resource value.
        if (Utils.isNullOrEmptyString(ApiConfig.APP_CFG_SECURITY_SHA_256_KEY)) {
            ApiConfig.APP_CFG_SECURITY_SHA_256_KEY = Statics.convertString(getString(R.string.sha_256_key), true);
        }
        if (Utils.isNullOrEmptyString(ApiConfig.TWITTER_CONSUMER_KEY)) {
            ApiConfig.TWITTER_CONSUMER_KEY = Statics.convertString(getString(R.string.twitter_consumer_key), true);
        }
        if (Utils.isNullOrEmptyString(ApiConfig.TWITTER_CONSUMER_SECRET)) {
            ApiConfig.TWITTER_CONSUMER_SECRET = Statics.convertString(getString(R.string.twitter_consumer_secret), true);
        }
        if (Utils.isNullOrEmptyString(ApiConfig.GOOGLE_APPS_SENDER_ID)) {
            ApiConfig.GOOGLE_APPS_SENDER_ID = Statics.convertString(getString(R.string.sender_id), true);
        }
        if (Utils.isNullOrEmptyString(ApiConfig.TUMBLR_CONSUMER_KEY)) {
            ApiConfig.TUMBLR_CONSUMER_KEY = Statics.convertString(getString(R.string.tumblr_consumer_key), true);
        }
        if (Utils.isNullOrEmptyString(ApiConfig.TUMBLR_CONSUMER_SECRET)) {
            ApiConfig.TUMBLR_CONSUMER_SECRET = Statics.convertString(getString(R.string.tumblr_consumer_secret), true);
        }

        gcm = GoogleCloudMessaging.getInstance(this);
        gcmRegId = getGcmRegistrationId(getApplicationContext());

        // getGcmRegistrationId returns "" rather than null, so length() is safe here. An empty id
        // starts background registration, which ends by calling registerDeviceImpl itself; a valid
        // stored id goes straight to device registration.
        if (gcmRegId.length() == 0) {
            registerWithGcmInBackground();
        } else {
            registerDeviceImpl();
        }
   }
    
    /**
     * Maps a list name to a new fragment and action bar icon. Names are compared with compareTo ==
     * 0, that is, exact equality. The deleted-clip variant also shows an alert, and an unknown
     * name is logged and falls back to local projects. Callers pass only non-null names.
     */
    private void loadFragment(String fragmentName) {
        ImageView actionBarImage = (ImageView) findViewById(R.id.flyin_source_list_img);
        Log.d(TAG, fragmentName);
        if (fragmentName.compareTo(LOCAL_PROJECTS_FRAGMENT) == 0) {
            actionBarImage.setImageResource(R.drawable.quick_jump_projects);

            clearBackgrounds();
            currentFragment = new FragmentLocalProjects();
            setContentFragment(currentFragment);
        } else if(fragmentName.compareTo(LOCAL_PROJECTS_FRAGMENT_DELETED) == 0) {
            actionBarImage.setImageResource(R.drawable.quick_jump_projects);

            clearBackgrounds();
            currentFragment = new FragmentLocalProjects();
            setContentFragment(currentFragment);
            showAlert(R.string.deleted_last_clip_title, R.string.deleted_last_clip_message);                 
        } else if(fragmentName.compareTo(RECENT_PROJECTS_FRAGMENT) == 0) {
            actionBarImage.setImageResource(R.drawable.quick_jump_browse);

            clearBackgrounds();
            currentFragment = new FragmentRecentProjects();
            setContentFragment(currentFragment);          
        } else {
            Log.w(TAG, String.format("Fragment %s cannot be found.", fragmentName));

            actionBarImage.setImageResource(R.drawable.quick_jump_projects);

            clearBackgrounds();
            currentFragment = new FragmentLocalProjects();
            setContentFragment(currentFragment);               
        }
    }

    /**
     * Hides every empty-state icon so a newly loaded list starts without the previous list's
     * overlay; the lists turn them back on through onNoProjects or onNoVideos.
     */
    private void clearBackgrounds() {
        
        mNoVideosIcon.setVisibility(View.GONE);
        mNoProjectsIcon.setVisibility(View.GONE);
        mStartHereIcon.setVisibility(View.GONE);
    }
    
    /**
     * The no-projects and start-here icons are always shown or hidden together.
     */
    public void onNoProjects(boolean isEmpty) {
        
        if (isEmpty){
            mNoProjectsIcon.setVisibility(View.VISIBLE);
            mStartHereIcon.setVisibility(View.VISIBLE);
        } else {
            mNoProjectsIcon.setVisibility(View.GONE);
            mStartHereIcon.setVisibility(View.GONE);
        }
    }
    
    public void onNoVideos(boolean isEmpty) {
        
        if (isEmpty){
            mNoVideosIcon.setVisibility(View.VISIBLE);
        } else {
            mNoVideosIcon.setVisibility(View.GONE);
        }
    }
    
    private void initSearchView() {        
        SearchView searchView = (SearchView) findViewById(R.id.search_view);
        
        ViewGroup.LayoutParams params = searchView.getLayoutParams();
        // Width is the window width minus 140 dp left for the buttons. For example, a 1080 px
        // window at 3 px per dp gives 1080 - 420 = 660 px.
        int searchViewWidth = getWindowWidth() - ViewUtils.convertDipsToPixels(this, 140);
        params.width = searchViewWidth;
        searchView.setLayoutParams(params);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Uses this activity's own searchable configuration, so a submitted query returns here as
        // ACTION_SEARCH through onNewIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    }

    /**
     * Wires the flyin menu. Each list button sets the action bar icon, clears the empty-state
     * icons, shows a new fragment instance and closes the menu with pullMenu; the options button
     * opens ActivityOptions instead.
     */
    private void initFlyinMenuButton() {

        // sources button
        final ImageView actionBarImage = (ImageView) findViewById(R.id.flyin_source_list_img);

        View optionsBtn = findViewById(R.id.flyin_menu_options_btn);

        optionsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent accountIntent = new Intent(MainActivity.this, ActivityOptions.class);
                startActivity(accountIntent);
            }

        });

        View myProjectsBtn = findViewById(R.id.flyin_menu_my_projects_btn);

        myProjectsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionBarImage.setImageResource(R.drawable.quick_jump_projects);

                clearBackgrounds();
                currentFragment = new FragmentLocalProjects();
                setContentFragment(currentFragment);

                pullMenu();

            }

        });

        View myVideosBtn = findViewById(R.id.flyin_menu_my_videos_btn);

        myVideosBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionBarImage.setImageResource(R.drawable.quick_jump_published);

                clearBackgrounds();
                currentFragment = new FragmentPublishedProjects();
                setContentFragment(currentFragment);

                pullMenu();

            }

        });

        View featuredProjectsBtn = findViewById(R.id.flyin_menu_featured_projects_btn);

        featuredProjectsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionBarImage.setImageResource(R.drawable.quick_jump_mixbit_m);

                clearBackgrounds();
                currentFragment = new FragmentFeaturedProjects();
                setContentFragment(currentFragment);

                pullMenu();

            }

        });

        View browseBtn = findViewById(R.id.flyin_menu_browse_btn);

        browseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SearchView searchView = (SearchView) findViewById(R.id.search_view);
                // Browse always starts with an empty query. onNewIntent clicks this button first
                // and sets its query afterwards, so that order keeps the search text.
                searchView.setQuery("", false);
                searchView.clearFocus();
                
                actionBarImage.setImageResource(R.drawable.quick_jump_browse);

                clearBackgrounds();
                currentFragment = new FragmentRecentProjects();
                setContentFragment(currentFragment);

                pullMenu();

            }

        });

    }

    /**
     * Handles a validation deep link carried in the current intent. The intent needs both extras
     * and data, the host must be VALIDATE_KEY, and there must be exactly one path segment, which
     * is the token. The token and this device's UDID are sent to the server.
     */
    private void checkForEmailValidation() {

        Intent receivedIntent = getIntent();

        if (receivedIntent.getExtras() != null && receivedIntent.getData() != null) {

            Uri uri = receivedIntent.getData();
            String host = uri.getHost();

            if (uri != null && host != null && host.compareTo(VALIDATE_KEY) == 0) {

                List<String> pathSegments = uri.getPathSegments();

                if (pathSegments.size() == 1 && pathSegments.get(0) != null) {

                    String token = pathSegments.get(0);

                    Log.d(TAG, "Received the validation token.");

                    getMixbitApi().validateEmailTokenAsync(token, Utils.getAndroidUDID(this),
                            new AsyncApiResponseHandlerWithMessage<VideoUser>() {
                                public void onSuccess(VideoUser user, String successMessage) {

                                     // Starts true and turns false if any of the user's devices
                                     // with this deviceId still has status "U", which leads to the
                                     // error toast instead of storing the account.
                                     Boolean completedVerificationLoop = true;
                                      for (VideoDevice videoDevice : user.getVideoDevices()) {
                                      if (videoDevice.getDeviceIdRaw().compareTo(deviceId) == 0 &&
                                            videoDevice.getStatus().compareTo("U") == 0) {
                                        completedVerificationLoop = false;
                                      }
                                    }
                                    if (!completedVerificationLoop) {
                                        String errMessage = "Can not verify the device Id. Did you click the email link from the same mobile device?";
                                        Toast.makeText(MainActivity.this, errMessage, Toast.LENGTH_LONG).show();
                                        
                                    } else {

                                        // The first validation creates an account of this type
                                        // named after the user; later ones only replace the stored
                                        // password hash.
                                        if (account == null) {

                                            account = new Account(user.getUsername(), "com.avos.mixbit");

                                            accountManager.addAccountExplicitly(account, user.getPasswordHash(), null);

                                        } else {

                                            accountManager.setPassword(account, user.getPasswordHash());

                                        }
                                       
                                        Toast.makeText(MainActivity.this, successMessage, Toast.LENGTH_LONG).show();
                                        
                                    }

                                }

                                // A parsed response shows the server's own error text when there
                                // is one; a null response falls back to the fixed message.
                                public void onFail(ApiResponse response, String rawResponse) {

                                    String errMsg;

                                    if (response != null) {

                                        if (!Utils.isNullOrEmptyString(response.getError()))
                                            errMsg = response.getError();
                                        else
                                            errMsg = "We were unable to communicate with the server. Please click on the email verification link again.";
                                    } else {

                                        errMsg = "Failed to validate email address (2)";
                                    }

                                    Toast.makeText(MainActivity.this, errMsg, Toast.LENGTH_LONG).show();

                                }

                            });

                }

            }

        }

    }

    /**
     * Handles OAuth callbacks: a URI starting with "mixbit" whose host is twitter or tumblr. Its
     * single path segment is the TAG of the activity that began the login, and that activity is
     * reopened with the verifier (Twitter) or the exchanged access token and secret (Tumblr).
     */
    private void checkForTwitterOrTumblrOauthReply() {

        Intent receivedIntent = getIntent();

        Uri receivedUri = receivedIntent.getData();

        if (receivedUri != null && receivedUri instanceof Uri) {

            final Uri uri = receivedUri;

            if (uri != null && uri.toString().startsWith("mixbit")) {

                String host = uri.getHost();
                if (host.equals("twitter")) {

                    // A Twitter reply is ignored once Twitter is already logged in, so re-reading
                    // the same intent on a later onStart does nothing.
                    if (!isTwitterLoggedInAlready()) {
                        List<String> sgmts = uri.getPathSegments();

                        String verifier = uri.getQueryParameter("oauth_verifier");
                        // A missing verifier or any path other than a single segment leaves the
                        // user on this screen without error.
                        if (Utils.isNullOrEmptyList(sgmts) || sgmts.size() != 1 || Utils.isNullOrEmptyString(verifier)) {
                            // just go back

                        } else if (sgmts.get(0).equals(ActivityAccount.TAG)) {

                            Intent intent = new Intent(MainActivity.this, ActivityAccount.class);
                            intent.putExtra("oauth_verifier", verifier);
                            startActivity(intent);

                        } else if (sgmts.get(0).equals(ActivityPublish.TAG)) {
                            Intent intent = new Intent(MainActivity.this, ActivityPublish.class);
                            intent.putExtra("oauth_verifier", verifier);
                            startActivity(intent);

                        } else if (sgmts.get(0).equals(ActivityLogin.TAG)) {
                            Intent intent = new Intent(MainActivity.this, ActivityLogin.class);
                            intent.putExtra("oauth_verifier", verifier);
                            startActivity(intent);

                            pullMenu();

                        } else if (sgmts.get(0).equals(ActivityAccount.TAG)) {
                            Intent intent = new Intent(MainActivity.this, ActivityAccount.class);
                            intent.putExtra("oauth_verifier", verifier);
                            startActivity(intent);
                            pullMenu();

                        } else if (sgmts.get(0).equals(ActivityShareSocialNetwork.TAG)) {
                            Intent intent = new Intent(MainActivity.this, ActivityShareSocialNetwork.class);
                            intent.putExtra("oauth_verifier", verifier);
                            startActivity(intent);
                            pullMenu();
                            
                        } else {
                            Log.e(TAG, "Unknown twitter uri = " + uri.toString());
                        }

                    }

                } else if (host.equals("tumblr")) {

                    // Tumblr replies exchange the verifier for an access token here, over the
                    // network, so that work runs in an AsyncTask.
                    final List<String> sgmts = uri.getPathSegments();

                    final String verifier = uri.getQueryParameter("oauth_verifier");
                    if (Utils.isNullOrEmptyList(sgmts) || sgmts.size() != 1 || Utils.isNullOrEmptyString(verifier)) {
                        // just go back

                    } else if (Statics.LAST_TUMBLR_OAUTH_URL != null
                            && Statics.LAST_TUMBLR_OAUTH_URL.compareTo(uri.toString()) == 0) {
                        // just go back, because we've already processed this url

                	} else {

                        // remember this url so the same reply is not processed again
                        Statics.LAST_TUMBLR_OAUTH_URL = uri.toString();
                        
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... arg) {
                                try {
                                    String calleeTag = sgmts.get(0);

                                    // After the exchange, the shared consumer holds the access
                                    // token and secret that are read next and forwarded as extras.
                                    getTumblrOauthProvider().retrieveAccessToken(getTumblrOauthConsumer(), verifier);

                                    String accessKey = getTumblrOauthConsumer().getToken();
                                    String accessSecret = getTumblrOauthConsumer().getTokenSecret();

                                    Log.e(TAG, uri.toString());
                                    if (calleeTag.equals(ActivityPublish.TAG)) {
                                        Intent intent = new Intent(MainActivity.this, ActivityPublish.class);
                                        intent.putExtra("tumblr_oauth_access_key", accessKey);
                                        intent.putExtra("tumblr_oauth_access_secret", accessSecret);
                                        startActivity(intent);

                                    } else if (calleeTag.equals(ActivityLogin.TAG)) {
                                        Intent intent = new Intent(MainActivity.this, ActivityLogin.class);
                                        intent.putExtra("tumblr_oauth_access_key", accessKey);
                                        intent.putExtra("tumblr_oauth_access_secret", accessSecret);
                                        startActivity(intent);

                                        pullMenu();

                                    } else if (calleeTag.equals(ActivityAccount.TAG)) {
                                        Intent intent = new Intent(MainActivity.this, ActivityAccount.class);
                                        intent.putExtra("tumblr_oauth_access_key", accessKey);
                                        intent.putExtra("tumblr_oauth_access_secret", accessSecret);
                                        startActivity(intent);
                                        pullMenu();
                                        
                                    } else if (calleeTag.equals(ActivityShareSocialNetwork.TAG)) {
                                        Intent intent = new Intent(MainActivity.this, ActivityShareSocialNetwork.class);
                                        intent.putExtra("tumblr_oauth_access_key", accessKey);
                                        intent.putExtra("tumblr_oauth_access_secret", accessSecret);
                                        startActivity(intent);
                                    } else {
                                        Log.e(TAG, "Unknown tumblr uri = " + uri.toString());
                                    }
                                } catch (Exception e) {
                                    // Any failure in the exchange or in routing is logged together
                                    // with the URI, and an alert asks the user to retry.
                                    Log.e(TAG, uri.toString());
                                    Log.e(TAG, LogUtils.getStackTrace(e));

                                    showAlert("Mixbit Error", "A problem occurred when connecting to Tumblr.  Please try again");
                                }

                                return null;
                            }

                        }.execute();

                    }

                }

            }

        }

    }

    /**
     * Reads the push payload from whatever intent the activity currently holds.
     */
    private void checkForNotification() {

        Intent receivedIntent = getIntent();

        checkForNotification(receivedIntent);

    }

    /**
     * The push arrives as a JSON string extra that Gson parses into a Notification. With no
     * project id the dialog only has Ok; with one, Show loads that project and plays its video,
     * and Ignore closes the dialog.
     */
    private void checkForNotification(Intent intent) {

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            final String notificationData = bundle.getString(Constants.GCM_NOTIFICATION_DATA);
            // Removed straight after reading, so onStart, the registration callback and
            // onNewIntent, which can all run this on the same intent, show the dialog only once.
            intent.removeExtra(Constants.GCM_NOTIFICATION_DATA); // shown once

            if (!Utils.isNullOrEmptyString(notificationData)) {

                final Notification notification = GlobalGson.getGson().fromJson(notificationData, Notification.class);

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this).setTitle(
                        notification.getAlertAction()).setMessage(notification.getAlertBody());

                if (Utils.isNullOrEmptyString(notification.getProjectId())) {
                    builder.setPositiveButton("Ok", null);
                } else {
                    builder.setPositiveButton("Show", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            final String projectId = notification.getProjectId();
                            
                            getMixbitApi().getVideoProjectAsync(projectId, new AsyncApiResponseHandler<VideoProject>() {
                                @Override
                                public void onSuccess(VideoProject project) {

                                    Intent videoPlayerIntent = new Intent(MainActivity.this,
                                            ActivityPlayPublishedVideo.class);
                                    videoPlayerIntent.putExtra("project", project);
                                    videoPlayerIntent.putExtra("video_url", project.getVideoUrl());

                                    startActivity(videoPlayerIntent);
                                    
                                }

                                @Override
                                public void onFail(ApiResponse response, String rawResponse) {
                                    
                                    String message;
                                    
                                    // A not_found status gets its own message; a null response or
                                    // any other failure gets the generic retry message.
                                    if (response != null && response.getStatus() == ApiResponse.ResultCode.not_found) {                                        message = "The video could not be found";
                                        
                                        showAlert("Error", message);
                                    } else {
                                        message = "There was a problem trying to view the video.  Please try again later.";
                                        
                                        showAlert("Error", message);
                                    }
                                }

                            });
                        }
                    }).setNegativeButton("Ignore", null);
                    

                }

                builder.show();
            }
        }

    }

    @Override
    public void onDestroy() {
        
        Log.d(TAG, "here");

        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

        // The timestamp is updated before the task starts, so quick repeated resumes do not start
        // parallel checks. For example, with the last check at time t, a resume at t + 23 h does
        // nothing and one at t + 25 h runs the check.
        if (System.currentTimeMillis() - mLastTimeToCheckUpgrade > CHECK_UPGRADE_INTERVAL) {
            mLastTimeToCheckUpgrade = System.currentTimeMillis();
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return checkForNewVersion();
                }
            }.execute();
        }
    }

    /**
     * Opens ActivityUpgrade; the positive button of the upgrade dialog in checkForNewVersion calls
     * this.
     */
    private void updateAppInBackground() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {                
                Intent intent = new Intent(MainActivity.this, ActivityUpgrade.class);
                MainActivity.this.startActivity(intent);
                return null;
            }

        };

        task.execute();

    }

    /**
     * Results go to the published or local projects list when one is shown, and every result is
     * then passed to the active Facebook session.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // currently handling this for published videos and local projects
        if (currentFragment instanceof FragmentPublishedProjects) {
            FragmentPublishedProjects fragment = (FragmentPublishedProjects) currentFragment;
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        else if (currentFragment instanceof FragmentLocalProjects) {
            FragmentLocalProjects fragment = (FragmentLocalProjects) currentFragment;
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        Session session = Session.getActiveSession();
        session.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Reachability is set again on every call from the user's connection preferences. The service
     * is started only when no upload is already running; both registration callbacks call this.
     */
    public void startUploadService() {

        boolean enableTrueOrDisableFalseUpload = Utils.isConnectedBasedOnPreferences(this);

        UploadService.setReachability(enableTrueOrDisableFalseUpload);

        if (!UploadService.isUploading()) {
            Intent uploadDataServiceIntent = new Intent(this, UploadService.class);
            startService(uploadDataServiceIntent);
        }

    }

    /**
     * Returns the raw stored id, or null if none was ever saved, without the version and expiry
     * checks of getGcmRegistrationId. registerDeviceImpl sends this value to the server.
     */
    public String getGoogleCloudMessagingRegistrationId() {

        final SharedPreferences prefs = getSharedPreferences(MainActivity.class.getName(),
                Context.MODE_PRIVATE);
        return prefs.getString("gcm_registration_id", null);

    }

    /**
     * pull from sharedPreferences reference.
     */
    private String getGcmRegistrationId(Context context) {
        // An empty result means a new registration is needed. That happens when nothing is stored,
        // when the stored app version differs (for example stored 65, current 66), or when the
        // stored expiry has passed.
        final SharedPreferences prefs = getSharedPreferences(MainActivity.class.getName(),
                Context.MODE_PRIVATE);
        String registrationId = prefs.getString("gcm_registration_id", "");
        if (registrationId.length() == 0) {
            Log.v(TAG, "Registration not found.");
            return "";
        }

        // the stored id is not used after an app update or once it has expired
        int registeredVersion = prefs.getInt("gcm_appVersion", Integer.MIN_VALUE);
        int currentVersion = Utils.getAppVersion(context);
        if (registeredVersion != currentVersion || isGcmRegistrationExpired()) {
            Log.v(TAG, "App version changed or registration expired.");
            return "";
        }

        return registrationId;

    }

    /**
     * Checks whether the stored GCM registration has expired.
     *
     * @return true if the registration has expired.
     */
    private boolean isGcmRegistrationExpired() {

        final SharedPreferences prefs = getSharedPreferences(MainActivity.class.getName(),
                Context.MODE_PRIVATE);

        long expirationTime = prefs.getLong("gcm_onServerExpirationTimeMs", -1);
        return System.currentTimeMillis() > expirationTime;

    }

    // Registers with the GCM service, stores the id and then registers the device with the MixBit app server.
    private void registerWithGcmInBackground() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (gcm == null)
                        gcm = GoogleCloudMessaging.getInstance(MainActivity.this);

                    gcmRegId = gcm.register(ApiConfig.GOOGLE_APPS_SENDER_ID);
                    setGcmRegistrationId(MainActivity.this, gcmRegId);
                    registerDeviceImpl();
                } catch (IOException ex) {
                    Log.e(TAG, LogUtils.getStackTrace(ex));
                }
                return null;
            }
        }.execute();
    }

    /**
     * Saves the id together with the current app version and an expiry time; getGcmRegistrationId
     * checks all three.
     */
    private void setGcmRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getSharedPreferences(MainActivity.class.getName(),
                Context.MODE_PRIVATE);
        int appVersion = Utils.getAppVersion(context);
        Log.v(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gcm_registration_id", regId);
        editor.putInt("gcm_appVersion", appVersion);

        // the registration is treated as valid for one week
        long expirationTime = System.currentTimeMillis() + 604800000L;

        Log.v(TAG, "Setting registration expiry time to " + new Timestamp(expirationTime));
        editor.putLong("gcm_onServerExpirationTimeMs", expirationTime);
        // commit writes synchronously, which is fine here because the caller runs on the AsyncTask
        // thread.
        editor.commit();
    }

    /**
     * Registers the device with the app server at most once per process. Statics.DEVICE_STATUS is
     * static and is set only on success, so a failure leaves it null and the next onCreate tries
     * again.
     */
    private void registerDeviceImpl() {

        // only call this method if we haven't registered with MixBit app server yet.
        // unregistered devices have null status.
        if (Statics.DEVICE_STATUS == null) {
        	
            getMixbitApi().registerAndroidDeviceAsync(getGoogleCloudMessagingRegistrationId(), deviceId, MainActivity.this, 
            		new AsyncApiResponseHandler<DeviceRegistrationInfo>()
            {
            	@Override
            	public void onSuccess(DeviceRegistrationInfo info)
            	{
            		// Setting the status blocks further registration, and setting the completion
            		// flag lets later onStart calls run the deep-link and push checks themselves.
            		Statics.DEVICE_STATUS = info.getStatus();
            		Statics.INITIALIZATION_COMPLETE = true;

                    Statics.IMAGE_CACHE_SERVER_URL_OVERRIDE = info.getImageCacheServerOverrideUrl();
                    // A null proxy flag from the server counts as false.
                    Statics.PROXY_UPLOADS = info.getProxyUploads() != null ? info.getProxyUploads() : false;

                    // Server Tumblr keys replace the resource values only when both the id and the
                    // secret are present, so a half-filled pair is never used.
                    if (!Utils.isNullOrEmptyString(info.getTumblrClientId()) &&
                        !Utils.isNullOrEmptyString(info.getTumblrClientSecret())) {
                        ApiConfig.TUMBLR_CONSUMER_KEY = info.getTumblrClientId();
                        ApiConfig.TUMBLR_CONSUMER_SECRET = info.getTumblrClientSecret();
                    }
                    
                    // when initialization completes, check for any announcements, etc
                    checkForEmailValidation();
                    checkForTwitterOrTumblrOauthReply();
                    checkForNotification();
                    // Uploads start only after registration has answered, whether it succeeded or
                    // not.
                    startUploadService();
                    
                    // The Boolean is null-checked before unboxing. When the server asks for it,
                    // the logcat text is uploaded under the Android id.
                    if (info.getDownloadLog() != null && info.getDownloadLog()) {
                    	String logcatData = getLogcat();
                        getMixbitApi().uploadLogAsync(logcatData, getAndroidId(), null);
                    }
                    
                    setSocialIdentities(info.getSocialIdentities());
            	}

            	@Override
            	public void onFail(ApiResponse response, String rawResponse) {
                    // Marking initialization complete even on failure means onStart still runs the
                    // checks and uploads still start, though the deep-link checks are not run from
                    // this path.
                    Statics.INITIALIZATION_COMPLETE = true;
                   
                    startUploadService();
            	}
            });
		}
    }
    
    
    /**
     * Reads the published build manifest and offers an upgrade if a newer version is available.
     *
     * @return true if a newer version is available
     */
    private boolean checkForNewVersion() {

        final String currentVersion = Utils.getMixBitVersion(this);

        String remoteVersion = null;

        StringBuilder sb = new StringBuilder();

        try {

            URL versionPageUrl;

            versionPageUrl = new URL("http://downloads.example/builds/AndroidManifestVersion.xml");

            BufferedReader reader;

            reader = new BufferedReader(new InputStreamReader(versionPageUrl.openStream()));

            String line;

            try {
                // Lines are joined without separators before matching.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                reader.close();
            }

            Log.d(TAG, sb.toString());

            Matcher m = VERSION_PATTERN.matcher(sb.toString());

            // Without a match remoteVersion stays null, and the method returns false without a
            // dialog.
            if (m.find()) {

                String majorVersion = m.group(2);

                String minorVersion = m.group(1);

                remoteVersion = String.format(Locale.US, "%s.%s", majorVersion, minorVersion);

            }

        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }

        boolean newVersionAvailable;

        // URL or network errors are swallowed above and leave remoteVersion null, so a failed
        // fetch reads as no new version.
        if (!Utils.isNullOrEmptyString(remoteVersion) && Utils.compareVersion(remoteVersion, currentVersion) > 0) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.upgrade_mixbit)
                    .setMessage(R.string.upgrade_mixbit_message);

            builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {

                    MainActivity.this.updateAppInBackground();

                }
            }).setNegativeButton(R.string.cancel, null);
            
            // The dialog is built on the background thread but shown through runOnUiThread,
            // because a dialog must be shown on the UI thread.
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    builder.create().show();                    
                }
            });

            newVersionAvailable = true;

        } else
           {

            newVersionAvailable = false;

        }

        return newVersionAvailable;

    }

    
}
