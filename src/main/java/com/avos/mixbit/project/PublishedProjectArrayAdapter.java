/*
 * Fills list rows for published VideoProjects. getView reuses row views through ViewHolder, writes
 * the title, date, view count, clip graph and state markers, then shows the thumbnail from the
 * memory cache or starts a background download. The flag from setIsScrolling and the
 * handledPositions set decide whether a row looks up a thumbnail at all; the two public methods
 * trim or empty that set. The context must be an Activity, because getView inflates through it.
 */
package com.avos.mixbit.project;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.mixbit.ClipItem;
import com.avos.mixbit.ClipItemsGraph;
import com.avos.mixbit.R;
import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.cache.BitmapCache;
import com.avos.mixbit.utils.DownloadImageTask;
import com.avos.mixbit.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class PublishedProjectArrayAdapter extends ArrayAdapter<VideoProject> {
	final static public String TAG = PublishedProjectArrayAdapter.class.getSimpleName();

	private Context mContext;
	private int mLayoutResourceId;
	private boolean mIsScrolling;
	private HashSet<Integer> handledPositions;

	public PublishedProjectArrayAdapter(Context context, int layoutResourceId, List<VideoProject> projects) {
		super(context, layoutResourceId, projects);
		this.handledPositions = new HashSet<Integer>();
		this.mLayoutResourceId = layoutResourceId;
		this.mContext = context;
	}

	/**
	 * Clip i runs from timestamp i to timestamp i + 1 of the joined video, so n timestamps give at
	 * most n - 1 clips, as in ClipGridViewArrayAdapter.
	 */
	public static List<ClipItem> clipItemsFromVideoProject(VideoProject project) {
		List<ClipItem> items = new ArrayList<ClipItem>();
		List<Long> timestamps = project.getTimestamps();
		if (project.getClips() != null && timestamps != null) {
			// Stops at whichever list runs out first: 3 clips with timestamps 0, 4000, 9000 give
			// items lasting 4000 and 5000. A null clips or timestamps list gives an empty list.
			for (int i = 0; i < project.getClips().size() && i + 1 < timestamps.size(); i++) {
				final Long duration = timestamps.get(i + 1) - timestamps.get(i);
				items.add(new ClipItem() {
					@Override
					public Long getDuration() {
						return duration;
					}
				});
			}
		}
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		ViewHolder holder = null;

		if (item == null) {
			// Inflates through the Activity, so a context that is not an Activity fails here with
			// ClassCastException.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			item = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new ViewHolder();
			holder.backgroundImage = (ImageView) item.findViewById(R.id.project_item_bg_image);
			holder.titleText = (TextView) item.findViewById(R.id.project_item_title);
			holder.dateText = (TextView) item.findViewById(R.id.project_date);
			holder.viewCountText = (TextView) item.findViewById(R.id.project_view_count);
			holder.clipGraph = (ClipItemsGraph) item.findViewById(R.id.project_clip_graph);
			holder.selectedMask = item.findViewById(R.id.project_item_selected_mask);
			holder.deletionProgressBar = item.findViewById(R.id.project_item_deletion_progress_bar);
			item.setTag(holder);
		} else {
			holder = (ViewHolder) item.getTag();
		}

		// A recycled row drops the result of the download started for its earlier position.
		if (holder.thumbnailTask != null)
			holder.thumbnailTask.cancel(false);

		VideoProject project = getItem(position);

		holder.titleText.setText(Utils.isNullOrEmptyString(project.getTitle()) ? "Untitled" : project.getTitle());
		// getTimeCreated is taken as epoch milliseconds and shown in the default locale's date
		// style.
		holder.dateText.setText(DateFormat.getDateInstance().format(new Date(project.getTimeCreated())));
		holder.viewCountText.setText(String.format("%d", project.getViewCount()));
		holder.clipGraph.setClips(clipItemsFromVideoProject(project));
		holder.selectedMask.setVisibility(project.isChecked() ? View.VISIBLE : View.INVISIBLE);
		holder.deletionProgressBar.setVisibility(project.isDeleting() ? View.VISIBLE : View.GONE);

		// As in ClipGridViewArrayAdapter: no thumbnail is looked up while scrolling.
		if (!mIsScrolling && !handledPositions.contains(position)) {
			// The returned URL is both the memory-cache key and the download address; a null URL
			// skips both and hides the image.
			String bodyUrl = Utils.getCachedUrl(project.getThumbnailUrl(), 640, 360, project.getTimeUpdated());
			Bitmap thumbnail = bodyUrl == null ? null : BitmapCache.getInstance().getBitmapFromMemCache(bodyUrl);
			if (thumbnail != null) {
				holder.backgroundImage.setImageBitmap(thumbnail);
				holder.backgroundImage.setVisibility(View.VISIBLE);
			} else if (bodyUrl != null) {
				// Hidden until the download shows this project's thumbnail.
				holder.backgroundImage.setVisibility(View.INVISIBLE);
				// Kept on the holder so a later rebind of this view can cancel it; the shared
				// thread pool lets several rows download in parallel.
				holder.thumbnailTask = new DownloadImageTask(holder.backgroundImage);
				holder.thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bodyUrl);
			} else {
				holder.backgroundImage.setVisibility(View.INVISIBLE);
			}
		} else if (!handledPositions.contains(position)) {
			// Reached while scrolling: the image stays hidden until getView runs again for this
			// row after scrolling stops.
			holder.backgroundImage.setVisibility(View.INVISIBLE);
		}
		// For a position in handledPositions neither branch runs, so the row keeps the image and
		// visibility its view already had.
		return item;
	}

	private static class ViewHolder {
		ImageView backgroundImage;
		TextView titleText;
		TextView dateText;
		TextView viewCountText;
		ClipItemsGraph clipGraph;
		View selectedMask;
		View deletionProgressBar;
		DownloadImageTask thumbnailTask;
	}

	public void setIsScrolling(boolean b) {
		// Only sets the flag; rows already shown are not rebound by this call.
		mIsScrolling = b;
	}

	public void keepHandledPositionsInNewView(int start, int count) {
		// Positions are collected and removed after the loop, because removing from a HashSet
		// while iterating it throws ConcurrentModificationException.
		ArrayList<Integer> itemToBeRemoveList = new ArrayList<Integer>();
		for (Integer position : handledPositions) {
			// Keeps positions in [start, start + count): start 10 with count 5 keeps 10 to 14 and
			// drops 9 and 15.
			if (position < start || position >= (start + count)) {
				itemToBeRemoveList.add(position);
			}
		}
		handledPositions.removeAll(itemToBeRemoveList);
	}

	public void clearHandledPositionsInNewView() {
		handledPositions.clear();
	}
}
