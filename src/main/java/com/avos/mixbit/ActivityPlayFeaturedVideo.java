/*
 * Featured-video player: sets its own layout first, then lets the base class finish setup with the
 * application context.
 */
package com.avos.mixbit;

import android.os.Bundle;

public class ActivityPlayFeaturedVideo extends ActivityPlayVideoBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_featured_video);

        continueOnCreate(getApplicationContext());
    }
}
