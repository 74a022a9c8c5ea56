/*
 * Lets the user choose the video size and whether uploads wait for Wi-Fi, storing both in the
 * shared preferences file com.avos.mixbit.MainActivity. Each of the three size tabs writes its
 * enum name under video_size, updates the explanation text and restyles the tabs so that one looks
 * selected. onCreate reads the saved value back to set the initial state. Toggling the Wi-Fi
 * switch saves the choice, works out whether uploading is currently possible and, if so, starts
 * UploadService unless it reports an upload already running.
 */
package com.avos.mixbit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.mixbit.serverconnection.UploadService;
import com.avos.mixbit.utils.Utils;

public class ActivitySettings extends AvosBaseActivity {
	static final String TAG = ActivitySettings.class.getSimpleName();
    /**
     * The constant names are the stored video_size strings, so renaming one stops saved values
     * from matching.
     */
    public static enum VIDEO_SIZE {
    	QUICK,
    	HIGH_QUALITY,
        RAW;
    	
    	/**
    	 * Null or empty counts as QUICK, which makes QUICK the result for a missing value; the
    	 * other two checks need an exact, case-sensitive name match.
    	 */
    	public static boolean isQuick(String s) {
    		return (Utils.isNullOrEmptyString(s) || (QUICK.name().compareTo(s) == 0));
    	}

    	public static boolean isHighQuality(String s) {
    		return (!Utils.isNullOrEmptyString(s) && (HIGH_QUALITY.name().compareTo(s) == 0));
    	}

    	public static boolean isRaw(String s) {
    		return (!Utils.isNullOrEmptyString(s) && (RAW.name().compareTo(s) == 0));
    	}
    }
    
	private ImageView mBackToProjects;
	private Button mQuickTab;
	private Button mHighQualityTab;
	private Button mRawTab;
	private TextView mVideoSizeInfo;
	private CheckBox wifiSwitch;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        mBackToProjects = (ImageView)findViewById(R.id.back_to_projects);
		mBackToProjects.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
        // deviceId, accountManager and account are inherited fields. account becomes the first
        // com.avos.mixbit account and keeps its earlier value when there is none.
        deviceId =  Utils.getAndroidUDID(this);
        accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.avos.mixbit");
        if (accounts != null && accounts.length > 0) {
            account = accounts[0];
        }

		mVideoSizeInfo = (TextView)findViewById(R.id.video_size_info);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.ttf");
		mQuickTab = (Button)findViewById(R.id.video_size_quick_tab);
		mQuickTab.setTypeface(font);
		mQuickTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tab stores its constant's name(), which the is* checks compare against when
				// this screen is next created.
				SharedPreferences sharedPreferences = getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE);
		        SharedPreferences.Editor e = sharedPreferences.edit();
		        e.putString("video_size", VIDEO_SIZE.QUICK.name());
				e.commit();
				mVideoSizeInfo.setText(R.string.video_size_quick_explanation);
				setSelected(mQuickTab, true);
				setSelected(mHighQualityTab, false);
				setSelected(mRawTab, false);
			}
		});
		
		mHighQualityTab = (Button)findViewById(R.id.video_size_high_quality_tab);
		mHighQualityTab.setTypeface(font);
		mHighQualityTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        SharedPreferences sharedPreferences = getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE);
		        SharedPreferences.Editor e = sharedPreferences.edit();	
				e.putString("video_size", VIDEO_SIZE.HIGH_QUALITY.name());
				e.commit();
				mVideoSizeInfo.setText(R.string.video_size_high_quality_explanation);
				setSelected(mQuickTab, false);
				setSelected(mHighQualityTab, true);
				setSelected(mRawTab, false);
			}
		});

		mRawTab = (Button)findViewById(R.id.video_size_raw_tab);
		mRawTab.setTypeface(font);
		mRawTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        SharedPreferences sharedPreferences = getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE);
		        SharedPreferences.Editor e = sharedPreferences.edit();	
				e.putString("video_size", VIDEO_SIZE.RAW.name());
				e.commit();
				mVideoSizeInfo.setText(R.string.video_size_raw_explanation);
				setSelected(mQuickTab, false);
				setSelected(mHighQualityTab, false);
				setSelected(mRawTab, true);
			}
		});
		
        SharedPreferences sharedPreferences = getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE);
        // A stored string that matches none of the three checks selects no branch, so no tab is
        // styled as selected and the explanation keeps its layout text.
        String videSize = sharedPreferences.getString("video_size", VIDEO_SIZE.QUICK.name());
        if (VIDEO_SIZE.isQuick(videSize)) {
			mVideoSizeInfo.setText(R.string.video_size_quick_explanation);
			setSelected(mQuickTab, true);
			setSelected(mHighQualityTab, false);
			setSelected(mRawTab, false);
        } 
        else if (VIDEO_SIZE.isHighQuality(videSize)) {
        	mVideoSizeInfo.setText(R.string.video_size_high_quality_explanation);
        	setSelected(mQuickTab, false);
			setSelected(mHighQualityTab, true);
			setSelected(mRawTab, false);
	    } 
        else if (VIDEO_SIZE.isRaw(videSize)) {
			mVideoSizeInfo.setText(R.string.video_size_raw_explanation);
			setSelected(mQuickTab, false);
			setSelected(mHighQualityTab, false);
			setSelected(mRawTab, true);
        }

        wifiSwitch = (CheckBox)findViewById(R.id.wifi_only_switch);

        sharedPreferences = getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE);
        // The switch starts unchecked when the key is absent.
        wifiSwitch.setChecked(sharedPreferences.getBoolean("wifi_upload", false));

		wifiSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        SharedPreferences sharedPreferences = getSharedPreferences("com.avos.mixbit.MainActivity", Context.MODE_PRIVATE);
		        SharedPreferences.Editor e = sharedPreferences.edit();		        
		        boolean connected = false;
		        // Checked stores true and requires Wi-Fi; unchecked removes the key, which then
		        // reads back as false, and accepts any network connection.
		        if (wifiSwitch.isChecked()) {
		        	e.putBoolean("wifi_upload", true);
		        	connected = Utils.isWifiConnected(ActivitySettings.this);
		        }
		        else {
		        	e.remove("wifi_upload");
		        	connected = Utils.isNetworkConnected(ActivitySettings.this);
		        }
				
		        e.commit();
		        
		        // The reachability flag is updated first, and the service is started only when
		        // connected and UploadService reports no upload in progress.
		        UploadService.setReachability(connected);
				if (connected && !UploadService.isUploading()) {
	        		Intent uploadService = new Intent(ActivitySettings.this, UploadService.class);
	        		startService(uploadService);
				}
			}
		});
    }
    
    /**
     * Call order matters because setBackgroundColor replaces the whole background. A selected tab
     * ends with a plain white fill and black text, while an unselected one ends with the menu_btn
     * drawable and white text.
     */
    private void setSelected(Button btn, boolean isSelected) {
    	if (isSelected) {
    		btn.setBackgroundResource(R.drawable.menu_btn);
    		btn.setBackgroundColor(Color.WHITE);
    		btn.setTextColor(Color.BLACK);
    	} else {
    		btn.setBackgroundColor(Color.TRANSPARENT);
    		btn.setBackgroundResource(R.drawable.menu_btn);
    		btn.setTextColor(Color.WHITE);
    	}
    }
}
