/*
 * Base activity that other screens extend to share app-wide state and helpers. onCreate stores
 * itself in a static current-activity field and loads the first account of the app's account type.
 * It also builds a shake detector whose dialog offers to email a filtered logcat, and measures the
 * display and its natural orientation. On its first run it creates the single shared MixbitApi,
 * whose Contexter returns the activity most recently created. Shake listening follows
 * onResume/onPause, and analytics follow onStart/onStop. Static fields (API client, OAuth consumer
 * and provider, cached social identities, back-navigation flag) are shared by all subclasses,
 * while the account and social identity helpers persist through AccountManager and one shared
 * preferences file.
 */
package com.avos.mixbit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.avos.mixbit.api.datalayer.GlobalGson;
import com.avos.mixbit.api.domain.SocialIdentity;
import com.avos.mixbit.api.domain.SocialType;
import com.avos.mixbit.api.domain.VideoUser;
import com.avos.mixbit.serverconnection.ApiConfig;
import com.avos.mixbit.serverconnection.MixbitApi;
import com.avos.mixbit.utils.LogUtils;
import com.avos.mixbit.utils.StreamUtils;
import com.avos.mixbit.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.Contexter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public abstract class AvosBaseActivity extends FragmentActivity {

	protected final static String TAG = AvosBaseActivity.class.getSimpleName();
	/**
	 * Created by the first onCreate in the process and then reused by every activity, since it is
	 * static.
	 */
	private static MixbitApi MIXBIT_API = null;
	/**
	 * Set by each onCreate to the activity being created; read by getCurrentActivity and by the
	 * API's Contexter.
	 */
	private static AvosBaseActivity CURRENT_ACTIVITY = null;
	/**
	 * Built lazily by getTumblrOauthConsumer and set back to null by resetTumblr; being static,
	 * every activity sees the same instance.
	 */
	private static CommonsHttpOAuthConsumer TUMBLR_OAUTH_CONSUMER = null;
	private static OAuthProvider TUMBLR_OAUTH_PROVIDER = null;
	/**
	 * In-memory cache of the persisted social identities; null means not loaded yet. Filled by
	 * getSocialIdentities or setSocialIdentities.
	 */
	private static List<SocialIdentity> SOCIAL_IDENTITIES = null;

	/**
	 * One-shot flag that isBackButtonNavigationClearState reads and resets; static, so it is
	 * shared across activities.
	 */
	protected static Boolean ON_BACK = false;

	protected AccountManager accountManager = null;
	/**
	 * First account of type com.avos.mixbit, or null when none exists; changed by setAccount,
	 * clearAccount and refreshAccount.
	 */
	protected Account account = null;
	protected String deviceId = null;

	/**
	 * Default display size in pixels, captured in onCreate.
	 */
	private int mWidth, mHeight;
	/**
	 * Natural orientation of the device (portrait or landscape), not its current orientation.
	 */
	private int mDefaultOrientation;
	/**
	 * 0 on devices that are naturally portrait, 270 otherwise; see computeOrientationAdjustment.
	 */
	private int mOrientationAdjustment;

	private ShakeDetector mShakeDetector;
	private SensorManager mSensorManager;
	/**
	 * Time in ms when the user muted the shake dialog; 0 means not muted.
	 */
	private long lastShakeTime = 0; 
	/**
	 * Keeps a second shake from opening another dialog while one is already showing.
	 */
	private boolean mIsDialogShown;

	/**
	 * May return an activity other than the caller, or null before any onCreate has run.
	 */
	public static AvosBaseActivity getCurrentActivity() {
		return CURRENT_ACTIVITY;
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Returns the current flag and clears it, so only the first caller after it is set gets true.
	 */
	public Boolean isBackButtonNavigationClearState() {
		Boolean ret = ON_BACK;
		ON_BACK = false;
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first so the Contexter built below finds a non-null activity.
		AvosBaseActivity.CURRENT_ACTIVITY = this;

		deviceId = Utils.getAndroidUDID(this);

		// now getting the account information
		accountManager = AccountManager.get(this);
		// When several accounts exist, only the first is used.
		Account[] accounts = accountManager.getAccountsByType("com.avos.mixbit");

		if(accounts != null && accounts.length > 0 ){
			account = accounts[0];
		}
		
		// handling the shake event
		mShakeDetector = new ShakeDetector(
				new ShakeDetector.OnShakeListener() {

					@Override
					public void onShake() {
						// Shows the dialog only if no mute is set or the 10-minute mute
						// (10*60*1000 = 600000 ms) has passed, and no shake dialog is open. For
						// example, after a mute at t=0, a shake at 5 min is ignored and one at 11
						// min shows the dialog.
						if((lastShakeTime <= 0 || (new Date().getTime() - lastShakeTime > 10*60 * 1000)) && !mIsDialogShown){
							mIsDialogShown = true;
							AlertDialog.Builder builder = new AlertDialog.Builder(AvosBaseActivity.this);
							builder.setMessage(R.string.dialog_send_log).
							setPositiveButton(R.string.dialog_send, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int id) {
									// Sending clears any mute, so the next shake asks again.
									lastShakeTime = 0;
									emailLogcat();
									mIsDialogShown = false;									
								}
							}).setNeutralButton(R.string.dialog_not_for_10_min, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Starts the 10-minute mute window that the shake check tests.
									lastShakeTime = new Date().getTime();
									mIsDialogShown = false;
								}
							})
							.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									lastShakeTime = 0;
									mIsDialogShown = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									// Back-button dismissal leaves lastShakeTime unchanged and
									// only allows a new dialog.
									mIsDialogShown = false;
								}
							});
							AlertDialog dialog = builder.create();
							dialog.show();							
						}
					}
				});

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mIsDialogShown = false;

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		mWidth = size.x;
		mHeight = size.y;

		// The display orientation is NOT the same as the configuration orientation.
		mDefaultOrientation = getDeviceDefaultOrientation(display);
		// Derived from the natural orientation, so it does not depend on how the device is held
		// now.
		mOrientationAdjustment = computeOrientationAdjustment(mDefaultOrientation);

		// set MixbitApi
		if (MIXBIT_API == null) {
			// create a contexter that returns the appropriate activity
			Contexter contexter = new Contexter() {
				@Override
				public Context getActiveContext() {
					return AvosBaseActivity.getCurrentActivity();
				}
			};

			// Runs only when no API exists yet, so later activities reuse this instance and its
			// Contexter.
			MIXBIT_API = new MixbitApi("https://api.clipservice.example", Utils.getUserAgent(this), true, contexter);
			MIXBIT_API.setSilentReauthCallback(new MixBitApiServiceCallback(MIXBIT_API, contexter));
		}
	}

	/*
	 * Returns orientation value adjust in order to rotate landscape back to portrait,
	 * assuming the right hand side is next to a landscape's bottom edge.
	 */
	protected int getOrientationAdjustment() {
		return mOrientationAdjustment;
	}

	private static int computeOrientationAdjustment(int defaultOrientation) {
		// For example, a tablet whose natural orientation is landscape gets 270, and a phone gets
		// 0.
		return defaultOrientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 270;
	}

	private int getDeviceDefaultOrientation(Display defaultDiplay) {
		Configuration config = getResources().getConfiguration();

		/*
		 * Compute the rotation, since the device rotation can change at runtime (e.g. go to landscape
		 * for a game and the back to portrait), yet the default orientation of a device does not change.
		 */
		int rotation = defaultDiplay.getRotation();
		// The natural orientation is landscape only when rotation and configuration disagree:
		// rotation 0/180 while in landscape, or 90/270 while in portrait. For example, a tablet at
		// ROTATION_0 in landscape is landscape-natural, while a phone at ROTATION_90 in landscape
		// is portrait-natural. Any other case, an undefined orientation included, returns
		// portrait.
		if (!(((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
				config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
						config.orientation == Configuration.ORIENTATION_PORTRAIT))) {
			return Configuration.ORIENTATION_PORTRAIT;
		}
		else return Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister shake detector
		mSensorManager.unregisterListener(mShakeDetector);
	}

	@Override
	protected void onResume() {
		// Paired with the unregister in onPause, so accelerometer events arrive only while this
		// activity is resumed.
		super.onResume();
		// Register shake detector
		mSensorManager.registerListener(mShakeDetector,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);		
	}

	protected void showError(final String message) {
		// Posts to the UI thread, so background threads can call it; it uses the application
		// context and logs any Throwable instead of throwing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try 
				{
					Toast messageToast = Toast.makeText(getApplicationContext(), message,
							Toast.LENGTH_LONG);
					messageToast.show();
				} catch (Throwable t) {
					Log.e(TAG, "toast error", t);
				}
			}
		});
	}

	/**
	 * Builds a plain-text KEY=value report: app version (left out if the package lookup fails), OS
	 * release, brand, model and telephony device id. Optionally the filtered logcat follows, then
	 * an empty COMMENT= line and a separator.
	 */
	private String generateReport(boolean includeLogcat) {

		StringBuilder report = new StringBuilder();
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			report.append("APP_VERSION_NAME=" + pInfo.versionName + "\n");
			report.append("APP_VERSION_CODE=" + pInfo.versionCode + "\n");
		} catch (PackageManager.NameNotFoundException e) {
			// skip
		}
		report.append("ANDROID_VERSION=" + android.os.Build.VERSION.RELEASE + "\n");
		report.append("BRAND=" + android.os.Build.BRAND + "\n");
		report.append("PHONE_MODEL=" + android.os.Build.MODEL + "\n");

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		report.append("DEVICE_ID=" + tm.getDeviceId() + "\n");
		if(includeLogcat){
			report.append(getLogcat());	
		}		
		report.append("COMMENT=");

		report.append("\n-------------\n");

		return report.toString();

	}

	public int getWindowWidth() {
		return mWidth;
	}

	public int getWindowHeight() {
		return mHeight;
	}

	public int getDefaultOrientation() {
		return mDefaultOrientation;
	}

	public void showToast(final String text){
		// Like showError, but it uses this activity as the context and catches only Exception.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try 
				{
					Toast.makeText(AvosBaseActivity.this, text, Toast.LENGTH_LONG).show();
				}
				catch(Exception e)
				{
					Log.e(TAG, LogUtils.getStackTrace(e));
				}
			}
		});
	}

	public void showAlert(final String title, final String text){
		// Posts to the UI thread; the OK button only dismisses the dialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(AvosBaseActivity.this);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage(text);
					builder.setTitle(title);
					builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
							AlertDialog dialog = builder.create();
							dialog.show();
				}
				catch(Exception e)
				{
					Log.e(TAG, LogUtils.getStackTrace(e));
				}
			}
		});
	}

	public void showAlert(int title, int text) {
		// Resolves both string resources on the calling thread before delegating.
		showAlert(getString(title), getString(text));
	}

	public void showAlertAndFinish(final String title, final String text){
		// The activity finishes only when OK is pressed; cancelling the dialog with Back leaves it
		// open.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(AvosBaseActivity.this);
					builder.setMessage(text);
					builder.setTitle(title);
					builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					});
							AlertDialog dialog = builder.create();
							dialog.show();
				}
				catch(Exception e)
				{
					Log.e(TAG, LogUtils.getStackTrace(e));
				}
			}
		});
	}
	
	public MixbitApi getMixbitApi() {
		return MIXBIT_API;
	}

	/**
	 * Runs logcat in dump mode (-d exits after printing the buffer) with timestamps and keeps only
	 * lines containing the package name. It blocks the caller until the output is read; on
	 * IOException it returns whatever was collected so far, possibly an empty string.
	 */
	public static String getLogcat() {

		Process process;
		StringBuilder logData = new StringBuilder();

		try {

			process = Runtime.getRuntime().exec("logcat -d -v time");

			BufferedReader bufferedReader = new BufferedReader(
				    new InputStreamReader(process.getInputStream()));

			String line = "";

			while ((line = bufferedReader.readLine()) != null) {
				if (line.contains("com.avos.mixbit")) {
					logData.append(line + "\n");
				}
			}
			bufferedReader.close();
			process.destroy();

		} catch (IOException e) {

			e.printStackTrace();

		}
		return logData.toString();
	}

	/**
	 * Writes the filtered logcat to a timestamped file in the external cache directory, then opens
	 * a mailto VIEW intent. The subject names the manufacturer, model and device id, the body is
	 * the report and the file is the attachment. Any failure is printed and swallowed.
	 */
	public void emailLogcat(){

		try {

			String logcat = getLogcat();
			String model = Build.MODEL;

			String logCatFilename = "logcat_" + System.currentTimeMillis()
					+ ".txt";
			File out = new File(getExternalCacheDir(), logCatFilename);
			InputStream in = new ByteArrayInputStream(logcat.getBytes());
			FileOutputStream outStream = new FileOutputStream(out);
			StreamUtils.writeStreamToStream(in, outStream);

			Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:crash-report@clipservice.example"));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Android debug log for %s %s %s", Build.MANUFACTURER, model, Utils.getAndroidUDID(this)));
			// false keeps the logcat out of the body, since it already travels as the attachment.
			emailIntent.putExtra(Intent.EXTRA_TEXT, generateReport(false));
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(out));

			// Send
			startActivity(emailIntent);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}	
	
	/**
	 * Logs the hashes of the app's signing certificates
	 */
	protected void debugLogCerts() {
		Log.d("KeyHash (SHA1)", "calling debugLogCerts");
		try {
			PackageInfo info = getPackageManager().getPackageInfo("com.avos.mixbit", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				// For each signature, the Base64 of the first digest is logged and also shown in
				// an alert; the second digest of the same bytes is logged as colon-separated
				// uppercase hex.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				
				String base64Md5 = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.d("KeyHash (md5):", base64Md5);	
				showAlert("KeyHash (SHA1)", base64Md5);
				
					md = MessageDigest.getInstance("SHA1");
					md.update(signature.toByteArray());
				byte[] sha1Key = md.digest();

				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < sha1Key.length; i++) {
					// 0xFF & turns the signed byte into 0..255, and single-digit values get a
					// leading zero, so byte 0x0A becomes "0A:".
					String h = Integer.toHexString(0xFF & sha1Key[i]).toUpperCase();
					if (h.length() == 1)
						sb.append("0");
					sb.append(h).append(":");
				}
				int len = sb.length();
				// Drops the trailing colon; a digest is never empty, so len is at least 1.
				sb.setLength(len - 1);
				Log.d("KeyHash (SHA1)", sb.toString());			
			}
			Log.d("KeyHash (SHA1)", "finished calling debugLogCerts");			
		} catch (Exception e) {
			Log.e(TAG, LogUtils.getStackTrace(e));
		}
	}
	
	public void hideSoftKeyboard(View v) {
		InputMethodManager inputMethodManager = (InputMethodManager)v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Acts on whichever window v is attached to, through v's own context.
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public String getSharedPrefString(String key){
		// The same preferences file holds the login flags and social identities; a missing key
		// gives an empty string.
		SharedPreferences prefs = getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE);
		return  prefs.getString(key, "");
	}

	public String getAndroidId() {
		return deviceId;
	}

	public AccountManager getAccountManager() {
		return accountManager;
	}

	public Account getAccount() {
		return account;
	}

	/**
	 * With no account loaded, adds one from the username and password hash and then rereads the
	 * first account of the type. Otherwise it only replaces the stored password hash and keeps the
	 * existing account name.
	 */
	public void setAccount(VideoUser videoUser) {
		if (account == null) {
			accountManager.addAccountExplicitly(new Account(videoUser.getUsername(), "com.avos.mixbit"), videoUser.getPasswordHash(), null);
			Account[] accounts = accountManager.getAccountsByType("com.avos.mixbit");
			if(accounts != null && accounts.length > 0 ){
				account = accounts[0];
			}
		} else {
			accountManager.setPassword(account, videoUser.getPasswordHash());
		}
	}

	public void clearAccount() {
		// removeAccount runs asynchronously with no callback, while the local reference is cleared
		// at once.
		if (account != null) {
			accountManager.removeAccount(account, null, null);
			account = null;
		}
	}

	public void refreshAccount() {
		// Rereads AccountManager, so accounts added or removed by other code are picked up.
		account = null;
		Account[] accounts = accountManager.getAccountsByType("com.avos.mixbit");
		if(accounts != null && accounts.length > 0 ){
			account = accounts[0];
		}
	} 

	public boolean isTwitterLoggedInAlready() {
		// return twitter login status from Shared Preferences
		SharedPreferences prefs = getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE);
		// false when the flag was never written.
		return prefs.getBoolean("isTwitterLogedIn", false);
	}

	public boolean isTumblrLoggedInAlready() {
		SharedPreferences prefs = getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE);
		return prefs.getBoolean("tumblr_logged_in", false);
	}

	public CommonsHttpOAuthConsumer getTumblrOauthConsumer() {
		// Lazily creates one shared consumer from the configured key and secret.
		if(TUMBLR_OAUTH_CONSUMER == null) {
			TUMBLR_OAUTH_CONSUMER= new CommonsHttpOAuthConsumer(ApiConfig.TUMBLR_CONSUMER_KEY, ApiConfig.TUMBLR_CONSUMER_SECRET);
		}

		return TUMBLR_OAUTH_CONSUMER;
	}

	public OAuthProvider getTumblrOauthProvider() {
		// Lazily creates one shared provider from the request, access and authorize endpoints.
		if(TUMBLR_OAUTH_PROVIDER == null) {
			TUMBLR_OAUTH_PROVIDER = new DefaultOAuthProvider("https://www.tumblr.com/oauth/request_token",
					"https://www.tumblr.com/oauth/access_token/",
					"https://www.tumblr.com/oauth/authorize/?theme=android");
		}

		return TUMBLR_OAUTH_PROVIDER;
	}

	public void resetTumblr() {
		// The next getter calls build fresh instances.
		TUMBLR_OAUTH_CONSUMER = null;
		TUMBLR_OAUTH_PROVIDER = null;
	}

	public List<SocialIdentity> getSocialIdentities() {
		// Without an account, returns a new empty list and leaves the cache untouched. Otherwise
		// it parses the JSON array under social_identities once and caches the result. A missing,
		// unparsable or empty-array value caches an empty list, so the preference is not read
		// again until setSocialIdentities replaces the cache.
		if (!(getAccount() == null)) {
			if (SOCIAL_IDENTITIES == null) {
				SharedPreferences prefs = getSharedPreferences("com.avos.mixbit.MainActivity",Context.MODE_PRIVATE);
				String si = prefs.getString("social_identities", "");

				if (!Utils.isNullOrEmptyString(si)) {
					try {
						SocialIdentity[] idents = GlobalGson.getGson().fromJson(si, SocialIdentity[].class);
						if (idents != null && idents.length > 0) {
							SOCIAL_IDENTITIES = Utils.asList(idents);
						} else {
							SOCIAL_IDENTITIES = new ArrayList<SocialIdentity>();
						}
					}
					catch(Exception e)
					{
						SOCIAL_IDENTITIES = new ArrayList<SocialIdentity>();
					}
				}
				else
				{
					SOCIAL_IDENTITIES = new ArrayList<SocialIdentity>();
				}
			}

			return SOCIAL_IDENTITIES;
		}

		return new ArrayList<SocialIdentity>();
	}

	public SocialIdentity getSocialIdentity(SocialType socialType) {

		// Returns the first identity with a matching type, or null when none matches or no account
		// is loaded.
		List<SocialIdentity> socialIdentities = getSocialIdentities();

		for (SocialIdentity si : socialIdentities) {
			if (si.getSocialType() == socialType) {
				return si;
			}
		}

		return null;

	}

	public void setSocialIdentities(SocialIdentity[] socialIdentities) {
		setSocialIdentities(Utils.asList(socialIdentities));
	}

	/**
	 * Does nothing when no account is loaded. It copies the list into the cache and saves it as
	 * JSON, removing the key for a null or empty list; commit writes synchronously on the calling
	 * thread.
	 */
	public void setSocialIdentities(List<SocialIdentity> socialIdentities) {
		if(getAccount()!=null) {

			if (socialIdentities == null) {
				socialIdentities = new ArrayList<SocialIdentity>();
			}

			SOCIAL_IDENTITIES = new ArrayList<SocialIdentity>(socialIdentities);

			SharedPreferences.Editor e = getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE).edit();

			if (!Utils.isNullOrEmptyList(socialIdentities)) {
				e.putString("social_identities", GlobalGson.getGson().toJson(socialIdentities));
			} else {
				e.remove("social_identities");
			}

			e.commit();

		}

	}
	
	protected void setCheckbox( final CheckBox checkBox, final boolean onOff ) {
		// Posts the change to the UI thread, so background callbacks can update the box.
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				checkBox.setChecked( onOff );
			}
		} );
	}
	
}
