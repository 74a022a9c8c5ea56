/*
 * Options menu screen. The back button returns to MainActivity and uses an intent extra to ask it
 * to show the local projects fragment. Three buttons open the account, settings and quick tour
 * screens. Two buttons send ACTION_VIEW intents that open the MixBit home page and terms page in
 * whatever app handles https links.
 */
package com.avos.mixbit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.avos.mixbit.ui.ImageFlashButton;

public class ActivityOptions extends AvosBaseActivity {
    private static final String TAG = ActivityOptions.class.getSimpleName();

    private ImageFlashButton mBackToProjects;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_options);

        mBackToProjects = (ImageFlashButton) findViewById(R.id.back_to_projects);
        mBackToProjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityOptions.this, MainActivity.class);
                // CLEAR_TOP finishes every activity above an existing MainActivity in the task, so
                // back leads to a single MainActivity instead of stacking a new one on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The key and value are plain strings that must match exactly what MainActivity
                // reads; a typo silently loads no particular fragment.
                intent.putExtra("com.avos.mixbit.MainActivity.LOAD_FRAGMENT_NAME", "LOCAL_PROJECTS_FRAGMENT");
                startActivity(intent);
            }
        });

        initMenuButton();
    }

    private void initMenuButton() {

        View accountBtn = findViewById(R.id.flyin_menu_account_btn);
        accountBtn.setOnClickListener(new View.OnClickListener() {
            // These menu screens are started on top of this one without finishing it, so pressing
            // back from them returns here.
            @Override
            public void onClick(View v) {
                Intent accountIntent = new Intent(ActivityOptions.this, ActivityAccount.class);
                startActivity(accountIntent);
            }
        });

        View settingsBtn = findViewById(R.id.flyin_menu_settings_btn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(ActivityOptions.this, ActivitySettings.class);
                startActivity(settingsIntent);
            }
        });

        View quickTourBtn = findViewById(R.id.flyin_menu_quick_tour_btn);
        quickTourBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent quickTourIntent = new Intent(ActivityOptions.this, ActivityQuickTour.class);
                startActivity(quickTourIntent);
            }
        });

        View visitMixbitBtn = findViewById(R.id.flyin_menu_visit_mixbit_btn);
        visitMixbitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://mixbit.com";

                // Uri.parse only wraps the string; the system picks the app that handles the https
                // link.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });

        View visitMixbitTermsBtn = findViewById(R.id.flyin_menu_terms_btn);
        visitMixbitTermsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://mixbit.com/terms";

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
