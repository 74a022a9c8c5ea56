/*
 * Runs the screen where a user finishes a local project and publishes it: they pick a cover
 * thumbnail from a film strip, choose public or limited visibility, set a title and venue, and
 * turn on Facebook, Twitter or Tumblr sharing. Every edit is written straight back to the project
 * through ProjectManager.updateLocalProject, so leaving the screen keeps what was chosen. The
 * three share toggles live in static Statics flags, and the screen's icons are redrawn from them.
 * Turning a toggle on may first start a connect flow, and the success callbacks near the end of
 * the class then switch that toggle on. Publishing runs a chain of checks, asks for confirmation,
 * stores the share state, default identities and publish time, then starts UploadService and
 * returns to the main screen.
 */
package com.avos.mixbit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.ApiResponse.ResultCode;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandlerWithMessage;
import com.avos.mixbit.api.domain.SocialIdentity;
import com.avos.mixbit.api.domain.SocialType;
import com.avos.mixbit.database.Clip;
import com.avos.mixbit.database.Project;
import com.avos.mixbit.project.ProjectManager;
import com.avos.mixbit.project.ProjectManager.ClipOrigin;
import com.avos.mixbit.serverconnection.UploadService;
import com.avos.mixbit.utils.DownloadImageTask;
import com.avos.mixbit.utils.Utils;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Uses ActivitySocialNetworkBase for the account, the stored social identities and the connect
 * flows. It overrides that class's hooks to turn connection results into the three share toggles.
 */
public class ActivityPublish extends ActivitySocialNetworkBase {
    static final String TAG = ActivityPublish.class.getSimpleName();
    
	private ImageView mToReviewBtn;
	private ImageView mPublishBtn;
	private ImageView mCloseImgBtn;
	private ProjectManager mProjectManager;
	/**
	 * The project being published, loaded once in onCreate. Every listener changes this one object
	 * and saves it through mProjectManager, so screens that read the project later see the change.
	 */
	private Project mProject	= null;	
	/**
	 * Shows the project's clips; the thumbnail the user taps becomes the project's cover index.
	 */
	private FilmStrip mCoverStrip;
	private ImageView mFacebookIcon;
	private ImageView mTwitterIcon;
	private ImageView mTumblrIcon;
	
	/**
	 * Shown instead of the avatar icons when no stored identity is marked as default.
	 */
	private View mAnonymousIcon;
	
	private View mNameTheLocationBtn	= null;
	
	private TextView mVenueName         = null;
	private EditText mProjectTitleEditText = null;
	/**
	 * Limit used by checkTotalClipNumber: 256 clips pass, and 260 clips fail with a request to
	 * remove 4.
	 */
	static final int MAX_NUM_OF_CLIPS = 256;
	/**
	 * Nominal longest clip. checkClipDurations allows 300 ms beyond it, so a 16300 ms clip passes
	 * and a 16301 ms clip fails.
	 */
	static final int MAX_CLIP_DURATION_IN_MILLISEC = 16000;
    /**
     * Checked means the project is LIMITED (unlisted); unchecked means PUBLIC.
     */
    private CheckBox markUnlistedSwitch;

    private View mPublishAsLayout;
	
	public static final int PROJECT_UPLOAD_RESULT_CODE = 2001;
	/**
	 * Request code for ActivityLocation; onActivityResult only reacts to this code.
	 */
	public static final int LOCATION_REQUEST_CODE = 2002;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);       
        
		usesFacebookPublish = true;				
        
        setContentView(R.layout.activity_publish);
        
        mProjectManager = ProjectManager.getInstance(this);		       
               
        // The rest of onCreate reads mProject at once, so a current local project must exist
        // before this screen opens.
        mProject = mProjectManager.getLocalCurrentProject();
                
        mCoverStrip = (FilmStrip)findViewById(R.id.coverstrip);
        mCoverStrip.setWindowWidth(getWindowWidth());                                
        
        mCoverStrip.setClips(mProject.getClips());
        // A project with no cover yet gets the first clip (index 0), saved right away so later
        // reads of the index are not null.
        if (mProject.getThumbnailIndex() == null) {
        	mProject.setThumbnailIndex(0);
        	mProjectManager.updateLocalProject(mProject);
        }
        mCoverStrip.setCenterImageIndex(mProject.getThumbnailIndex(), true);
        
        OnClickListener thumbnailOnClickListener = new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The tapped view's position in the strip becomes the cover index. It is saved
                // immediately, with no separate confirm step.
                int selectedIndex = mCoverStrip.indexOf(v);
                mProject.setThumbnailIndex(selectedIndex);
                mProjectManager.updateLocalProject(mProject);
            }
        };
        
        mCoverStrip.setThumbnailOnClickListener(thumbnailOnClickListener);
        
        markUnlistedSwitch = ((CheckBox) findViewById(R.id.mark_unlisted_switch));
        // A missing publish state counts as PUBLIC. The value is saved by the unconditional
        // updateLocalProject below.
        if (mProject.getPublishState() == null) {
            mProject.setPublishState(PUBLISH_STATE.PUBLIC.name());
        }
        // The comparison ignores case. A stored state that is neither PUBLIC nor LIMITED leaves
        // the checkbox at its layout default.
        if (mProject.getPublishState().equalsIgnoreCase(PUBLISH_STATE.PUBLIC.name())) {
            markUnlistedSwitch.setChecked(false);
        }
        else if (mProject.getPublishState().equalsIgnoreCase(PUBLISH_STATE.LIMITED.name())) {
            markUnlistedSwitch.setChecked(true);
        }
        markUnlistedSwitch.setOnClickListener(new View.OnClickListener() {           
            @Override
            public void onClick(View v) {
                // By the time onClick runs the checkbox has already toggled, so isChecked gives
                // the new choice to store.
                if (markUnlistedSwitch.isChecked()) {
                    mProject.setPublishState(PUBLISH_STATE.LIMITED.name());
                    mProjectManager.updateLocalProject(mProject);                    
                } else {
                    mProject.setPublishState(PUBLISH_STATE.PUBLIC.name());
                    mProjectManager.updateLocalProject(mProject);
                }
            }
        });
        // Saves any default publish state set above, even if the user never touches the checkbox.
        mProjectManager.updateLocalProject(mProject);

        mPublishAsLayout = findViewById(R.id.publish_as_layout);
        // The "publish as" row only opens ActivityIdentity when an account exists; without one,
        // tapping it does nothing.
        if (getAccount() != null) {
            mPublishAsLayout.setOnClickListener(new View.OnClickListener() {                
                @Override
                public void onClick(View v) {
                    Intent identityIntent = new Intent(ActivityPublish.this, ActivityIdentity.class);
                    startActivity(identityIntent);                    
                }
            });
        }

        mFacebookIcon = (ImageView) findViewById(R.id.facebook_icon);
        mTwitterIcon = (ImageView) findViewById(R.id.twitter_icon);
        mTumblrIcon = (ImageView) findViewById(R.id.tumblr_icon);

        // The Statics flags are Boolean objects that may be null, and null counts as off. Because
        // they are static they outlive this screen, so the icon is restored from them each time it
        // opens.
        if (Statics.POST_PUBLISH_TUMBLR != null && Statics.POST_PUBLISH_TUMBLR == true) {
            mTumblrIcon.setImageResource(R.drawable.tumblr_btn_press);
        }
        else {
            mTumblrIcon.setImageResource(R.drawable.tumblr_btn);
        }

        mTumblrIcon.setOnClickListener(new View.OnClickListener() {
           @Override
        public void onClick(View v) {
               // Turning the toggle off needs no checks. Turning it on needs an account. Without a
               // Tumblr login it starts the connect flow, and onTumblrRegisterSuccess switches the
               // toggle on later.
               if (Statics.POST_PUBLISH_TUMBLR != null && Statics.POST_PUBLISH_TUMBLR == true) {
                   Statics.POST_PUBLISH_TUMBLR = false;
                   mTumblrIcon.setImageResource(R.drawable.tumblr_btn);
               }
               else {
                   if (getAccount() == null) {
                       showAlert(R.string.login_required, R.string.require_reauth);
                   }
                   else {
                       if (!isTumblrLoggedInAlready()) {
                           initiateTumblrConnect();
                       }
                       else {
                           Statics.POST_PUBLISH_TUMBLR = true;
                           mTumblrIcon.setImageResource(R.drawable.tumblr_btn_press);
                       }
                   }
               }
           }            
        });
        
        if (Statics.POST_PUBLISH_POST_TO_WALL != null && Statics.POST_PUBLISH_POST_TO_WALL == true) {
        	mFacebookIcon.setImageResource(R.drawable.facebook_btn_press);
        }
        else {
        	mFacebookIcon.setImageResource(R.drawable.facebook_btn);
        }
        
        
        
        mFacebookIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Statics.POST_PUBLISH_POST_TO_WALL != null && Statics.POST_PUBLISH_POST_TO_WALL == true) {
					Statics.POST_PUBLISH_POST_TO_WALL = false;
					mFacebookIcon.setImageResource(R.drawable.facebook_btn);					
				}
				else {
					if (getAccount() == null) {
                        showAlert(R.string.login_required, R.string.require_reauth);
                    }
					else {
	                    // A stored Facebook identity is the last of the conditions needed before
	                    // the wall-post flag can be switched on.
	                    boolean hasFacebookOauth = getSocialIdentity(SocialType.Facebook) != null;                    
	                     
	                    Session session = getActiveOrNewFacebookSession();                    
	                    List<String> perms = null; 
	                    if (session != null) {
	                        perms = new ArrayList(session.getPermissions());
	                    }                    
	                    // perms is only read after session != null and isOpened() both hold, so
	                    // the null list left by a missing session is never touched.
	                    boolean hasPublishPermissions = session != null && session.isOpened() && perms.contains("publish_stream");
	                    boolean hasBasicPermissions = session != null && session.isOpened() && perms.contains("basic_info");
	                    
	                    // The steps run in order and stop at the first gap: connect, then request
	                    // publish rights, then fetch the profile. Each later step can only start
	                    // once the earlier conditions hold. Only when all three hold does the flag
	                    // switch on here; otherwise onFacebookMeRequestSuccess switches it on
	                    // later.
	                    if (!hasBasicPermissions) {
	                        // Connect first and ask for the publish permissions afterwards
	                        needsAdditionalFacebookPublishPermissions = true;
	                        initiateFacebookConnect();                     
	                    }
	                    else if (!hasPublishPermissions) {
	                        // Basic rights are present but publish_stream is missing, so only the
	                        // extra publish permission is requested on the open session.
	                        requestFacebookPublishPermissions(session);
	                    }
	                    else if (!hasFacebookOauth) {
	                        // The session has both rights but no Facebook identity is stored yet,
	                        // so the profile request is made first.
	                        executeMeRequest(session);
	                    }
	                    else {
	                        Statics.POST_PUBLISH_POST_TO_WALL = true;
	                        mFacebookIcon.setImageResource(R.drawable.facebook_btn_press);
	                    }
					}
				}				
			}        	
        });
        
        if (Statics.POST_PUBLISH_TWEET != null && Statics.POST_PUBLISH_TWEET == true) {
        	mTwitterIcon.setImageResource(R.drawable.twitter_btn_press);
        }
        else {
        	mTwitterIcon.setImageResource(R.drawable.twitter_btn);
        }
         
        mTwitterIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Statics.POST_PUBLISH_TWEET != null && Statics.POST_PUBLISH_TWEET == true) {
					Statics.POST_PUBLISH_TWEET = false;
					mTwitterIcon.setImageResource(R.drawable.twitter_btn);										
				}
				else {
				    if (getAccount() == null) {
				        showAlert(R.string.login_required, R.string.require_reauth);
				    }
				    else {
    					//We can tweet if the project hasn't been published to twitter yet
    					if (mProject.getSocialState() != null && mProject.getSocialState().contains(SOCIAL_STATE.TWITTER.name())) {
    					    
    					}
    					else if (!isTwitterLoggedInAlready()) {
    					    initiateTwitterConnect();       					    
    					}
    					else {
    				        // The user is logged in to Twitter, but no identity is stored yet, so
    				        // the Twitter account is first registered with the server.
    				        SocialIdentity identity = getSocialIdentity(SocialType.Twitter);
    				        if (identity == null) {
    				            
    				            AsyncApiResponseHandlerWithMessage<SocialIdentity[]> handler = new AsyncApiResponseHandlerWithMessage<SocialIdentity[]>(){
                                    @Override
                                    public void onSuccess(SocialIdentity[] t, String message) { 
                                        // The identities the server returns replace the stored
                                        // ones. onTwitterRegisterSuccess is then reused to switch
                                        // the toggle on.
                                        setSocialIdentities(t);
                                        onTwitterRegisterSuccess();
                                    }
                                    @Override
                                    public void onFail(ApiResponse api, String rawResponse) { 
                                        // The progress dialog is dismissed before any branch, so
                                        // every failure clears it. A null response or null raw
                                        // text ends here with no message.
                                        connectionProgressDialog.dismiss();
                                        if (api == null || rawResponse == null) {
                                            return;
                                        }
                                        else {
                                            Log.e(TAG, rawResponse);
                                            // invalid_credentials and not_found mean the Twitter
                                            // account is not linked to a registered account. Every
                                            // other status gets the generic "try again" message.
                                            if (api != null && (api.getStatus() == ResultCode.invalid_credentials || api.getStatus() == ResultCode.not_found)) {
                                                showAlert("Mixbit Error", "Your Twitter account is not associated with Mixbit.  Please register a MixBit account or log in using Facebook or Google+");                                              
                                            }
                                            else {
                                                showAlert("Mixbit Error", "Unable to add Twitter to your Mixbit account.  Please try again later");
                                            }
                                        }                                        
                                    }
                                };

                                registerTwitterImpl(handler);  				            
    				        }
    				        else {                                      				        
          							Statics.POST_PUBLISH_TWEET = true;
          							mTwitterIcon.setImageResource(R.drawable.twitter_btn_press);      					        
    				        }
    					}
				    }
				}				
			}        	
        });
         
        // Both this button and the venue label open ActivityLocation with LOCATION_REQUEST_CODE;
        // the label is refreshed in onActivityResult.
        mNameTheLocationBtn = findViewById(R.id.name_the_location_btn);
        mNameTheLocationBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent mapIntent = new Intent(ActivityPublish.this, ActivityLocation.class);					
				startActivityForResult(mapIntent, LOCATION_REQUEST_CODE);				
			}			
		});
        
		mVenueName = (TextView) findViewById(R.id.venue_name);		 
		String venueName = mProject.getVenueTitle();		
		// A project with no venue keeps whatever text the layout gives the label.
		if (venueName != null) {
			mVenueName.setText(venueName);
		}
    	mVenueName.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent mapIntent = new Intent(ActivityPublish.this, ActivityLocation.class);					
				startActivityForResult(mapIntent, LOCATION_REQUEST_CODE);						
			}    		
    	});
    	
    	mAnonymousIcon = findViewById(R.id.anonymous_identity_icon);
    	
        mPublishBtn = (ImageView) findViewById(R.id.publish_btn);
        mPublishBtn.setOnTouchListener(new OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event) {         
           // Swaps the button image on press and release. Returning false lets the event go on, so
           // the click listener below still fires.
           final int action = MotionEventCompat.getActionMasked(event);
           if ( action ==   MotionEvent.ACTION_DOWN ) {
        	   mPublishBtn.setImageResource(R.drawable.publish_btn_press);
           } else if ( action ==   MotionEvent.ACTION_UP ) {        	   
        	   mPublishBtn.setImageResource(R.drawable.publish_btn);       	   
           }                    
           return false;
        }
        });        
       mPublishBtn.setOnClickListener(new OnClickListener() {           
           @Override
            public void onClick(View v) {
        	   
        	   // The typed title is saved before any check, so it is kept even when publishing is
        	   // then blocked.
        	   mProject.setProjectTitle(mProjectTitleEditText.getText().toString());
        	   mProjectManager.updateLocalProject(mProject);
        	   // The checks run in this order and stop at the first failure. Each failing check
        	   // shows its own alert, so the user sees one problem at a time.
        	   if (!checkForNonPublicProject(mProject)) {
        	       return;
        	   }
        	   if (!checkTotalClipNumber(mProject.getClips().size())) {        		   
        		   return;
        	   } else if (!checkClipDurations(mProject.getClips())) { 
        		   return;
        	   } else if (!checkPhotoVideoRatio(mProject.getClips())) {
        		   return;
        	   }
        	   // Email and password hash come from the account field and stay null without an
        	   // account.
        	   String email = null;
        	   if (account != null) {
        	       email = account.name;
        	   }
        	   String passwordHash = null;
        	   if (account != null) {
        	       passwordHash = accountManager.getPassword(account);
        	   }
        	   // When Statics.DEVICE_STATUS equals "V", a missing email or password hash blocks
        	   // publishing with the re-auth alert. Any other status skips this check.
        	   if (Statics.DEVICE_STATUS != null && Statics.DEVICE_STATUS.equals("V") && (Utils.isNullOrEmptyString(email) || Utils.isNullOrEmptyString(passwordHash))) {
        	       showAlert(R.string.login_required, R.string.require_reauth);
        	       return;
        	   } 
        	   // Nothing is published until the user confirms. The No button closes the dialog and
        	   // changes nothing.
        	   AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPublish.this);
               builder.setMessage(R.string.publish_your_project);
               builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                   @Override
                public void onClick(DialogInterface dialog, int which) {
                       // Record the chosen social networks on the project itself
                       if (Statics.POST_PUBLISH_POST_TO_WALL != null && Statics.POST_PUBLISH_POST_TO_WALL == true) {
                           // Share choices are added to a pipe-joined string, with a null state
                           // treated as empty. With no earlier state and Facebook plus Twitter on,
                           // the result is "|FACEBOOK|TWITTER".
                           mProject.setSocialState((mProject.getSocialState() == null ? "" : mProject.getSocialState()) + "|" + ActivityPublish.SOCIAL_STATE.FACEBOOK.name());
                       }
                       if (Statics.POST_PUBLISH_TWEET != null && Statics.POST_PUBLISH_TWEET == true) {
                           mProject.setSocialState((mProject.getSocialState() == null ? "" : mProject.getSocialState()) + "|" + ActivityPublish.SOCIAL_STATE.TWITTER.name());
                       }
                       if (Statics.POST_PUBLISH_TUMBLR != null && Statics.POST_PUBLISH_TUMBLR == true) {
                           mProject.setSocialState((mProject.getSocialState() == null ? "" : mProject.getSocialState()) + "|" + ActivityPublish.SOCIAL_STATE.TUMBLR.name());
                       }
                       // Only identities marked as default become publish identities. If that list
                       // joins to an empty string, the project's earlier identities are left as
                       // they are.
                       List<SocialIdentity> socialIdentities = getSocialIdentities();
                       List<SocialType> publishIdentities = new ArrayList<SocialType>();
                       
                       for (SocialIdentity si : socialIdentities) {
                           if (si.getDefaultIdentity()) {
                               publishIdentities.add(si.getSocialType());
                           }
                       }
                       
                       String identities = Utils.asStringList(publishIdentities);
                       
                       if (!Utils.isNullOrEmptyString(identities)) {
                           mProject.setIdentities(identities);
                       }
                       
                       
                       // The publish time is set on confirmation, and a null title becomes "" so
                       // the title extra below is never null.
                       Date now = new Date();
                       mProject.setTimePublished(now);
                       
                       if (mProject.getProjectTitle() == null) {
                           mProject.setProjectTitle("");
                       }
                       
                       // The project, with its share state, identities, time and title, is saved
                       // before UploadService starts.
                       mProjectManager.updateLocalProject(mProject);
                       
                       // UploadService gets only the project id and title as extras. Everything
                       // else about the project is saved beforehand.
                       Intent intent = new Intent(ActivityPublish.this, UploadService.class);
                       intent.putExtra("com.avos.mixbit.ProjectUUID", mProject.getProjectId());
                       intent.putExtra("com.avos.mixbit.projectTitle", mProject.getProjectTitle());
                       startService(intent);  
                       
                       // The uploading flag is set after the service starts and is saved again.
                       // isPublishedOrUploading then hides the publish button if this screen opens
                       // again.
                       mProject.setUploading(true);
                       mProjectManager.updateLocalProject(mProject);
                       
                       Intent mainIntent = new Intent(ActivityPublish.this, MainActivity.class);
                       // CLEAR_TOP brings back an existing MainActivity above which this screen
                       // sits. The extra names the local projects fragment for it to load.
                       mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                       mainIntent.putExtra("com.avos.mixbit.MainActivity.LOAD_FRAGMENT_NAME", "LOCAL_PROJECTS_FRAGMENT");
                       startActivity(mainIntent);
                   }
               });
               builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {}
               });
               AlertDialog dialog = builder.create();
               dialog.show();
             }
       });
       
        // The title field is assigned after the publish listener is created. That listener only
        // reads the field on click, after onCreate has finished.
        mProjectTitleEditText = (EditText) findViewById(R.id.playback_project_title_edit_text);
        mProjectTitleEditText.setText(mProject.getProjectTitle());
        mProjectTitleEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, String.format("%d", actionId));
                // Either the IME Done action or an Enter key event saves the title, hides the
                // keyboard and clears focus. Returning false leaves the default editor handling in
                // place.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {                      
                    // Set project title in project
                    mProject.setProjectTitle(mProjectTitleEditText.getText().toString());
                    mProjectManager.updateLocalProject(mProject);
                    
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mProjectTitleEditText.clearFocus();
                }                
                
              return false;
            }
        });

       // A project that is already published or still uploading cannot be published again or
       // retitled. The other controls stay active.
       if (mProjectManager.isPublishedOrUploading(mProject)) {
           mPublishBtn.setVisibility(View.INVISIBLE);
           mProjectTitleEditText.setEnabled(false);
       }
       
       mCloseImgBtn = (ImageView) findViewById(R.id.close_img);
       // Close jumps back to the main screen's local projects list; the review button further down
       // just finishes this screen.
       mCloseImgBtn.setOnClickListener(new View.OnClickListener() {
           @Override
        public void onClick(View v) {
               Intent mainIntent = new Intent(ActivityPublish.this, MainActivity.class);
               mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               mainIntent.putExtra("com.avos.mixbit.MainActivity.LOAD_FRAGMENT_NAME", "LOCAL_PROJECTS_FRAGMENT");
               startActivity(mainIntent);
           }
        });    
       
        mToReviewBtn = (ImageView) findViewById(R.id.to_review_btn);
        mToReviewBtn.setOnClickListener(new OnClickListener(){
    		@Override
    		public void onClick(View v) {
                finish();                 
            }
        });
        
        mToReviewBtn.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {         
               final int action = MotionEventCompat.getActionMasked(event);
               if ( action ==   MotionEvent.ACTION_DOWN ) {
            	   mToReviewBtn.setImageResource(R.drawable.to_review_btn_press);
               } else if ( action ==   MotionEvent.ACTION_UP ) {        	   
            	   mToReviewBtn.setImageResource(R.drawable.to_review_btn);       	   
               }                    
               return false;
            }
            });        
 
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The identity avatars are redrawn on every resume, so a change made in ActivityIdentity
        // (opened from the "publish as" row) shows on return.
        displayIdentities();
    }
    
    /**
     * Blocks publishing only when there is no account and the project is LIMITED. A registered
     * user, or a public project, always passes.
     */
    private boolean checkForNonPublicProject(Project project) {
        boolean result = true;
        if (getAccount() == null) {
            if (project.getPublishState() != null && project.getPublishState().equalsIgnoreCase(PUBLISH_STATE.LIMITED.name())){
                showAlert(getString(R.string.error), getString(R.string.publish_error_limited_without_registration));
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Counts clips whose origin is PHOTO; every other clip, including one with a null origin,
     * counts as a video. Publishing needs at least two videos per photo. For example, 10 clips
     * with 4 photos leave 6 videos, 8 are needed, so the alert asks for 2 more. A project with no
     * photos, or an empty one, passes.
     */
    private boolean checkPhotoVideoRatio(List<Clip> clips) {
    	int numOfClips = clips.size();
    	int photoCount = 0;
    	boolean result = true;
    	
    	for (Clip clip : clips) {    
    		if (clip.getOrigin() != null && clip.getOrigin().equalsIgnoreCase(ClipOrigin.PHOTO.name())) {
    			photoCount += 1;
    		}
    	}
    	
    	if (photoCount != 0 && photoCount * 2 > (numOfClips - photoCount)) {
    		// The shortfall is twice the photo count minus the video count. The plural "s" is
    		// added only when more than one video is missing.
    		int numOfVideosNeeded = photoCount * 2 - (numOfClips - photoCount);
    		showAlert(getString(R.string.error), String.format("You must have twice as many videos as pictures to upload your project. Please add %d more video%s.", numOfVideosNeeded, numOfVideosNeeded > 1 ? "s" : ""));
    		result = false;
    	}
    	return result;
    }
    
    /**
     * Returns true for any count up to and including MAX_NUM_OF_CLIPS. The alert gives the number
     * of clips to remove.
     */
    private boolean checkTotalClipNumber(int numOfClips) {
    	boolean result = false;
    	if (numOfClips > MAX_NUM_OF_CLIPS) {
    		
    		showAlert(getString(R.string.error), String.format("There are more than %d clips, please remove %d clips.", MAX_NUM_OF_CLIPS, numOfClips - MAX_NUM_OF_CLIPS));
    	} else {
    		result = true;
    	}
    	return result;
    }
    
    /**
     * Walks mProject's clips and reads each file's duration through MediaMetadataRetriever, using
     * 1-based clip numbers for the messages. Too-long and too-short clips are collected into two
     * lists and reported together. Any exception stops the walk with its own alert and returns
     * false; that includes an unreadable file and parseLong getting a null duration. For example,
     * clips of 17000 ms and 500 ms give "Clip 1" as too long and "Clip 2" as too short.
     */
    private boolean checkClipDurations(List<Clip> clips) {
    	boolean result = false;
    	boolean hasClipTooLong = false;
    	boolean hasClipTooShort = false;
    	StringBuilder sbClipsTooLong = new StringBuilder(); 
    	StringBuilder sbClipsTooShort = new StringBuilder(); 
    	int clipNumber = 0;
    	for (Clip clip : mProject.getClips()) {    		
    		clipNumber += 1;    		
    		try {
    			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    			String path = mProjectManager.getAbsoluteFilename(mProject, clip);
    			mmr.setDataSource(path);        
                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mmr.release();
    			long durationMilli = Long.parseLong(duration);
    			// A clip fails only when it runs more than 300 ms past the 16000 ms limit, so it
    			// must be over 16300 ms.
    			if (durationMilli - MAX_CLIP_DURATION_IN_MILLISEC > 300) {
    				if (!hasClipTooLong) {
    					// The first entry has no separator, and later ones are prefixed with " ,
    					// ", giving "Clip 1 , Clip 3".
    					sbClipsTooLong.append(String.format("Clip %d", clipNumber));
    				} else {
    					sbClipsTooLong.append(String.format(" , Clip %d", clipNumber));
    				}
    				hasClipTooLong = true;
    			}
    			// Any clip under 700 ms is too short. One clip can be in only one of the two
    			// lists, since no duration is both over 16300 and under 700.
    			if (durationMilli < 700) {
    				if (!hasClipTooShort) {
    					sbClipsTooShort.append(String.format("Clip %d", clipNumber));
    				} else {
    					sbClipsTooShort.append(String.format(" , Clip %d", clipNumber));
    				}
    				hasClipTooShort = true;
    			}
    		} catch (Exception e) {
    			String msg = String.format("Failed to extract the following clip's duration for duration check. Please delete it from the project and publish again.\nClip %d\n%s", clipNumber, e.getMessage() == null ? "" : e.getMessage());
    			showAlert("Error", msg);
    			return result;
    		}
    	}
    	if (hasClipTooLong || hasClipTooShort) {
    		// Both problems share one alert, long clips first and then short clips, each put into
    		// its own string resource as a format argument.
    		StringBuilder sbMessage = new StringBuilder();
    		if (hasClipTooLong) {
    			sbMessage.append(String.format(this.getString(R.string.publish_error_clip_too_long), sbClipsTooLong.toString()));    			
    			sbMessage.append("\n");
    		}
    		
    		if (hasClipTooShort) {
    			sbMessage.append(String.format(this.getString(R.string.publish_error_clip_too_short), sbClipsTooShort.toString()));    			
    		}
    		showAlert(this.getString(R.string.error), sbMessage.toString());
    	}
    	// Result is true only if neither list got an entry.
    	if (!hasClipTooLong && !hasClipTooShort) {
    		result = true;
    	}
    	return result;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only the location request is handled, and resultCode is not checked. The label is
        // re-read from mProject's venue title, and a null title leaves the label unchanged.
        if (requestCode == LOCATION_REQUEST_CODE) {        	
        	if (mProject.getVenueTitle() != null) {
        		mVenueName.setText(mProject.getVenueTitle());
        	}
        }
    }
        
    /**
     * Loads the current project if none is held yet, and otherwise returns the one this screen has
     * been editing.
     */
    public Project getCurrentProject() {
       if (mProject == null) {
          mProject = mProjectManager.getLocalCurrentProject();
       }
       return mProject;    	
    }
            
    @Override
    protected LoginConnectType getLoginOrConnect() {
        // This screen connects social accounts to an existing session; it does not log in.
        return LoginConnectType.CONNECT;
    }

    @Override
    protected String getActivityNameForOauth() {
        // The simple class name identifies this screen in the OAuth flow.
        return ActivityPublish.class.getSimpleName();
    }

    @Override
    protected String getGooglePlusScope() {
        return "oauth2: https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
    }

    /**
     * Left empty: when these Facebook steps fail, the toggle stays off and no message is shown
     * here.
     */
    @Override
    protected void onFacebookOAuthSessionStateChangeException() {
        
    }    

    @Override
    protected void onFacebookMeRequestFailure() {
                
    }

    @Override
    protected void onFacebookMeRequestSuccess() {
        // Moved onto the UI thread because the icon view is changed along with the flag.
        runOnUiThread(new Runnable() {
            public void run() {
                Statics.POST_PUBLISH_POST_TO_WALL = true;
                mFacebookIcon.setImageResource(R.drawable.facebook_btn_press);
            }
        });        
    }  
    
    @Override
    protected void onTwitterRegisterFailure() {
        
    }

    @Override
    protected void onTwitterRegisterSuccess() {
        // Sets the Twitter flag and icon on the UI thread. This is called both by the connect flow
        // and by the register handler in onCreate.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTwitterIcon.setImageResource(R.drawable.twitter_btn_press);                           
                Statics.POST_PUBLISH_TWEET = true;                                
            }});        
    }

    @Override
    protected void onTumblrRegisterSuccess() {
        // Switches on the Tumblr toggle on the UI thread once the Tumblr connect flow succeeds.
        runOnUiThread(new Runnable() {            
            @Override
            public void run() {
                mTumblrIcon.setImageResource(R.drawable.tumblr_btn_press);                           
                Statics.POST_PUBLISH_TUMBLR = true;                                
            }
        });        
    }

    @Override
    protected void onTumblrRegisterFailure() {
    }
    
    /**
     * Publish visibility is stored on the project by enum name.
     */
    public enum PUBLISH_STATE {
        PUBLIC,
        LIMITED;
        
        /**
         * Unlike the equalsIgnoreCase checks in onCreate, this match is exact and case-sensitive:
         * "LIMITED" gives true, but "limited", null or "" give false.
         */
        public static boolean isLimited(String s) {
            if (!Utils.isNullOrEmptyString(s)) {
                if (PUBLISH_STATE.LIMITED.name().compareTo(s) == 0) {
                    return true;
                }
            }
            
            return false;
        }
    }        

    /**
     * These names are added to the project's pipe-joined social state. The Twitter toggle checks
     * that string with contains to see whether the project already has TWITTER.
     */
    public enum SOCIAL_STATE {        
        FACEBOOK,
        TWITTER,
        TUMBLR;                        
    }
    
    public enum IDENTITY {        
        FACEBOOK,
        TWITTER,
        TUMBLR, 
        GOOGLE;                        
    }
    
    enum Orientation {
    	PORTRAIT,
    	LANDSCAPE
    }
    
    /**
     * Removes an identity icon from the layout entirely, rather than just making it invisible.
     */
    private void hideIdentity(int identityIconId) {
        View icon = findViewById(identityIconId);
        icon.setVisibility(View.GONE);
    }
    
    /**
     * Shows one identity's avatar inside its icon view. A non-empty URL is downloaded on the
     * shared thread pool, so several avatars can load at once; otherwise a placeholder is shown.
     * The icon is made visible either way.
     */
    private void displayIdentity(SocialIdentity id, int identityIconId) {
        View icon = findViewById(identityIconId);
        
        String profileImageUrl = id.getProfileImageUrl();
        
        ImageView avatar = (ImageView) icon.findViewById(R.id.avatar_icon);
        
        if (!Utils.isNullOrEmptyString(profileImageUrl)) {
            new DownloadImageTask(avatar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profileImageUrl);
        } else {
            avatar.setImageResource(R.drawable.avatar_loading);
        }
        
        icon.setVisibility(View.VISIBLE); 
    }
    
    private void displayIdentities() {
        // Everything starts hidden, so an identity shown on an earlier resume disappears if it is
        // no longer a default.
        mAnonymousIcon.setVisibility(View.GONE);
        
        hideIdentity(R.id.twitter_identity_icon);
        hideIdentity(R.id.facebook_identity_icon);
        hideIdentity(R.id.googleplus_identity_icon);
        hideIdentity(R.id.tumblr_identity_icon);
        
        List<SocialIdentity> socialIdentities = getSocialIdentities();
        
        // A null or empty identity list shows only the anonymous icon.
        if (socialIdentities != null && socialIdentities.size() != 0) {
            // Identities are keyed by social type, so if two share a type the later one in the
            // list wins.
            HashMap<SocialType, SocialIdentity> map = new HashMap<SocialType, SocialIdentity>();
            
            boolean isAnonymous = true;
            
            for (SocialIdentity id : socialIdentities) {
                map.put(id.getSocialType(), id);
                if (id.getDefaultIdentity()) {
                    isAnonymous = false;
                }
            }
            
            // When identities exist but none is marked as default, only the anonymous icon is
            // shown and no avatars are drawn.
            if (isAnonymous) {
                mAnonymousIcon.setVisibility(View.VISIBLE);
                return;
            }
            
            // From here each default identity is shown under its own icon. The else branches hide
            // an icon that is already hidden, so non-default identities stay hidden.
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
        } else {
            mAnonymousIcon.setVisibility(View.VISIBLE);
        }
    }
}
