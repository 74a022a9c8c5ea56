/*
 * Shares one video project to a social network picked by intent extras. onCreate reads the project
 * id and network, starts that network's account connect, and the matching success hook then asks
 * the Mixbit API to post or upload the video. Facebook, Twitter and Tumblr all post through
 * postSocialNetworkAsync. Google either uploads to YouTube or, when the YouTube flag is false,
 * fetches the project and opens a Google+ share dialog. The static createCustomChooser builds the
 * system share chooser with this activity's five targets in it, each intent carrying the extras
 * onCreate expects.
 */
package com.avos.mixbit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.net.Uri;
import android.os.Bundle;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandler;
import com.avos.mixbit.api.domain.SocialType;
import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.utils.Utils;
import com.google.android.gms.plus.PlusShare;

import java.util.ArrayList;
import java.util.List;

public class ActivityShareSocialNetwork extends ActivitySocialNetworkBase {
	public static final String TAG = ActivityShareSocialNetwork.class.getSimpleName();
	// static: the screen relaunched by an OAuth reply carries only the tokens, and shares what it was sharing
	private static String projectId;
	private static SocialType socialType;
	/**
	 * Set only on the Google branch of onCreate, from the YouTube extra (false when absent);
	 * onGooglePlusRegisterSuccess uses it to choose between the YouTube upload and the Google+
	 * share.
	 */
	private Boolean isYouTube;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getIntent().getExtras();
		// Both extras must be present and non-empty, or no connect is started and onCreate does
		// nothing more. A social type matching none of the four branches below is also ignored.
		if (null != bundle && !Utils.isNullOrEmptyString(bundle.getString("com.avos.mixbit.ProjectId")) 
				&& !Utils.isNullOrEmptyString(bundle.getString("com.avos.mixbit.SocialType")))
		{	
			this.projectId = bundle.getString("com.avos.mixbit.ProjectId");
			this.socialType = SocialType.parse(bundle.getString("com.avos.mixbit.SocialType"));
			if (this.socialType == SocialType.Facebook)
			{
				// Both Facebook flags are set before the connect starts, and only on the Facebook
				// branch.
				this.alwaysExecuteFacebookMeRequest = true;
				this.usesFacebookPublish = true;
				initiateFacebookConnect();
			}
			else if (this.socialType == SocialType.Google)
			{
				// The YouTube target in createCustomChooser also sends SocialType Google, so this
				// flag is the only thing separating a YouTube upload from a Google+ share.
				this.isYouTube = bundle.getBoolean("com.avos.mixbit.YouTube", false);
				initiateGooglePlusConnect();
			}
			else if (this.socialType == SocialType.Twitter)
			{
				initiateTwitterConnect();
			}
			else if (this.socialType == SocialType.Tumblr)
			{
				initiateTumblrConnect();
			}
		}
	}
	
	@Override
	protected LoginConnectType getLoginOrConnect() {
		// Every network is reached in CONNECT mode here, whatever the social type.
		return LoginConnectType.CONNECT;
	}

	@Override
	protected String getActivityNameForOauth() {
		// The class's simple name, TAG, is what names this screen to the OAuth flow.
		return TAG;
	}

	@Override
	protected void onFacebookMeRequestSuccess() {
		this.showProgressDialog("Posting to your Facebook wall...");
		// The server does the posting from the project id, network and device id, and its reply
		// text is shown as-is in the success alert. Only the failure path sets RESULT_CANCELED,
		// before the alert finishes the screen.
		this.getMixbitApi().postSocialNetworkAsync(this.projectId, this.socialType, getAndroidId(), new AsyncApiResponseHandler<String>() {
			@Override 
			public void onSuccess(String responseData) {
				dismissProgressDialog();
				showAlertAndFinish("Mixbit Info", responseData);
			}
			
			@Override 
			public void onFail(ApiResponse result, String responseData) {
				setResult(Activity.RESULT_CANCELED);
				dismissProgressDialog();
				showAlertAndFinish("Mixbit Error", "Unable to post to your Facebook wall.  Please try again later");
			}
		}); 					
	}

	/**
	 * Left empty, as are the Twitter, Google and Tumblr failure hooks: this screen adds no
	 * handling of its own when a connect step fails.
	 */
	@Override
	protected void onFacebookMeRequestFailure() {
		
	}
	
	@Override
	protected void onFacebookOAuthSessionStateChangeException() {
	}

	@Override
	protected void onTwitterRegisterSuccess() {
		this.showProgressDialog("Tweeting your Mixbit video...");
		// Same post call and result handling as the Facebook path, with socialType holding Twitter
		// here.
		this.getMixbitApi().postSocialNetworkAsync(this.projectId, this.socialType, getAndroidId(), new AsyncApiResponseHandler<String>() {
			@Override 
			public void onSuccess(String responseData) {
				dismissProgressDialog();
				showAlertAndFinish("Mixbit Info", responseData);
			}
			
			@Override 
			public void onFail(ApiResponse result, String responseData) {
				setResult(Activity.RESULT_CANCELED);
				dismissProgressDialog();
				showAlertAndFinish("Mixbit Error", "Unable to tweet your Mixbit video.  Please try again later");
			}
		}); 		
	}
	
	@Override
	protected void onTwitterRegisterFailure() {
		
	}

	@Override
	protected String getGooglePlusScope() {
		// The scopes follow the "oauth2:" prefix as one space-separated list: profile and email,
		// plus YouTube upload and general YouTube access for the upload branch.
		return "oauth2: " + 
		"https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email " +
	    "https://www.googleapis.com/auth/youtube.upload https://www.googleapis.com/auth/youtube";
	}

	@Override
	protected void onGooglePlusRegisterSuccess() {
		if (this.isYouTube) {
			// The upload is requested through the Mixbit API with the project and device id, not
			// sent from this device; the reply text becomes the success alert.
			this.showProgressDialog("Uploading your video to YouTube.  This may take up to 60 seconds to complete.");
			getMixbitApi().uploadVideoToYouTubeAsync(this.projectId, getAndroidId(), new AsyncApiResponseHandler<String>() {
				@Override 
				public void onSuccess(String responseData) {
					dismissProgressDialog();
					showAlertAndFinish("Mixbit Info", responseData);
				}
						
				@Override 
				public void onFail(ApiResponse result, String responseData) {
					setResult(Activity.RESULT_CANCELED);
					dismissProgressDialog();
					showAlertAndFinish("Mixbit Error", "Unable to upload your video to YouTube.  Please try again later");
				}
			}); 
		} else {
			// On the Google+ branch the project is fetched first so its id, title and thumbnail
			// can fill the share post. No progress dialog is shown here, so onFail has nothing to
			// dismiss and sets no result.
			this.getMixbitApi().getVideoProjectAsync(this.projectId, new AsyncApiResponseHandler<VideoProject>() {
				@Override 
				public void onSuccess(VideoProject video) {
					
					Uri uriWebMixbitVideo = Uri.parse(String.format("https://videoshare.example/v/%s", video.getProjectId()));
					String deepLinkId = String.format("mixbit://v/%s", video.getProjectId());
					Intent shareIntent = new PlusShare.Builder(ActivityShareSocialNetwork.this, googlePlusClient)
					        .setType("text/plain")
					        .setText(video.getTitle())
					        .setContentDeepLinkId(deepLinkId, "Mixbit Video", video.getTitle(), Uri.parse(video.getThumbnailUrl()))
					        .setContentUrl(uriWebMixbitVideo)
					        .addCallToAction("WATCH", uriWebMixbitVideo, deepLinkId)
					        .getIntent();
					 
					// Opens the Google+ share dialog with request code 0.
					startActivityForResult(shareIntent, 0);
				}
						
				@Override 
				public void onFail(ApiResponse result, String responseData) {
					showAlertAndFinish("Mixbit Error", "Unable to share your video on Google+.  Please try again later");
				}
			}); 
		}
	}
	
	@Override
	protected void onGooglePlusRegisterFailure() {
		
	}

	@Override
	protected void onTumblrRegisterSuccess() {
		this.showProgressDialog("Posting to your Tumblr blog...");
		// Same post call and result handling as the Facebook and Twitter paths, with socialType
		// holding Tumblr.
		this.getMixbitApi().postSocialNetworkAsync(this.projectId, this.socialType, getAndroidId(), new AsyncApiResponseHandler<String>() {
			@Override 
			public void onSuccess(String responseData) {
				dismissProgressDialog();
				showAlertAndFinish("Mixbit Info", responseData);
			}
			
			@Override 
			public void onFail(ApiResponse result, String responseData) {
				setResult(Activity.RESULT_CANCELED);
				dismissProgressDialog();
				showAlertAndFinish("Mixbit Error", "Unable to post to your Tumblr blog.  Please try again later");
			}
		}); 		
	}
	
	@Override
	protected void onTumblrRegisterFailure() {
		
	}
	
	/**
	 * The chooser's base intent is a plain-text ACTION_SEND with the project's viewing URL as the
	 * text and its title as the subject, so any installed app that accepts plain-text shares can
	 * take it.
	 */
	public static Intent createCustomChooser(Context context, VideoProject project) {
	    Intent targetShareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    targetShareIntent.setType("text/plain");
	    targetShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, project.getViewingUrl());
	    targetShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, project.getTitle());
	    
	    List<Intent> targetedShareIntents = new ArrayList<Intent>();
	    // Each in-app target is an explicit intent to this activity with the two extras onCreate
	    // checks. LabeledIntent adds this app's package name, a string label and an icon so the
	    // chooser can show the target.
	    Intent facebookShareIntent = new Intent(context, ActivityShareSocialNetwork.class);
	    facebookShareIntent.setType("text/plain");
	    facebookShareIntent.putExtra("com.avos.mixbit.ProjectId", project.getProjectId());
	    facebookShareIntent.putExtra("com.avos.mixbit.SocialType", SocialType.Facebook.toString());
	    facebookShareIntent.setPackage(ActivityShareSocialNetwork.class.getCanonicalName());
	    LabeledIntent facebookLabeledIntent = new LabeledIntent(facebookShareIntent, context.getPackageName(), R.string.social_network_facebook, R.drawable.facebook_46x46);
	    
	    Intent twitterShareIntent = new Intent(context, ActivityShareSocialNetwork.class);
	    twitterShareIntent.setType("text/plain");
	    twitterShareIntent.putExtra("com.avos.mixbit.ProjectId", project.getProjectId());
	    twitterShareIntent.putExtra("com.avos.mixbit.SocialType", SocialType.Twitter.toString());
	    twitterShareIntent.setPackage(ActivityShareSocialNetwork.class.getCanonicalName());
	    LabeledIntent twitterLabeledIntent = new LabeledIntent(twitterShareIntent, context.getPackageName(), R.string.social_network_twitter, R.drawable.twitter_46x46);
	    
	    Intent googlePlusShareIntent = new Intent(context, ActivityShareSocialNetwork.class);
	    googlePlusShareIntent.setType("text/plain");
	    googlePlusShareIntent.putExtra("com.avos.mixbit.ProjectId", project.getProjectId());
	    googlePlusShareIntent.putExtra("com.avos.mixbit.SocialType", SocialType.Google.toString());
	    googlePlusShareIntent.setPackage(ActivityShareSocialNetwork.class.getCanonicalName());
	    LabeledIntent googlePlusLabeledIntent = new LabeledIntent(googlePlusShareIntent, context.getPackageName(), R.string.social_network_googleplus, R.drawable.googleplus_46x46);
	    
	    Intent youTubeShareIntent = new Intent(context, ActivityShareSocialNetwork.class);
	    youTubeShareIntent.setType("text/plain");
	    youTubeShareIntent.putExtra("com.avos.mixbit.ProjectId", project.getProjectId());
	    youTubeShareIntent.putExtra("com.avos.mixbit.SocialType", SocialType.Google.toString());
	    // onCreate reads this extra with getBoolean. The Google+ target leaves it unset, which
	    // reads as false.
	    youTubeShareIntent.putExtra("com.avos.mixbit.YouTube", Boolean.TRUE);
	    youTubeShareIntent.setPackage(ActivityShareSocialNetwork.class.getCanonicalName());
	    LabeledIntent youTubeLabeledIntent = new LabeledIntent(youTubeShareIntent, context.getPackageName(), R.string.social_network_youtube, R.drawable.youtube_46x46);
	    
	    Intent tumblrShareIntent = new Intent(context, ActivityShareSocialNetwork.class);
	    tumblrShareIntent.setType("text/plain");
	    tumblrShareIntent.putExtra("com.avos.mixbit.ProjectId", project.getProjectId());
	    tumblrShareIntent.putExtra("com.avos.mixbit.SocialType", SocialType.Tumblr.toString());
	    tumblrShareIntent.setPackage(ActivityShareSocialNetwork.class.getCanonicalName());
	    LabeledIntent tumblrLabeledIntent = new LabeledIntent(tumblrShareIntent, context.getPackageName(), R.string.social_network_tumblr, R.drawable.tumblr_46x46);
	    
	    // The five app targets in the order Facebook, Twitter, Google+, YouTube, Tumblr; this
	    // array is what the chooser receives.
	    Intent intentArray[] = {facebookLabeledIntent, twitterLabeledIntent, googlePlusLabeledIntent, youTubeLabeledIntent, tumblrLabeledIntent};
	    
	    Utils.asList(new Intent[]{facebookLabeledIntent, twitterLabeledIntent, googlePlusLabeledIntent, tumblrLabeledIntent, youTubeLabeledIntent});
	    
	    // The app's own share targets are shown ahead of the system ones
	    Intent openInChooser = new Intent(Intent.ACTION_CHOOSER);
	    openInChooser.putExtra(Intent.EXTRA_INTENT, targetShareIntent);
	    openInChooser.putExtra(Intent.EXTRA_TITLE, "Share your Mixbit video:");
	    // EXTRA_INITIAL_INTENTS puts the labeled targets alongside the apps that match
	    // targetShareIntent.
	    openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
	    
	    return openInChooser;
	  }

	

}
