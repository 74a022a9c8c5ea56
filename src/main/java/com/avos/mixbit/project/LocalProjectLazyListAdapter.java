/*
 * Binds each project of a lazily loaded list to a row that shows its title, upload state,
 * published and selected masks, up to four thumbnails, a clip graph, a clip count and a total
 * duration. newView inflates the row and bindView fills it, storing a ViewHolder in the view's tag
 * so the view lookups happen once per row. Thumbnails come from the shared BitmapCache first. On a
 * miss, a ProjectSnapshotsLoadTask loads them off the UI thread, adds them to the cache and then
 * sets them on that row's image views. Row buttons set the current project in ProjectManager
 * before starting the camera or edit activity.
 */
package com.avos.mixbit.project;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.mixbit.ActivityCamera;
import com.avos.mixbit.ActivityEditVideo;
import com.avos.mixbit.ClipItem;
import com.avos.mixbit.ClipItemsGraph;
import com.avos.mixbit.R;
import com.avos.mixbit.cache.BitmapCache;
import com.avos.mixbit.database.Clip;
import com.avos.mixbit.database.Project;
import com.avos.mixbit.serverconnection.UploadService;
import com.avos.mixbit.utils.Utils;

import de.greenrobot.dao.query.LazyList;

import java.util.ArrayList;
import java.util.List;

public class LocalProjectLazyListAdapter extends LazyListAdapter<Project> {

	/**
	 * Row frame height, applied on every bind so a recycled row also gets it.
	 */
	private int mHeight = 0;
	private int mLayoutResourceId;
	private Activity mActivity;
	private LayoutInflater mInflater;

	public LocalProjectLazyListAdapter(Context context, int layoutResourceId,
			LazyList<Project> projects, int height) {
		super(context, projects);
		// The context must be an Activity or this cast throws; the row buttons start activities
		// from mActivity.
		mActivity = (Activity) context;
		mLayoutResourceId = layoutResourceId;
		mInflater = LayoutInflater.from(context);
		mHeight = height;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void bindView(View convertView, final Context context,
			final Project project) {

		// The tag is null only on a freshly inflated view; it is set once the holder is filled
		// below.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		FrameLayout frame = (FrameLayout) convertView
				.findViewById(R.id.project_item_framelayout);
		ViewGroup.LayoutParams layout = frame.getLayoutParams();
		layout.height = mHeight;
		frame.setLayoutParams(layout);

		if (holder == null) {

			holder = new ViewHolder();
			holder.backgroundImage = (ImageView) convertView
					.findViewById(R.id.project_item_bg_image_1);
			holder.backgroundImage2 = (ImageView) convertView
					.findViewById(R.id.project_item_bg_image_2);
			holder.backgroundImage3 = (ImageView) convertView
					.findViewById(R.id.project_item_bg_image_3);
			holder.backgroundImage4 = (ImageView) convertView
					.findViewById(R.id.project_item_bg_image_4);
			holder.toReviewBtn = (ImageView) convertView
					.findViewById(R.id.to_review_btn);
			holder.toRecordBtn = (ImageView) convertView
					.findViewById(R.id.to_record_btn);
			holder.text = (TextView) convertView
					.findViewById(R.id.project_item_title);
			holder.uploadProgressViewingGroup = convertView
					.findViewById(R.id.project_item_upload_progress_viewing_group);
			holder.uploadProgressBar = (ProgressBar) convertView
					.findViewById(R.id.project_item_upload_progressbar);
			holder.cancelUpload = (ImageView) convertView
					.findViewById(R.id.project_item_cancel_upload);
			holder.uploadProgressClips = (TextView) convertView
					.findViewById(R.id.project_item_upload_progress_clips);
			holder.publishedMask = convertView
					.findViewById(R.id.project_item_published_mask);
			holder.selectedMask = convertView
					.findViewById(R.id.project_item_selected_mask);
			holder.clipGraph = (ClipItemsGraph) convertView
					.findViewById(R.id.project_clip_graph);
			holder.clipCountText = (TextView) convertView
					.findViewById(R.id.project_clip_count);
			holder.durationText = (TextView) convertView
					.findViewById(R.id.project_duration);
			convertView.setTag(holder);
		}

		String projectTitle;
		// A null or empty title shows "Untitled".
		if (!Utils.isNullOrEmptyString(project.getProjectTitle())) {
			projectTitle = project.getProjectTitle();
		} else {
			projectTitle = "Untitled";
		}
		holder.text.setText(projectTitle);

		// While uploading, the published mask is hidden and the progress group shows the percent;
		// the clip progress text is replaced only when it is non-empty.
		if (project.getUploading()) {
			holder.publishedMask.setVisibility(View.INVISIBLE);
			holder.uploadProgressViewingGroup.setVisibility(View.VISIBLE);
			holder.uploadProgressBar.setProgress(project
					.getUploadProgressPercent());
			if (project.getUploadProgressClips() != null
					&& project.getUploadProgressClips().length() > 0) {
				holder.uploadProgressClips.setText(project
						.getUploadProgressClips());
			}
			holder.cancelUpload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If the service is not running, it is started with the project id and a
					// cancel extra; otherwise the cancel is passed to the running service
					// directly.
					if (!UploadService.isUploading()) {
						Intent intent = new Intent(context,
								UploadService.class);
						intent.putExtra("com.avos.mixbit.ProjectUUID",
								project.getProjectId());
						intent.putExtra("com.avos.mixbit.projectCancel", Boolean.TRUE);
						context.startService(intent);
					} else {
						UploadService.cancelProject(project.getProjectId());
					}
				}
			});
		} else {
			// When not uploading, the published mask shows only for projects that ProjectManager
			// does not treat as unpublished.
			if (ProjectManager.isUnpublished(project)) {
				holder.publishedMask.setVisibility(View.INVISIBLE);
			} else {
				holder.publishedMask.setVisibility(View.VISIBLE);
			}
			holder.uploadProgressViewingGroup.setVisibility(View.INVISIBLE);
		}

		// Array position i receives the thumbnail of clip i, so the order of these views sets the
		// thumbnail order.
		ImageView[] bgImages = new ImageView[] { holder.backgroundImage,
				holder.backgroundImage2, holder.backgroundImage3,
				holder.backgroundImage4 };
		assert bgImages.length == ProjectManager.MAX_NUM_OF_PROJECT_SNAPSHOTS;
		Bitmap thumbnail;
		boolean loadedAllThumbnails = true;
		// A recycled row drops the load started for its earlier project and shows none of its
		// thumbnails.
		if (holder.snapshotsTask != null)
			holder.snapshotsTask.cancel(false);
		for (ImageView bgImage : bgImages)
			bgImage.setImageBitmap(null);
		// At most four thumbnails are shown, one per background image, taken from the cache by
		// clip order. Image views past the clip count stay empty.
		for (int i = 0; i < project.getClips().size() && i < ProjectManager.MAX_NUM_OF_PROJECT_SNAPSHOTS; i++) {
			thumbnail = BitmapCache.getInstance().getBitmapFromMemCache(
					ProjectManager.getProjectSnapshotFileName(project
							.getClips().get(i)));
			if (thumbnail != null) {
				bgImages[i].setImageBitmap(thumbnail);
			} else {
				loadedAllThumbnails = false;
			}
		}
		// One cached miss is enough to start a task that reloads the whole snapshot list. The task
		// is kept in the holder so the next bind of this row can cancel it.
		if (!loadedAllThumbnails && project.getClips().size() > 0) {
			holder.snapshotsTask = loadProjectSnapshotsAsync(project, bgImages);
		}

		// The selection mask follows the project's checked flag.
		holder.selectedMask.setVisibility(project.getChecked() ? View.VISIBLE
				: View.INVISIBLE);

		holder.toRecordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProjectManager.getInstance().setCurrentLocalProject(project);
				Intent intent = new Intent(mActivity, ActivityCamera.class);
				// With CLEAR_TOP, an existing camera activity in the task is reused and the
				// activities above it are closed.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
			}
		});

		List<Clip> clips = project.getClips();
		if (clips != null && clips.size() > 0) {
			holder.clipGraph.setClips(ClipItemsGraph.convert(clips));
			holder.clipGraph.setVisibility(View.VISIBLE);
			holder.toReviewBtn.setVisibility(View.VISIBLE);
			holder.toReviewBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProjectManager.getInstance().setCurrentLocalProject(
							project);
					// The clip count is checked again at click time: a project with no clips by
					// then opens the camera instead of the editor.
					if (project.getClips().size() > 0) {
						Intent intent = new Intent(mActivity,
								ActivityEditVideo.class);
						mActivity.startActivity(intent);
					} else {
						Intent intent = new Intent(mActivity,
								ActivityCamera.class);
						mActivity.startActivity(intent);
					}
				}
			});
		} else {
			holder.clipGraph.setClips(new ArrayList<ClipItem>());
			holder.clipGraph.setVisibility(View.GONE);
			holder.toReviewBtn.setVisibility(View.GONE);
		}
		// A null clip list counts as 0.
		holder.clipCountText.setText(String.format("%d",
				clips == null ? 0 : clips.size()));

		// This is read after setClips above, so it is this project's total (0 without clips).
		long duration = holder.clipGraph.getTotalDuration(); // milliseconds
		
		
		// The duration is rounded to whole seconds, for example 65,400 ms becomes 65.4 and then 65
		// s. 3,599,600 ms becomes 3600 s.
		duration = Math.round(duration/(float)1000); // seconds
		// Under one hour the text is mm:ss, so 65 s gives "01:05". Otherwise it is h:mm:ss, so
		// 3600 s gives "1:00:00".
		if (duration / 3600 == 0) {
			holder.durationText.setText(String.format("%02d:%02d",
					(duration % 3600) / 60, (duration % 60)));
		} else {
			holder.durationText.setText(String.format("%d:%02d:%02d",
					duration / 3600, (duration % 3600) / 60, (duration % 60)));
		}
	}

	@Override
	public View newView(Context context, Project project, ViewGroup parent) {
		// A null project gets no view.
		return (project == null ? null : mInflater.inflate(mLayoutResourceId,
				parent, false));
	}

	/**
	 * THREAD_POOL_EXECUTOR lets the loads for several rows run in parallel instead of queuing on
	 * AsyncTask's default serial executor.
	 */
	public static ProjectSnapshotsLoadTask loadProjectSnapshotsAsync(Project project,
			ImageView[] imageViews) {
		ProjectSnapshotsLoadTask task = new ProjectSnapshotsLoadTask(
				imageViews);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, project);
		return task;
	}

	static class ProjectSnapshotsLoadTask extends
			AsyncTask<Project, Void, List<Bitmap>> {
		private ImageView[] imageViews;

		public ProjectSnapshotsLoadTask(ImageView[] imageViews) {
			this.imageViews = imageViews;
		}

		@Override
		protected List<Bitmap> doInBackground(Project... projects) {
			List<Bitmap> thumbnails = ProjectManager.getInstance()
					.getProjectSnapshots(projects[0]);

			// Save thumbnails in memory cache
			for (int i = 0; i < thumbnails.size(); i++) {
				if (thumbnails.get(i) != null) {
					BitmapCache.getInstance().addBitmapToMemoryCache(
							ProjectManager.getProjectSnapshotFileName(
									projects[0].getClips().get(i)),
							thumbnails.get(i));
				}
			}
			return thumbnails;
		}

		/**
		 * Runs on the UI thread. A task cancelled through cancel(false) gets onCancelled instead,
		 * so it does not draw into a row that has been rebound. Entry i goes to imageViews[i], so
		 * the list must be no longer than the view array.
		 */
		@Override
		protected void onPostExecute(List<Bitmap> thumbnails) {
			for (int i = 0; i < thumbnails.size(); i++) {
				if (thumbnails.get(i) != null) {
					imageViews[i].setImageBitmap(thumbnails.get(i));
				}
			}
		}
	}

	private static class ViewHolder {
		ImageView backgroundImage;
		ImageView backgroundImage2;
		ImageView backgroundImage3;
		ImageView backgroundImage4;
		ImageView toReviewBtn;
		ImageView toRecordBtn;
		TextView text;
		View uploadProgressViewingGroup;
		ProgressBar uploadProgressBar;
		TextView uploadProgressClips;
		ImageView cancelUpload;
		View publishedMask;
		View selectedMask;
		ClipItemsGraph clipGraph;
		TextView clipCountText;
		TextView durationText;
		/**
		 * The last snapshot task started for this row, or null if none has been started.
		 */
		ProjectSnapshotsLoadTask snapshotsTask;
	}
}
