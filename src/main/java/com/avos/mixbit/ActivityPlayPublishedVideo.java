/*
 * Plays one of the user's published videos and lets the user delete it. onCreate sets the layout,
 * runs the shared setup of ActivityPlayVideoBase, then wires the delete button to a yes/no dialog.
 * Only "yes" calls deleteVideo, which asks the backend to delete mProject's video. A success ends
 * the activity with RESULT_OK, while a failure shows an alert and leaves the player open.
 */
package com.avos.mixbit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandler;
import com.avos.mixbit.api.domain.VideoProject;

/**
 * Plays one of the user's own videos; the delete button removes it from the backend and closes
 * the player with the extra "deleted" set, so the published list drops it.
 */
public class ActivityPlayPublishedVideo extends ActivityPlayVideoBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_published_video);

        // Runs only after setContentView, so the base class's setup finds this activity's layout
        // already in place.
        continueOnCreate(getApplicationContext());

        // mDeleteImgBtn is declared in ActivityPlayVideoBase; findViewById needs the layout set
        // above, or it returns null and the next line throws.
        mDeleteImgBtn = (ImageView) findViewById(R.id.delete_btn);
        mDeleteImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ActivityPlayPublishedVideo.this)
                        .setMessage(R.string.delete_single_project_confirm)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteVideo();
                            }
                        }).setNegativeButton(R.string.no, null).show();
            }
        });
    }

    private void deleteVideo() {
        // mProject also comes from ActivityPlayVideoBase and must hold a video id by now; the
        // reply arrives later through the handler, not on return.
        getMixbitApi().deleteVideoAsync(mProject.getVideoId(), new AsyncApiResponseHandler<VideoProject>() {
            @Override
            public void onSuccess(VideoProject project) {
                Intent result = new Intent();
                result.putExtra("deleted", true);
                // The result has to be set before finish(), or the caller gets RESULT_CANCELED and
                // no "deleted" extra.
                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onFail(ApiResponse response, String rawResponse) {
                // The failure dialog's single button only dismisses it.
                new AlertDialog.Builder(ActivityPlayPublishedVideo.this)
                        .setMessage(R.string.failed_to_delete_project)
                        .setPositiveButton(R.string.yes, null).show();
            }
        });
    }
}
