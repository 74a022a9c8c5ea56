/*
 * Lets a subclass activity either sign a user in or link an extra account through Facebook,
 * Twitter, Google+ or Tumblr. Each provider starts from an initiate…Connect method and first gets
 * the provider's own credentials. Facebook uses a session callback, Twitter and Tumblr use a
 * browser OAuth redirect that relaunches the activity with extras read in onCreate, and Google+
 * uses a PlusClient connection plus a token fetch. The credentials then go to getMixbitApi():
 * loginServiceAsync in LOGIN mode, registerSocialNetworkAsync in CONNECT mode, picked by
 * getLoginOrConnect(). Results reach overridable hook methods. The flows share the progress
 * dialog, a static Twitter client and request token, and OAuth tokens kept in the
 * "com.avos.mixbit.MainActivity" shared preferences.
 */
package com.avos.mixbit;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.ApiResponse.ResultCode;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandlerWithMessage;
import com.avos.mixbit.api.domain.SocialIdentity;
import com.avos.mixbit.api.domain.SocialType;
import com.avos.mixbit.api.domain.VideoUser;
import com.avos.mixbit.serverconnection.ApiConfig;
import com.avos.mixbit.utils.LogUtils;
import com.avos.mixbit.utils.Utils;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.types.Blog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Most provider work runs on AsyncTask background threads, so UI updates here go through
 * runOnUiThread or the progress dialog helpers.
 */
public abstract class ActivitySocialNetworkBase extends AvosBaseActivity {
	
	/**
	 * LOGIN makes the server log the user in and return a VideoUser. CONNECT attaches the provider
	 * to the current account and returns the updated SocialIdentity array.
	 */
	public enum LoginConnectType {LOGIN, CONNECT}
	
	private static final String TAG = ActivitySocialNetworkBase.class.getSimpleName();
	
	/**********************************************************************************************
	* abstract properties
	**********************************************************************************************/
	protected LoginConnectType getLoginOrConnect() {
		// These hooks throw IllegalAccessError instead of being abstract, so a subclass only
		// overrides the ones its flows reach. Every flow calls this one to choose login or
		// connect, so each subclass must override it.
		throw new IllegalAccessError();
	}
	
	/**
	 * Inserted into the custom-scheme callback URIs for Twitter and Tumblr OAuth, so the browser
	 * redirect relaunches this same activity with the verifier or token extras.
	 */
	protected String getActivityNameForOauth() {
		throw new IllegalAccessError();
	}
	
	/**
	 * Runs on the UI thread after a Facebook account was linked in CONNECT mode and the new
	 * identities were stored.
	 */
	protected void onFacebookMeRequestSuccess() {
		throw new IllegalAccessError();
	}
	
	/**
	 * Runs in CONNECT mode when the server rejects the Facebook link, just before onFacebookError
	 * shows the alert.
	 */
	protected void onFacebookMeRequestFailure() {
		throw new IllegalAccessError();
	}
	
	protected void onFacebookOAuthSessionStateChangeException() {
		throw new IllegalAccessError();
	}
	
	/**
	 * Called from the register handler once identities are stored; unlike the Facebook and Tumblr
	 * success hooks, this call is not wrapped in runOnUiThread here.
	 */
	protected void onTwitterRegisterSuccess() {
		throw new IllegalAccessError();
	}
	
	/**
	 * Called before onTwitterError shows its alert, so the subclass can reset its UI first.
	 */
	protected void onTwitterRegisterFailure() {
		throw new IllegalAccessError();
	}

	/**
	 * OAuth scope string handed to GoogleAuthUtil.getToken when fetching the Google+ access token.
	 */
	protected String getGooglePlusScope() {
		throw new IllegalAccessError();
	}
	
	/**
	 * Called after the Google+ link succeeded and identities were stored.
	 */
	protected void onGooglePlusRegisterSuccess() {
		throw new IllegalAccessError();
	}
	
	/**
	 * Called before onGooglePlusError alerts the user about the failed link.
	 */
	protected void onGooglePlusRegisterFailure() {
		throw new IllegalAccessError();
	}

	/**
	 * Posted to the UI thread after a Tumblr link succeeded.
	 */
	protected void onTumblrRegisterSuccess() {
		throw new IllegalAccessError();
	}
	
	/**
	 * Called before onTumblrError, which may show nothing if the API response is null.
	 */
	protected void onTumblrRegisterFailure() {
		throw new IllegalAccessError();
	}
	
	/**********************************************************************************************
	* abstract functions
	**********************************************************************************************/
	protected void onLoginOrConnectSuccess(VideoUser user, String message) {
		// Shared LOGIN-mode success hook for all four providers. It is called after
		// setSocialIdentities, so the identities are already stored when it runs.
		throw new IllegalAccessError();
	}
	
	/**********************************************************************************************
	* Generic members
	**********************************************************************************************/
	protected ProgressDialog connectionProgressDialog;
	/**
	 * Built in onCreate but not connected there. It connects in initiateGooglePlusConnect, or in
	 * onActivityResult after a resolution returns.
	 */
	protected PlusClient googlePlusClient;
	/**
	 * Holds the last failed connection that had a resolution, so a later initiateGooglePlusConnect
	 * can launch that resolution at once instead of connecting again.
	 */
	private ConnectionResult googlePlusConnectionResult;
	/**
	 * True only while a connection failure should launch a resolution screen. It is set when the
	 * user starts sign-in or a resolution returns OK, and cleared on connect or when a resolution
	 * starts, so one failure opens at most one screen.
	 */
	private boolean googlePlusResolveOnFail;
	/**
	 * When true, an opened Facebook session must also hold publish_stream before the me request
	 * runs; see onFacebookOAuthSessionStateChange.
	 */
	protected boolean usesFacebookPublish;
	private UiLifecycleHelper facebookUiHelper;
	/**
	 * One-shot request for publish permissions, cleared before the request goes out, so the state
	 * callback that follows the grant does not ask again.
	 */
	protected boolean needsAdditionalFacebookPublishPermissions;
	/**
	 * Guard that keeps a second me request from starting while one is in flight, since the session
	 * callback can fire several times for one login.
	 */
	private boolean facebookExecutingMeRequest;
	/**
	 * Forces the me request even when the publish-permission checks would skip it.
	 */
	protected boolean alwaysExecuteFacebookMeRequest;
	/**
	 * Posted to the UI thread because most callers run in AsyncTask.doInBackground. The null check
	 * covers calls that arrive after onDestroy cleared the dialog.
	 */
	protected void showProgressDialog(final String text) {
		runOnUiThread(new Runnable() {
		    public void run() {
		    	if (connectionProgressDialog != null) {
		    		connectionProgressDialog.setMessage(text);
		    		connectionProgressDialog.show();
		    	}
		    }
		});
	}
	
	/**
	 * Same threading and null rule as showProgressDialog, so it can be called from background
	 * threads or late callbacks.
	 */
	protected void dismissProgressDialog() {
		runOnUiThread(new Runnable() {
		    public void run() {
		    	if (connectionProgressDialog != null) {
		    		connectionProgressDialog.dismiss();
		    	}
		    }
		});
	}
	
	/**************************************************************************************
	* (1) INITIALIZATION
	*
	**************************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// All three provider clients must be set up before the intent extras are handled below,
		// because the OAuth callbacks start network flows right away.
		super.onCreate(savedInstanceState);

		//************************************************************************************
		//(1.1) initialize facebook
		//************************************************************************************
		facebookUiHelper = new UiLifecycleHelper(this, facebookCallbackDelegate);
		// facebookCallbackDelegate is a field initializer, so it is already set when the helper is
		// created here. The helper must then get every lifecycle call forwarded below.
		facebookUiHelper.onCreate(savedInstanceState);
		// Cleared on each creation so a recreated activity can start a new me request.
		this.facebookExecutingMeRequest = false;
		
		//************************************************************************************
		//(1.1) initialize google plus
		//************************************************************************************
        connectionProgressDialog = new ProgressDialog(this);

		// Starts false so a failure during a connect the user did not ask for does not pop up a
		// resolution screen.
		this.googlePlusResolveOnFail = false;
        // Only builds the client; nothing connects until initiateGooglePlusConnect or
        // onActivityResult calls connect().
        googlePlusClient = new PlusClient.Builder(this, 
            // ConnectionCallbacks
            new GooglePlayServicesClient.ConnectionCallbacks() {
          	  @Override
          	  public void onConnected(Bundle connectionHint) {
          		  Log.v(TAG, "Connected. Yay!");
          		  // Cleared on success so a later unrelated failure does not launch a resolution.
          		  googlePlusResolveOnFail = false;
          		  // Fetches credentials only while the dialog still exists, so a connection
          		  // finishing after onDestroy does nothing.
          		  if (connectionProgressDialog != null) {
          			  dismissProgressDialog();
              		  acquireGooglePlusCredentialsAndLoginOrConnect();	  
          		  }
          	  }
          	  
          	  @Override
          	  public void onDisconnected() {
          		  Log.v(TAG, "Disconnected. Bye!");
          	  }
            }, 
            // OnConnectionFailedListener
            new GooglePlayServicesClient.OnConnectionFailedListener() {
          	  @Override
          	  public void onConnectionFailed(ConnectionResult result) {
          		  Log.v(TAG, String.format("ConnectionFailed; result code = %d, result = %s", result.getErrorCode(), result.toString()));
          		  // Only failures that can be resolved are kept; other failures are logged here
          		  // and nothing else happens.
          		  if (result.hasResolution()) {
                        googlePlusConnectionResult = result;
                        // Launches the resolution only if the user is in the middle of signing in;
                        // otherwise the result waits for the next initiateGooglePlusConnect.
                        if (googlePlusResolveOnFail) {
                        	startGooglePlusResolution();
                        }
          		  }
          	  }
            }
        ).setVisibleActivities("http://schemas.google.com/AddActivity").build();

		//************************************************************************************
        //(1.2) initialize twitter
		//************************************************************************************
		//check for oauth calls
		Bundle bundle = getIntent().getExtras();
		// Handles the browser redirect back from OAuth. A Twitter verifier takes priority, and
		// Tumblr needs both key and secret non-empty.
		if (bundle != null) {
			String twitterVerifierCode 	= (String) bundle.get("oauth_verifier");
			String tumblrAccessKey = (String)bundle.get("tumblr_oauth_access_key");
			String tumblrAccessSecret = (String)bundle.get("tumblr_oauth_access_secret");
			if (!Utils.isNullOrEmptyString(twitterVerifierCode)) {
				// Removed from both the bundle copy and the activity's intent so later reads of
				// getIntent() do not run the same callback again.
				bundle.remove("oauth_verifier");
				getIntent().removeExtra("oauth_verifier");
				performTwitterOauthCallback(twitterVerifierCode);
			}
			else if (!Utils.isNullOrEmptyString(tumblrAccessKey)
					&& !Utils.isNullOrEmptyString(tumblrAccessSecret)) {
				// Same clean-up as for Twitter, so each Tumblr token pair is used only once.
				bundle.remove("tumblr_oauth_access_key");
				bundle.remove("tumblr_oauth_access_secret");
				getIntent().removeExtra("tumblr_oauth_access_key");
				getIntent().removeExtra("tumblr_oauth_access_secret");
				// false means a failure shows an alert instead of restarting the Tumblr login,
				// since these are fresh tokens from the browser.
				performTumblrOauthCallback(tumblrAccessKey, tumblrAccessSecret, false);			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// The Google+ request code expected here depends on the current mode and must match the
		// one used in startGooglePlusResolution and the error dialogs.
		super.onActivityResult(requestCode, responseCode, intent);
		int callbackType;
		if (this.getLoginOrConnect() == LoginConnectType.LOGIN) {
			callbackType = ActivityResultCallback.MIXBIT_GOOGLEPLUS_LOGIN_REQUEST_CODE;
		}
		else {
			callbackType = ActivityResultCallback.MIXBIT_GOOGLEPLUS_REGISTERSN_REQUEST_CODE;
		}
		Log.v(TAG, "ActivityResult: " +requestCode);
        // After a resolution succeeds, the client reconnects with resolveOnFail set, so another
        // resolvable failure opens the next screen. A success ends in onConnected, which fetches
        // the credentials.
        if (requestCode == callbackType && responseCode == RESULT_OK) {
      		googlePlusResolveOnFail = true;
      		googlePlusClient.connect();
        }
        else if (requestCode == callbackType && responseCode != RESULT_OK) {
        	dismissProgressDialog();
        }
        else {
    		// Every other request code goes to Facebook. In LOGIN mode that includes the
    		// CONNECT-mode Google+ code, and the other way round.
    		facebookUiHelper.onActivityResult(requestCode, responseCode, intent);
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The Facebook helper must see resume and pause to track the session.
		facebookUiHelper.onResume();		
	}

	@Override
	protected void onPause() {
		super.onPause();
		facebookUiHelper.onPause();
	}
	
    @Override 
    public void onDestroy(){
    	super.onDestroy();
    	// Dismissed and then nulled, so runnables that showProgressDialog or dismissProgressDialog
    	// posted earlier find null and do nothing.
    	connectionProgressDialog.dismiss();
    	connectionProgressDialog = null;
		facebookUiHelper.onDestroy();
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		facebookUiHelper.onSaveInstanceState(outState);
	}
    
    
	/**************************************************************************************
	* (2) FACEBOOK
	*
	**************************************************************************************/	
	protected Session.StatusCallback facebookCallbackDelegate = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Every Facebook session change, including opens, permission grants and errors, comes
			// through this one handler.
			onFacebookOAuthSessionStateChange(session, state, exception);
		}
	};
    
    protected void initiateFacebookConnect() {
        // A closed or failed active session has already been replaced with a fresh one here.
        Session fbSession = getActiveOrNewFacebookSession();
        // An already-open session is reopened through openActiveSession with the login UI allowed,
        // which fires the callback and so the me request. A session not yet open is opened for
        // read with basic_info and email.
        if (fbSession == null || fbSession.isOpened()) {
        	Session.openActiveSession(this, true, facebookCallbackDelegate);
        }
        else {
        	Session.getActiveSession().openForRead(new Session.OpenRequest(this)
                .setPermissions(Utils.asList(new String[]{"basic_info", "email"}))
                .setCallback(facebookCallbackDelegate));
        }
    }
	
	private void onFacebookOAuthSessionStateChange(Session session, SessionState state, Exception exception) {
		Log.d(TAG, session.toString());
		if (exception != null) {
			Log.e(TAG, LogUtils.getStackTrace(exception)); 
			// Opening while a request is pending throws this message; the code retries through
			// openActiveSession and returns, skipping the state handling below.
			if (exception instanceof UnsupportedOperationException) {
				if (exception.getMessage().equals("Session: an attempt was made to open a session that has a pending request.")) {
					Session.openActiveSession(this, true, facebookCallbackDelegate);
					return;
				}
			}
			// For this error the user is alerted and the tokens are cleared, then handling carries
			// on with the state checks.
			if (exception.getMessage().contains("The proxied app cannot request publish permissions without having being installed previously")) {
				this.showAlert("Facebook Error", String.format("We've encountered an error with Facebook sign-in (\"%s\").", exception.getMessage()));
				logoutFromFacebook();
			}
		}
	
		if (state.isOpened()) {
			// Without publish use, an opened session goes straight to the me request.
			if (!usesFacebookPublish) {
				executeMeRequest(session);
			}
		    else {
		    	// The permissions are copied so the publish_stream check runs on a plain list.
		    	List<String> perms = null;
		    	if (session != null) {
		    		perms = new ArrayList<String>(session.getPermissions());
		    	}
		    	boolean hasAccessTokenAndUser = session != null && session.isOpened() && perms.contains("publish_stream");
			    // The me request runs only if alwaysExecuteFacebookMeRequest is set, or if
			    // publish_stream is granted, POST_PUBLISH_POST_TO_WALL is non-null and false, and
			    // an account exists. For example, granted plus false plus an account leads to
			    // executeMeRequest. If the flag is null or true, the code can only request more
			    // permissions, and only when needsAdditionalFacebookPublishPermissions is set.
			    if (!alwaysExecuteFacebookMeRequest && (!hasAccessTokenAndUser || Statics.POST_PUBLISH_POST_TO_WALL == null || Statics.POST_PUBLISH_POST_TO_WALL || getAccount() == null)) {
			    	if (needsAdditionalFacebookPublishPermissions) {
					    // Cleared before the request because the grant re-enters this handler
					    // through the same callback.
					    needsAdditionalFacebookPublishPermissions = false;
					    requestFacebookPublishPermissions(session);
			    	}
			    }
			    else {
				    executeMeRequest(session);
			    }
		    }	
		} 
		else if (state.isClosed()) {
			Log.i(TAG, "Logged out...");
		}
	}
	
	protected void executeMeRequest(final Session session) {
	  	// Skips the call if a me request is already in flight; the flag is cleared in onCompleted.
	  	if (!this.facebookExecutingMeRequest) {
	  		this.facebookExecutingMeRequest = true;
      	  	showProgressDialog("Querying Facebook for credentials...");
      	  	final Long meStart = System.currentTimeMillis();
      	  	Log.d(TAG, "executeMeRequestAsync start...");

  			Request.newMeRequest(session, new Request.GraphUserCallback() {
  				@Override
  				public void onCompleted(GraphUser user, Response response) {
  					// Cleared first on every completion, whatever the outcome, so the next state
  					// change can query again.
  					facebookExecutingMeRequest = false;
            		// Results for a session that has since been replaced are ignored.
            		if (session == Session.getActiveSession()) {
  						if (user != null) {
  							Long deltaTs = System.currentTimeMillis() - meStart;
  							Log.d(TAG, String.format("executeMeRequestAsync took %dms", deltaTs));
  							String userId = user.getId(); 
  							String username = user.getUsername();
  							String fullName = user.getName();
  							// Email has no typed getter and is read from the raw map. It may be
  							// null if the user did not grant that permission.
  							String email = (String) user.asMap().get("email");
  							String profileUrl = user.getLink();

  							// Falls back to the numeric id. For example, an empty username with id
  							// "123" gives the picture URL for 123.
  							String usernameOrUserId = !Utils.isNullOrEmptyString(username) ? username : userId;
  							String profileImageUrl = String.format("https://graph.facebook.com/%s/picture", usernameOrUserId);

  							String token = session.getAccessToken();
  							// Facebook sends zero social connections, unlike the follower counts
  							// sent for Twitter and Tumblr.
  							Long socialConnections = (long) 0;

  	            			if (getLoginOrConnect() == LoginConnectType.LOGIN) {
  								showProgressDialog("Logging into Mixbit using Facebook credentials...");
  	      						// LOGIN sends the device id from Utils.getAndroidUDID, while
  	      						// CONNECT below sends getAndroidId().
  	      						getMixbitApi().loginServiceAsync(SocialType.Facebook, userId, username, fullName, email, profileUrl, profileImageUrl, socialConnections, token, null, Utils.getAndroidUDID(ActivitySocialNetworkBase.this), new AsyncApiResponseHandlerWithMessage<VideoUser>() {
  									@Override
  									public void onSuccess(VideoUser t, String message) {
  										dismissProgressDialog();
  										// Identities are stored before the hook so the subclass
  										// already sees the updated accounts.
  										setSocialIdentities(t.getSocialIdentities());
  										onLoginOrConnectSuccess(t, message);
  									}
  									
  	              	  				@Override
  	              	  				public void onFail(ApiResponse api, String rawResponse) {
  	              	  					dismissProgressDialog();
  	              	  					onFacebookError(api, rawResponse);
  	              	  				}
  	      						});
  	            			}
  	            			else {
  								showProgressDialog(String.format("Connecting %s to Mixbit", SocialType.Facebook.name()));
  	      						getMixbitApi().registerSocialNetworkAsync(SocialType.Facebook, userId, username, fullName, email, profileUrl, profileImageUrl, socialConnections, token, null, getAndroidId(), new AsyncApiResponseHandlerWithMessage<SocialIdentity[]>() {
  	              	  				public void onSuccess(SocialIdentity[] t, String message) {
  	              	  					setSocialIdentities(t);
  	              	  					// The success hook is posted to the UI thread because the
  	              	  					// API callback thread is not assumed here.
  	              	  					runOnUiThread(new Runnable() {
  										    @Override
  										    public void run() {
  											    dismissProgressDialog();
  		              	  					onFacebookMeRequestSuccess();
  										    }
  	              	  					});
  									}
  								
  	              	  				@Override
  	              	  				public void onFail(ApiResponse api, String rawResponse) {
  	              	  					dismissProgressDialog();
            	  						// Tells the subclass first, then shows the mapped error
            	  						// alert.
            	  						onFacebookMeRequestFailure();
  	              	  					onFacebookError(api, rawResponse);
  	              	  				}
  	      						});
  	            			}
  						} 
  						else {
  					    	// A null user means the query failed, so the session is reopened
  					    	// instead. A session that is neither opened nor closed is opened for
  					    	// read, and any other state goes through openActiveSession.
  					    	try {
  						        Session session = Session.getActiveSession();
  					          	if (!session.isOpened() && !session.isClosed()){
  					          		session.openForRead(new Session.OpenRequest(ActivitySocialNetworkBase.this)
  					                    .setPermissions(Utils.asList(new String[]{"basic_info", "email"}))
  					                    .setCallback(facebookCallbackDelegate));
  					          	} else {
  					          		Session.openActiveSession(ActivitySocialNetworkBase.this, true, facebookCallbackDelegate);
  					          	}
  					    	}
  					    	catch (UnsupportedOperationException e) {
  					    		Log.e(TAG, e.getMessage());
  					    		logoutFromFacebook();
  					    		dismissProgressDialog();
  					    		showAlert("Facebook Error", "There was a problem connecting to facebook, Please try again.");  					    		
  					    	}
  						} 
            		}
  				}
  			}).executeAsync();
        }
	}
	
	private void onFacebookError(ApiResponse api, String rawResponse) {
		// If either value is null, nothing is shown. Otherwise invalid_credentials or not_found
		// means the account is not linked, duplicate_entry shows the server's own text, and
		// anything else gets a generic message.
		if (api != null && rawResponse != null) {
			Log.e(TAG, rawResponse);
			if (api != null && (api.getStatus() == ResultCode.invalid_credentials|| api.getStatus() == ResultCode.not_found)) {
				showAlert("Mixbit Error", "Your Facebook account is not associated with Mixbit.  Please register a MixBit account or log in using Twitter or Google+");
			}
			else if (api != null && (   api.getStatus() == ResultCode.duplicate_entry)) {
				showAlert("MixBit Error", api.getError());
			} 
			else {
				showAlert("Mixbit Error", "Unable to add Facebook to your Mixbit account.  Please try again later");
			}
		}
	}
	
	protected void requestFacebookPublishPermissions(Session session) {
		// An open session asks for more permissions; an unopened one is opened for publish. The
		// result of both returns to facebookCallbackDelegate.
		if (session.isOpened()) {
			session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, Arrays.asList("basic_info", "email", "publish_stream")).setCallback(facebookCallbackDelegate));
		}
		else {
			session.openForPublish(new Session.OpenRequest(this).setPermissions(Arrays.asList("basic_info", "email", "publish_stream")).setCallback(facebookCallbackDelegate));
		}
	}
	
	
	/**
	 * Builds but does not run a DELETE on me/permissions; the caller must execute the returned
	 * Request. The wrapper turns the response into a GraphUser and skips the call when the
	 * callback is null.
	 */
	protected Request deauthorizeMeRequest(Session session, final Request.GraphUserCallback callback) {
		Request.Callback wrapper = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
				}
			}
		};
		return new Request(session, "me/permissions", null, HttpMethod.DELETE,  wrapper);
	}

    public Session getActiveOrNewFacebookSession() {
        Session session = Session.getActiveSession();
        // Only CLOSED and CLOSED_LOGIN_FAILED sessions are replaced. Their tokens are cleared
        // first, then a new session is made active; other states are returned as they are.
        if (session.getState() ==  SessionState.CLOSED || session.getState() ==  SessionState.CLOSED_LOGIN_FAILED){
        	logoutFromFacebook();
       	 	session = new Session(this);
       	 	Session.setActiveSession(session);
     	}
 	 	return session;   	
    }
    
    public void logoutFromFacebook() {
    	// Best-effort: any exception is swallowed so logout never breaks the calling flow.
    	try {
    		Session session = Session.getActiveSession();
    		session.closeAndClearTokenInformation();
    	}
    	catch (Exception e) {}
    }
    
    public void logoutFromGooglePlus() {
    	// Also best-effort; a failed disconnect is ignored.
    	try {
    		googlePlusClient.disconnect();
    	}
    	catch (Exception e) {}
    }
	
	/**************************************************************************************
	* (3) TWITTER
	*
	**************************************************************************************/	
	private static Twitter TWITTER;
	/**
	 * Static, so it outlives the browser round trip that relaunches the activity. The verifier is
	 * then exchanged against the same request token that built the authentication URL.
	 */
	private static RequestToken TWITTER_REQUEST_TOKEN;
	
	public Twitter getTwitter() {
	    // Built once per process with the app's consumer key and secret; resetTwitter clears it.
	    if (TWITTER == null) {
	    	ConfigurationBuilder builder = new ConfigurationBuilder();
	    	builder.setOAuthConsumerKey(ApiConfig.TWITTER_CONSUMER_KEY);
	    	builder.setOAuthConsumerSecret(ApiConfig.TWITTER_CONSUMER_SECRET);
	    	
	    	Configuration configuration = builder.build();
	    	TwitterFactory factory = new TwitterFactory(configuration);
	    	TWITTER = factory.getInstance();
	    }
	    return TWITTER;
	}
	
    public RequestToken getTwitterRequestToken() throws TwitterException {
	    // Cached, so the callback URI carries the activity name of the first caller until
	    // resetTwitter clears it.
	    if (TWITTER_REQUEST_TOKEN == null) {
	        TWITTER_REQUEST_TOKEN = getTwitter().getOAuthRequestToken(String.format("mixbit://twitter/%s/", getActivityNameForOauth()));
	    }
	    return TWITTER_REQUEST_TOKEN;
	}
	
    public AccessToken setTwitterRequestToken(String verifierCode) throws TwitterException {
		// Exchanges the cached request token and the verifier for an access token over the
		// network, so it must run off the UI thread. commit() writes the prefs synchronously
		// before returning.
		AccessToken accessToken = getTwitter().getOAuthAccessToken(getTwitterRequestToken(), verifierCode);
		SharedPreferences.Editor e = getSharedPreferences("com.avos.mixbit.MainActivity", MODE_PRIVATE).edit();
		e.putString("twitter_oauth_token", accessToken.getToken());
		e.putString("twitter_oauth_token_secret", accessToken.getTokenSecret());
		e.putBoolean("isTwitterLogedIn", true);
		e.commit(); 
		return accessToken;
    }
    
    protected void initiateTwitterConnect() {
    	// With stored tokens the browser step is skipped and the saved access token is used
    	// directly.
    	if (!isTwitterLoggedInAlready()) {
    	    // Initiate twitter oauth login
    	    new AsyncTask<Void, Void, Void>() {
        	    @Override
        	    protected Void doInBackground(Void... params) {
        			try {
        				// Cleared before leaving for the browser; finish and onBackPressed set it
        				// back to true.
        				ON_BACK = false;
		        	    // Fetching the request token is a network call, which is why this runs in
		        	    // doInBackground.
		        	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getTwitterRequestToken().getAuthenticationURL())));
        			}
        			catch (Exception e) {
	            		Log.e(TAG, LogUtils.getStackTrace(e));
	            		onTwitterLoginFail(e);
        			}
        			return null;
        	    }
    	    }.execute();
    	}
    	else {
    		// Rebuilds the access token from the strings setTwitterRequestToken saved.
    		String twitterToken = getSharedPrefString("twitter_oauth_token");
    		String twitterTokenSecret = getSharedPrefString("twitter_oauth_token_secret");
    		final AccessToken accessToken = new AccessToken(twitterToken, twitterTokenSecret);
    		new AsyncTask<Void, Void, Void>() {
        	    @Override
        	    protected Void doInBackground(Void... params) {
        	    	loginOrConnectTwitterSocialNetwork(accessToken);
        			return null;
        	    }
    	    }.execute();
    	}
    }
    
	private void performTwitterOauthCallback(final String twitterVerifierCode) {
		showProgressDialog("Querying Twitter for credentials...");
  	    new AsyncTask<Void, Void, Void>() {
    	    @Override
    	    protected Void doInBackground(Void... params) {
    	    	try {
    	    		//get twitter credentials
    	    		AccessToken accessToken = setTwitterRequestToken(twitterVerifierCode);
    	    		// Runs on this background thread; it starts its own AsyncTask for the server
    	    		// call.
    	    		loginOrConnectTwitterSocialNetwork(accessToken);
    	    	}
    	    	catch (Exception e) {
                	Log.e("Twitter Login Error", "> " + LogUtils.getStackTrace(e));
                	// Any failure, including a stale verifier, ends here with one generic alert.
                	dismissProgressDialog();
                	showAlert("Twitter Error", "Unable access Twitter.  Please try again later.");
    	    	}
    	    	return null;
    	    }
	    }.execute();
	}
	
	protected void loginTwitterImpl(final AccessToken accessToken, final AsyncApiResponseHandlerWithMessage<VideoUser> handler) {
		showProgressDialog("Logging into Mixbit using Twitter credentials...");
  	    new AsyncTask<Void, Void, Void>() {
    	    @Override
    	    protected Void doInBackground(Void... params) {
    	    	try {
    	    		// Sets the token on the shared static client before showUser, which needs an
    	    		// authorized client.
    	    		getTwitter().setOAuthAccessToken(accessToken);
    	    		Long userId = accessToken.getUserId();
    	    		User user = getTwitter().showUser(userId);
    	    		String fullName = user.getName();
    	    		String screenName = user.getScreenName();
    	    		String profileUrl = String.format("https://twitter.com/%s", screenName);	
    	    		String profileImageUrl = user.getProfileImageURLHttps();
    	    		// The follower count is sent as the number of social connections.
    	    		Long socialConnections = (long) user.getFollowersCount();
  					// Email is always null for Twitter; both the token and its secret go to the
  					// server.
  					getMixbitApi().loginServiceAsync(SocialType.Twitter, String.valueOf(userId), screenName, fullName, null, profileUrl, profileImageUrl, socialConnections, accessToken.getToken(), accessToken.getTokenSecret(), getAndroidId(), handler);
    	    	}
    	    	catch (Exception  e) {
    	    		// Any failure clears the stored tokens and the client, so the next
    	    		// initiateTwitterConnect goes through the browser again.
    	    		logoutFromTwitter();
    	    		if (e instanceof IllegalStateException) {
    	    			showAlert("Twitter Error", "Twitter credentials not found.  Please try logging in again.");	
    	    		}
    	    		else {
    	    			showAlert("Twitter Error", "Unable access Twitter.  Please try again later.");
    	    		}
    	    	}
    	    	return null;
    	    }
	    }.execute();
	}

	/**
	 * Reads the token pair from shared preferences instead of taking it as a parameter, so the
	 * pair must have been saved by setTwitterRequestToken first.
	 */
	protected void registerTwitterImpl(final AsyncApiResponseHandlerWithMessage<SocialIdentity[]> handler) {
		showProgressDialog(String.format("Connecting %s to Mixbit", SocialType.Twitter.name()));
  	    new AsyncTask<Void, Void, Void>() {
    	    @Override
    	    protected Void doInBackground(Void... params) {
    	    	try {
    	    		String twitterToken = getSharedPrefString("twitter_oauth_token");
    	    		String twitterTokenSecret = getSharedPrefString("twitter_oauth_token_secret");
    	    		final AccessToken accessToken = new AccessToken(twitterToken, twitterTokenSecret);

    	    		getTwitter().setOAuthAccessToken(accessToken);
    	    		Long userId = accessToken.getUserId();
    	    		User user = getTwitter().showUser(userId);
    	    		String fullName = user.getName();
    	    		String screenName = user.getScreenName();
    	    		String profileUrl = String.format("https://twitter.com/%s", screenName);	
    	    		String profileImageUrl = user.getProfileImageURLHttps();
    	    		Long socialConnections = (long) user.getFollowersCount();
  					// Sends the stored token strings, which are the same ones used to build the
  					// access token above.
  					getMixbitApi().registerSocialNetworkAsync(SocialType.Twitter, String.valueOf(userId), screenName, fullName, null, profileUrl, profileImageUrl, socialConnections, twitterToken, twitterTokenSecret, getAndroidId(), handler);
    	    	}
    	    	catch (Exception  e) {
    	    		logoutFromTwitter();
		    		showAlert("Twitter Error", "Unable access Twitter.  Please try again later.");
    	    	}
    	    	return null;
    	    }
	    }.execute();
	}
	
	private void loginOrConnectTwitterSocialNetwork(final AccessToken accessToken) {
	    try {
		    //get user credentials
		    getTwitter().setOAuthAccessToken(accessToken);
			if (getLoginOrConnect() == LoginConnectType.LOGIN) {
		    	loginTwitterImpl(accessToken, new AsyncApiResponseHandlerWithMessage<VideoUser>() {
                	public void onSuccess(VideoUser t, String message) {
                		dismissProgressDialog();
                		setSocialIdentities(t.getSocialIdentities());
                		onLoginOrConnectSuccess(t, message);
            		}
 				
                	public void onFail(ApiResponse api, String rawResponse) {
                      		dismissProgressDialog();
                      		onTwitterError(api, rawResponse);
                	}
				});
			}
			else {
		    	registerTwitterImpl(new AsyncApiResponseHandlerWithMessage<SocialIdentity[]>() {
                	public void onSuccess(SocialIdentity[] t, String message) {
                		setSocialIdentities(t);
                		dismissProgressDialog();
                		// The success hook is called straight from the handler and is not posted
                		// to the UI thread.
                		onTwitterRegisterSuccess();
            		}
 				
                	public void onFail(ApiResponse api, String rawResponse) {
                		dismissProgressDialog();
                		onTwitterRegisterFailure();
                		onTwitterError(api, rawResponse);
                	}
				});
			}
	    } 
	    catch (Exception e) {
    		// Stored tokens and the static client are cleared first, so any retry below fetches a
    		// new request token.
    		logoutFromTwitter();
	    	if (e instanceof IllegalStateException) {
    			showAlert("Twitter Error", "Twitter credentials not found.  Please try logging in again.");	
	    	}
	    	else if (e instanceof TwitterException) {
		    	try {
            		ON_BACK = false;
		    	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getTwitterRequestToken().getAuthenticationURL())));
		    	}
		    	catch (Exception sx) {
        			// Reports the original TwitterException, not the failure that happened while
        			// restarting.
        			onTwitterLoginFail(e);
		    	}
	    	}
	    	else {
    			showAlert("Twitter Error", "Unable access Twitter.  Please try again later.");
	    	}
	    }       	
	}
	
	
	private void onTwitterError(ApiResponse api, String rawResponse) {
		// Uses the same mapping as onFacebookError: nothing is shown when either value is null,
		// and duplicate_entry shows the server's text.
		if (api != null && rawResponse != null) {
			Log.e(TAG, rawResponse);
			if (api != null && (api.getStatus() == ResultCode.invalid_credentials|| api.getStatus() == ResultCode.not_found)) {
				showAlert("MixBit Error", "Your Twitter account is not associated with Mixbit.  Please register a MixBit account or log in using Facebook or Google+");
			}
			else if (api != null && (api.getStatus() == ResultCode.duplicate_entry)) {
				showAlert("MixBit Error", api.getError());
			} 
			else {
				showAlert("MixBit Error", "Unable to add Twitter to your Mixbit account.  Please try again later");
			}
		}
	}
	
	public void resetTwitter() {
		// The next getTwitter builds a new client, and the next getTwitterRequestToken fetches a
		// new token.
		TWITTER = null;
		TWITTER_REQUEST_TOKEN = null;
	}
	
	public void logoutFromTwitter() {
		// Removes exactly the keys setTwitterRequestToken writes, then drops the cached client and
		// token.
		SharedPreferences.Editor e = getSharedPreferences("com.avos.mixbit.MainActivity", MODE_PRIVATE).edit();
		e.remove("twitter_oauth_token");
		e.remove("twitter_oauth_token_secret");
		e.remove("isTwitterLogedIn");	
		e.commit(); 
		resetTwitter();
	}
	
	public void onTwitterLoginFail(Exception e) {
		// A message containing "Unable to resolve host" gets the check-your-connection text; any
		// other message gets the try-later text.
		String message = e.getMessage().contains("Unable to resolve host") ? "Cannot connect to Twitter.  Please check your internet connection and try again." : 
			"Cannot connect to Twitter.  Please try again later.";
		showAlert("Connection Error", message);
	}

	
	/**************************************************************************************
	* (4) GOOGLE PLUS
	*
	**************************************************************************************/	

    protected void initiateGooglePlusConnect() {
    	// When not connected, a stored resolvable failure is resolved at once. Otherwise connect()
    	// runs with resolveOnFail set, so a failure opens the resolution and a success fetches the
    	// credentials in onConnected.
    	if (!googlePlusClient.isConnected()) {
			Log.d(TAG, "starting Google+ login...");
          	showProgressDialog("Signing in to Google+...");
          	googlePlusResolveOnFail = true;
    		//re-establish connection to Google Plus if this was disconnected
	    	if (googlePlusConnectionResult != null) {
	    		startGooglePlusResolution();
	    	}
	    	else {
		        googlePlusClient.connect();
	    	}
    	}
    	else {
      		acquireGooglePlusCredentialsAndLoginOrConnect();
    	}
    }
    
    private void startGooglePlusResolution() {
	    try {
	    	// Cleared before launching, so a failure that arrives while the screen is open does
	    	// not launch another one.
	    	googlePlusResolveOnFail = false;
	    	int code;
	    	if (getLoginOrConnect() == LoginConnectType.LOGIN) {
	    		code = ActivityResultCallback.MIXBIT_GOOGLEPLUS_LOGIN_REQUEST_CODE;
	    	}
	    	else {
	    		code = ActivityResultCallback.MIXBIT_GOOGLEPLUS_REGISTERSN_REQUEST_CODE;
	    	}
	    	// The request code follows the mode so onActivityResult can spot the result and
	    	// reconnect.
	    	googlePlusConnectionResult.startResolutionForResult(ActivitySocialNetworkBase.this,code);               
	    } catch (IntentSender.SendIntentException e) {
	    	Log.e(TAG, LogUtils.getStackTrace(e));
	    	showAlert("Google+ Error", "Unable to connect.  Please contact contact@videoapp.example, err = " + e.getMessage());
	    }
    }
    
    private void acquireGooglePlusCredentialsAndLoginOrConnect() {
  		showProgressDialog("Querying Google+ for credentials...");
  	    new AsyncTask<Void, Void, Void>() {
    	    @Override
    	    protected Void doInBackground(Void... params) {
    	        boolean hasConnection = false;
    	        HttpURLConnection connection = null;
				try {
					// Needs a connected client; both callers reach here only after onConnected or
					// a check of isConnected.
					Person person = googlePlusClient.getCurrentPerson();
		          	final String userId = person.getId();
		          	final String fullName = person.getDisplayName();
		          	final String email =  googlePlusClient.getAccountName();
		          	final String profileUrl = person.getUrl();
		          	final String profileImageUrl = person.getImage().getUrl();

    	            // Blocking network call, which is why this body runs in doInBackground. It
    	            // throws UserRecoverableAuthException when the user still has to approve the
    	            // scope.
    	            final String accessToken = GoogleAuthUtil.getToken(ActivitySocialNetworkBase.this, googlePlusClient.getAccountName(), getGooglePlusScope());
	     		    // The connection count is the size of the returned person buffer. It stays
	     		    // null if loading failed or no buffer came back, and the login or connect
	     		    // still goes ahead.
	     		    googlePlusClient.loadPeople(new PlusClient.OnPeopleLoadedListener() {
	    			     @Override
	    			     public void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken) {
	    			    	Long socialConnections = null;
	    			    	if (status.getErrorCode() == ConnectionResult.SUCCESS) {
	    			    		if (personBuffer!= null) {
	    			    			socialConnections = (long) personBuffer.getCount();
	    			    			boolean hasMorePages = !Utils.isNullOrEmptyString(nextPageToken);
	    			    			// The buffer is closed as soon as its count is read.
	    			    			personBuffer.close();
	    			    		}
	    			    	}
	    			    	loginOrConnectWithGooglePlusCredentials(userId, email, fullName, profileUrl, profileImageUrl, socialConnections, accessToken);
	    			     }
		     		}, 0, 0, 100, null);
				}
				catch (GooglePlayServicesAvailabilityException playEx) {
					dismissProgressDialog();
					runOnUiThread(new Runnable() {
						public void run() {
							// Shown on the UI thread with the mode's request code, so its result
							// comes back through onActivityResult.
							GooglePlayServicesUtil.getErrorDialog(playEx.getConnectionStatusCode(), ActivitySocialNetworkBase.this, getLoginOrConnect() == LoginConnectType.LOGIN ? ActivityResultCallback.MIXBIT_GOOGLEPLUS_LOGIN_REQUEST_CODE : ActivityResultCallback.MIXBIT_GOOGLEPLUS_REGISTERSN_REQUEST_CODE).show();
						}
					});
				}
				catch (UserRecoverableAuthException userAuthEx) {
					dismissProgressDialog();
					// Opens the consent screen. An OK result reconnects through onActivityResult,
					// and onConnected then fetches the token again.
					startActivityForResult(userAuthEx.getIntent(), getLoginOrConnect() == LoginConnectType.LOGIN ? ActivityResultCallback.MIXBIT_GOOGLEPLUS_LOGIN_REQUEST_CODE : ActivityResultCallback.MIXBIT_GOOGLEPLUS_REGISTERSN_REQUEST_CODE);
				}
				catch (IOException e) {
                    dismissProgressDialog();
					// A network failure here shows the alert and also finishes the activity.
					showAlertAndFinish("Mixbit Error", "There was a problem connecting to Google or with your device's internet connection.  Please try again");
					e.printStackTrace();
				}
				catch (GoogleAuthException e) {
                    dismissProgressDialog();
					e.printStackTrace();
					// Passing nulls makes onGooglePlusError show its generic message.
					onGooglePlusError(null, null);
				}
				finally {
					if (hasConnection) {
						connection.disconnect();
					}
				}
				return null;
    	    }
	    }.execute();
    }
      
    private void loginOrConnectWithGooglePlusCredentials (String userId, String email, String fullName, String profileUrl, String profileImageUrl, Long socialConnections, String token) {
		// CONNECT sends the Google+ user id as the username with getAndroidId(). LOGIN sends the
		// email as the username with Utils.getAndroidUDID.
		if (getLoginOrConnect() == LoginConnectType.CONNECT) {
			showProgressDialog(String.format("Connecting %s to Mixbit", SocialType.Google.name()));
  				getMixbitApi().registerSocialNetworkAsync(SocialType.Google, userId, userId, fullName, email, profileUrl, profileImageUrl, socialConnections, token, null, getAndroidId(), new AsyncApiResponseHandlerWithMessage<SocialIdentity[]>() {
   					public void onSuccess(SocialIdentity[] t, String message) {
   						setSocialIdentities(t);
 						dismissProgressDialog();
   						onGooglePlusRegisterSuccess();
   					}
 				
   					@Override
   					public void onFail(ApiResponse api, String rawResponse) {
 						dismissProgressDialog();
   						onGooglePlusRegisterFailure();
   						onGooglePlusError(api, rawResponse);
   					}
   					
  				});
		}
		else {
	      	// No new dialog is shown for LOGIN; the querying dialog from
	      	// acquireGooglePlusCredentialsAndLoginOrConnect stays up until this callback dismisses
	      	// it.
	      	getMixbitApi().loginServiceAsync(SocialType.Google, userId, email, fullName, email, profileUrl, profileImageUrl, socialConnections, token, null, Utils.getAndroidUDID(this), new AsyncApiResponseHandlerWithMessage<VideoUser>() {
				@Override
				public void onSuccess(VideoUser t, String message) {
					dismissProgressDialog();
					setSocialIdentities(t.getSocialIdentities());
					onLoginOrConnectSuccess(t, message);
				}
				
	   			@Override
				public void onFail(ApiResponse api, String rawResponse) {
					dismissProgressDialog();
					onGooglePlusError(api, rawResponse);
				}
			});
		}
    }
    
	private void onGooglePlusError(ApiResponse api, String rawResponse) {
		// Unlike the other providers' error handlers, this one alerts even when api is null.
		// duplicate_entry shows the server's text and returns early.
		String message = "";
		if (api != null && (api.getStatus() == ResultCode.invalid_credentials|| api.getStatus() == ResultCode.not_found)) {
			message = "Your Google+ account is not associated with Mixbit. Please register a MixBit account or log in using Twitter or Facebook";
		}
		else if (api != null && (api.getStatus() == ResultCode.duplicate_entry)) {
			showAlert("MixBit Error", api.getError());
			return;
		} 
		else {
			message = "Unable to log in with your Google+ credentials.  Please try again later.";
		}
		showAlert("Mixbit Error", message);
	}
	
	/**************************************************************************************
	* (5) TUMBLR
	*
	**************************************************************************************/	
	protected void initiateTumblrConnect() {
		// Without stored tokens the browser OAuth flow starts; the result comes back through
		// onCreate's tumblr_oauth_access_key and secret extras.
		if (!isTumblrLoggedInAlready()) {
    	    new AsyncTask<Void, Void, Void>() {
        	    @Override
        	    protected Void doInBackground(Void... params) {
            		try {
	                	String callback = "mixbit://tumblr/" + getActivityNameForOauth();
	                	// The returned string is opened as a URL in the browser for the user to
	                	// authorize.
	                	String requestToken = getTumblrOauthProvider().retrieveRequestToken(getTumblrOauthConsumer(), callback);
	            		// Cleared before leaving for the browser, as in the Twitter flow.
	            		ON_BACK = false;
		        	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken)));
            		}
            		catch (Exception e) {
	            		Log.e(TAG, LogUtils.getStackTrace(e));
	            		showAlert("Mixbit Error", "There was a problem logging into Tumblr.  Please try again");
            		}
        			return null;
        	    }
    	    }.execute();
		}
		else {
    		// Stored tokens are reused with reconnect-on-error set, so a rejected pair falls back
    		// to a new browser authorization.
    		String tumblrAccessKey = getSharedPrefString("tumblr_oauth_token");
    		String tumblrAccessSecret = getSharedPrefString("tumblr_oauth_token_secret");
    		performTumblrOauthCallback(tumblrAccessKey, tumblrAccessSecret, true);
		}
	}
	
	private void performTumblrOauthCallback(final String tumblrAccessKey, final String tumblrAccessSecret, final boolean shouldInitiateReconnectOnError) {
		showProgressDialog("Querying Tumblr for credentials...");
  	    new AsyncTask<Void, Void, Void>() {
    	    @Override
    	    protected Void doInBackground(Void... params) {
    	    	try {
    	    		//get tumblr credentials
        	    	JumblrClient client = new JumblrClient(ApiConfig.TUMBLR_CONSUMER_KEY, ApiConfig.TUMBLR_CONSUMER_SECRET);
        	    	client.setToken(tumblrAccessKey, tumblrAccessSecret);
    	    		// Network calls on the background thread; a failure here sends everything to
    	    		// the catch below.
    	    		com.tumblr.jumblr.types.User user = client.user();

    	    		//get number of Tumblr followers
    	    		long tumblrUserFollowerCount = 0;
    	    		List<Blog> tumblrBlogs = user.getBlogs();
    	    		for (Blog tumblrBlog : tumblrBlogs) {
    	    			List<com.tumblr.jumblr.types.User> followers = client.blogFollowers(tumblrBlog.getName());
    	    			if (!Utils.isNullOrEmptyList(followers)) {
    	    				tumblrUserFollowerCount += followers.size();
    	    			}
    	    		}
    	    		// Tokens are saved only after the user lookup and follower counting succeed.
    	    		setTumblrRequestToken(tumblrAccessKey, tumblrAccessSecret);
    	    		loginOrConnectTumblrSocialNetworkOnAsyncThread(user.getName(), tumblrUserFollowerCount > 0 ? (Long) tumblrUserFollowerCount : null, tumblrAccessKey, tumblrAccessSecret);
	    		}
    	    	catch (Exception  e) {
                	Log.e("Tumblr Login Error", "> " + LogUtils.getStackTrace(e));
                	dismissProgressDialog();
	    			// The stored tokens are removed before the optional restart, so
	    			// initiateTumblrConnect does not read the same rejected pair again.
	    			logoutFromTumblr();
    	    		if (!shouldInitiateReconnectOnError) {
    	    			showAlert("Mixbit Error", "There was a problem logging into Tumblr.  Please try again");
        	    	}
    	    		else {
    	    			initiateTumblrConnect();
    	    		}
    	    	}
    	    	return null;
    	    }
	    }.execute();
	}
	
	private void setTumblrRequestToken(String tumblrAccessKey, String tumblrAccessSecret) {
		// Writes the keys that initiateTumblrConnect reads and logoutFromTumblr removes.
		SharedPreferences.Editor e = getSharedPreferences("com.avos.mixbit.MainActivity", MODE_PRIVATE).edit();
		e.putString("tumblr_oauth_token", tumblrAccessKey);
		e.putString("tumblr_oauth_token_secret", tumblrAccessSecret);
		e.putBoolean("tumblr_logged_in", true);
		e.commit(); 
	}
	
	private void loginOrConnectTumblrSocialNetworkOnAsyncThread(String tumblrUsername, Long tumblrUserFollowerCount, String tumblrAccessKey, String tumblrAccessSecret) {
    	String profileUrl = String.format("http://%s.tumblr.com", tumblrUsername);	
    	String profileImageUrl = String.format("https://api.tumblr.com/v2/blog/%s.tumblr.com/avatar/128", tumblrUsername);	

    	if (getLoginOrConnect() == LoginConnectType.LOGIN) {
      		showProgressDialog("Logging into Mixbit using Tumblr credentials...");
	    	// Tumblr sends the token secret along with the key, as Twitter does; Facebook and
	    	// Google+ send null.
	    	getMixbitApi().loginServiceAsync(SocialType.Tumblr, tumblrUsername, tumblrUsername, tumblrUsername, /* email */ null, profileUrl, profileImageUrl, 
	    				tumblrUserFollowerCount, tumblrAccessKey, tumblrAccessSecret, Utils.getAndroidUDID(this), new AsyncApiResponseHandlerWithMessage<VideoUser>() {
				@Override
				public void onSuccess(VideoUser t, String message) {
            		dismissProgressDialog();
            		setSocialIdentities(t.getSocialIdentities());
            		onLoginOrConnectSuccess(t, message);
				}
			
				@Override
				public void onFail(ApiResponse api, String rawResponse) {
					dismissProgressDialog();
					onTumblrError(api, rawResponse);
				}
			});
    	}
    	else {
			showProgressDialog(String.format("Connecting %s to Mixbit", SocialType.Tumblr.name()));
      		getMixbitApi().registerSocialNetworkAsync(SocialType.Tumblr, tumblrUsername, tumblrUsername, tumblrUsername, /* email */ null, profileUrl, profileImageUrl, tumblrUserFollowerCount, tumblrAccessKey, tumblrAccessSecret, getAndroidId(), new AsyncApiResponseHandlerWithMessage<SocialIdentity[]>() {
  				public void onSuccess(SocialIdentity[] t, String message) {
  					setSocialIdentities(t);
    				// The success hook is posted to the UI thread, as in the Facebook connect
    				// path.
    				runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
						    dismissProgressDialog();
  	  						onTumblrRegisterSuccess();
					    }
  					});
  				}
 			
  				@Override
  				public void onFail(ApiResponse api, String rawResponse) {
  					dismissProgressDialog();
  					onTumblrRegisterFailure();
  					onTumblrError(api, rawResponse);
  				}
    		});
    	}
	}
    
	private void onTumblrError(ApiResponse api, String rawResponse) {
		// Unlike the other providers, duplicate_entry is not singled out here and falls to the
		// generic message.
		if (api != null && rawResponse != null) {
			Log.e(TAG, rawResponse);
			if (api != null && (api.getStatus() == ResultCode.invalid_credentials|| api.getStatus() == ResultCode.not_found)) {
				showAlert("Mixbit Error", "Your Tumblr account is not associated with Mixbit.  Please register a MixBit account or log in using Facebook, Twitter, or Google+");
			}
			else {
				showAlert("Mixbit Error", "Unable to add Tumblr to your Mixbit account.  Please try again later");
			}
		}
	}
	
	public void logoutFromTumblr() {
		// Removes exactly the keys setTumblrRequestToken writes, then calls resetTumblr.
		SharedPreferences.Editor e = getSharedPreferences("com.avos.mixbit.MainActivity", MODE_PRIVATE).edit();
		e.remove("tumblr_oauth_token");
		e.remove("tumblr_oauth_token_secret");
		e.remove("tumblr_logged_in");	
		e.commit(); 
		resetTumblr();
	}
	
	@Override
	public void finish() {
		// Set before super.finish() so the flag is already true while the activity is closing.
		ON_BACK = true;
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		// Set on back navigation, the counterpart of clearing it before each OAuth browser launch.
		ON_BACK = true;
		super.onBackPressed();
	}
}
