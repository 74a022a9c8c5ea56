/*
 * Lists the user's linked Twitter, Facebook, Google and Tumblr identities and lets each be marked
 * as a default, with an extra anonymous box that is ticked when none is. Any box tap runs
 * setDefaultSocialIdentitiesImpl. That method copies the box states onto the list returned by
 * getSocialIdentities, stores the list, sends the chosen types to the server and redraws.
 * displayIdentities takes the reverse path, from the stored list to the views, and runs on every
 * resume. A successful server reply overwrites the stored list; a failed one is dropped.
 */
package com.avos.mixbit;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandler;
import com.avos.mixbit.api.domain.SocialIdentity;
import com.avos.mixbit.api.domain.SocialType;
import com.avos.mixbit.utils.DownloadImageTask;
import com.avos.mixbit.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityIdentity extends AvosBaseActivity {
	static final String TAG = ActivityIdentity.class.getSimpleName();
	
	private TextView mTwitterUsername;
	private TextView mFacebookUsername;
	private TextView mGooglePlusUsername;
	private TextView mTumblrUsername;

	private ImageView mTwitterAvatar;
	private ImageView mFacebookAvatar;
	private ImageView mGooglePlusAvatar;
	private ImageView mTumblrAvatar;

	private View mTwitterLayout;
	private View mFacebookLayout;
	private View mGooglePlusLayout;
	private View mTumblrLayout;

	/**
	 * Each network switch shows and sets whether its network is a default identity;
	 * mAnonymousSwitch mirrors the case where none is.
	 */
	private CheckBox mTwitterSwitch;
	private CheckBox mFacebookSwitch;
	private CheckBox mGooglePlusSwitch;
	private CheckBox mTumblrSwitch;
	private CheckBox mAnonymousSwitch;

	private ImageView mBackToProjects;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_identity);

		mBackToProjects = (ImageView)findViewById(R.id.back_to_projects);
		mBackToProjects.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityIdentity.this.finish();
			}
		});


		mTwitterLayout = findViewById(R.id.identities_twitter_layout);
		mTwitterAvatar = (ImageView)findViewById(R.id.twitter_icon);
		mTwitterUsername = (TextView)findViewById(R.id.twitter_username);
		mTwitterSwitch = (CheckBox)findViewById(R.id.twitter_checkbox);
		mTwitterSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setDefaultSocialIdentitiesImpl();
			}
		});

		mFacebookLayout = findViewById(R.id.identities_facebook_layout);
		mFacebookAvatar = (ImageView)findViewById(R.id.facebook_icon);
		mFacebookUsername = (TextView)findViewById(R.id.facebook_username);
		mFacebookSwitch = (CheckBox)findViewById(R.id.facebook_checkbox);
		mFacebookSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setDefaultSocialIdentitiesImpl();
			}
		});

		mGooglePlusLayout = findViewById(R.id.identities_googleplus_layout);
		mGooglePlusAvatar = (ImageView)findViewById(R.id.googleplus_icon);
		mGooglePlusUsername = (TextView)findViewById(R.id.googleplus_username);
		mGooglePlusSwitch = (CheckBox)findViewById(R.id.googleplus_checkbox);
		mGooglePlusSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setDefaultSocialIdentitiesImpl();
			}
		});

		mTumblrLayout = findViewById(R.id.identities_tumblr_layout);
		mTumblrAvatar = (ImageView)findViewById(R.id.tumblr_icon);
		mTumblrUsername = (TextView)findViewById(R.id.tumblr_username);
		mTumblrSwitch = (CheckBox)findViewById(R.id.tumblr_checkbox);
		mTumblrSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setDefaultSocialIdentitiesImpl();
			}
		});

		mAnonymousSwitch = (CheckBox)findViewById(R.id.anonymous_checkbox);
		mAnonymousSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each network switch goes through setCheckbox with false before the save below
				// reads their checked states; with all four cleared, the list sent is empty.
				setCheckbox(mTwitterSwitch, false);
				setCheckbox(mFacebookSwitch, false);
				setCheckbox(mGooglePlusSwitch, false);
				setCheckbox(mTumblrSwitch, false);
				setDefaultSocialIdentitiesImpl();
			}
		});
	}

	/**
	 * Linear scan for the first identity of the given type; returns its index, or null when the
	 * type is absent or the list is empty. Enum constants are singletons, so == compares types
	 * correctly.
	 */
	private Integer find(List<SocialIdentity> socialIdentities, SocialType socialType) {
		Integer idx = null;
		for (int i = 0; i < socialIdentities.size(); i++) {
			if (socialIdentities.get(i).getSocialType() ==  socialType) {
				idx = i;
				break;
			}
		}

		return idx;
	}

	private void setDefaultSocialIdentitiesImpl() {
		List<SocialType> defaultIdentityList = new ArrayList<SocialType>();
		List<SocialIdentity> socialIdentities = getSocialIdentities();
		// switches and socialTypesForSwitches are parallel lists: index i of one must match the
		// network at index i of the other, so both must change together.
		List<CheckBox> switches = Utils.asList(
				mTwitterSwitch, mFacebookSwitch, mGooglePlusSwitch, mTumblrSwitch);
		List<SocialType> socialTypesForSwitches = Utils.asList(
				SocialType.Twitter, SocialType.Facebook, SocialType.Google, SocialType.Tumblr);
		for (int i = 0; i < switches.size(); i++) {
			Integer idx = find(socialIdentities, socialTypesForSwitches.get(i));
			// A checked type goes into the request even when no linked identity of that type is
			// found; e.g. with Twitter and Tumblr checked the request is [Twitter, Tumblr].
			if (switches.get(i).isChecked()) {
				defaultIdentityList.add(socialTypesForSwitches.get(i));
			}
			// Only identities already in the list are updated; unchecked ones get false, so their
			// default flag is cleared locally before the server answers.
			if (idx != null) {
				SocialIdentity si = socialIdentities.get(idx);
				si.setDefaultIdentity(switches.get(i).isChecked());
			}
		}
		// Stored before the request so the redraw below reflects the taps at once instead of
		// waiting for the server.
		setSocialIdentities(socialIdentities);
		getMixbitApi().setDefaultSocialIdentitiesAsync(defaultIdentityList,
				new AsyncApiResponseHandler<SocialIdentity[]>() {

					@Override
					public void onSuccess(SocialIdentity[] result) {
						// The server's list replaces the local one; the views pick it up on the
						// next displayIdentities run, such as in onResume.
						setSocialIdentities(result);
					}

					@Override
					public void onFail(ApiResponse api, String rawResponse) {
						// failures are ignored
					}
				});
		// Called from click handlers on the UI thread, runOnUiThread runs displayIdentities at
		// once, using the locally updated list.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayIdentities();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws from the stored identities each time the screen comes to the front, so a list
		// stored while it was hidden is shown.
		displayIdentities();
	}

	private void displayIdentities() {
		List<SocialIdentity> socialIdentities = getSocialIdentities();
		// Starts true and is ANDed with the negation of each default flag, so it stays true for a
		// null or empty list or when no identity is a default.
		boolean isAnonymous = true;
		if (!Utils.isNullOrEmptyList(socialIdentities)) {
			// Keyed by type, so if two identities share a type the later one wins. Rows for types
			// absent from the map are not touched here.
			HashMap<SocialType, SocialIdentity> map = new HashMap<SocialType, SocialIdentity>();
			for (SocialIdentity id : socialIdentities) {
				map.put(id.getSocialType(), id);
				isAnonymous &= !id.getDefaultIdentity();
			}

			if (map.containsKey(SocialType.Twitter)) {
				SocialIdentity id = map.get(SocialType.Twitter);
				mTwitterUsername.setText(id.getName());
				final String profileImageUrl = id.getProfileImageUrl();
				if (!Utils.isNullOrEmptyString(profileImageUrl)) {
					// The thread-pool executor lets the avatar downloads run in parallel rather
					// than one after another on AsyncTask's serial default.
					new DownloadImageTask(mTwitterAvatar).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, profileImageUrl);
				}
				// The box reflects the stored flag; setChecked does not fire the click listener,
				// so redrawing sends no request.
				mTwitterSwitch.setChecked(id.getDefaultIdentity());
				mTwitterLayout.setVisibility(View.VISIBLE);
			}

			if (map.containsKey(SocialType.Facebook)) {
				SocialIdentity id = map.get(SocialType.Facebook);
				mFacebookUsername.setText(id.getName());
				final String profileImageUrl = id.getProfileImageUrl();
				if (!Utils.isNullOrEmptyString(profileImageUrl)) {
					new DownloadImageTask(mFacebookAvatar).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, profileImageUrl);
				}
				mFacebookSwitch.setChecked(id.getDefaultIdentity());
				mFacebookLayout.setVisibility(View.VISIBLE);
			}

			if (map.containsKey(SocialType.Google)) {
				SocialIdentity id = map.get(SocialType.Google);
				mGooglePlusSwitch.setChecked(true);
				mGooglePlusUsername.setText(id.getName());
				final String profileImageUrl = id.getProfileImageUrl();
				if (!Utils.isNullOrEmptyString(profileImageUrl)) {
					new DownloadImageTask(mGooglePlusAvatar).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, profileImageUrl);
				}
				mGooglePlusSwitch.setChecked(id.getDefaultIdentity());
				mGooglePlusLayout.setVisibility(View.VISIBLE);
			}

			if (map.containsKey(SocialType.Tumblr)) {
				SocialIdentity id = map.get(SocialType.Tumblr);
				mTumblrSwitch.setChecked(true);
				mTumblrUsername.setText(id.getName());
				final String profileImageUrl = id.getProfileImageUrl();
				if (!Utils.isNullOrEmptyString(profileImageUrl)) {
					new DownloadImageTask(mTumblrAvatar).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, profileImageUrl);
				}
				mTumblrSwitch.setChecked(id.getDefaultIdentity());
				mTumblrLayout.setVisibility(View.VISIBLE);
			}
		}

		// Set after the branch from isAnonymous, so it is also updated when the list is null or
		// empty.
		mAnonymousSwitch.setChecked(isAnonymous);
	}
}
