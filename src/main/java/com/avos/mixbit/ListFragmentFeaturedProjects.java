/*
 * Pages through the public featured stream ten projects at a time, positioned by an edit-time
 * anchor. loadPreviousVideos asks for projects older than currentAnchor and appends them.
 * loadLatestVideos asks for the newest page and replaces the list only when that page holds
 * something newer. Both requests are asynchronous, and both callbacks hide a progress view, tell
 * the activity whether the list is empty, and clear the inherited loadingVideos flag. Reads and
 * writes of currentAnchor are serialized on lockCurrentAnchor.
 */
package com.avos.mixbit;

import android.view.View;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandler;
import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.api.domain.VideoProjectList;
import com.avos.mixbit.utils.Utils;

public class ListFragmentFeaturedProjects extends ListFragmenStreamProjectsBase {
	private static final String TAG = ListFragmentFeaturedProjects.class.getSimpleName();

	/**
	 * Guards currentAnchor between the code that issues requests and the response callbacks that
	 * advance it.
	 */
	private Object lockCurrentAnchor = new Object();

	@Override
	protected void loadPreviousVideos() {
		AsyncApiResponseHandler<VideoProjectList> apiCallback = new AsyncApiResponseHandler<VideoProjectList>() {
			public void onSuccess(VideoProjectList projectList) {
				Long nextAnchor;
				VideoProject[] items = projectList.getItems();
				/*
				 * Anchor logic: Since the "anchor" value has a millisecond
				 * precision, and projects can come and go, there is a chance
				 * that we would load a project multiple times between pulls Set
				 * anchor to a millisecond lower than the last project we
				 * received immediately saving our place.
				 */
				if (items != null && items.length > 0) {
					synchronized (lockCurrentAnchor) {
						nextAnchor = items[items.length - 1].getTimeEdited() - 1;

						// Appends only when the page is older than what is shown; a null anchor
						// means nothing has been loaded yet. Example: with currentAnchor 4999, a
						// page ending at edit time 4000 gives 3999 and is appended, while a page
						// ending at 6000 gives 5999 and is dropped.
						if (currentAnchor == null || nextAnchor < currentAnchor) {
							addProjectLists(items);
							currentAnchor = nextAnchor;
						}
					}
				}

				mInitLoadingProgressBar.setVisibility(View.GONE);

				mActivity.onNoVideos(mProjects.size() > 0 ? false : true);
				// Cleared in both success and failure so that the next load can start.
				synchronized (lockLoadingVideos) {
					loadingVideos = false;
				}
			}

			public void onFail(ApiResponse response, String rawResponse) {
				mInitLoadingProgressBar.setVisibility(View.GONE);
				mActivity.onNoVideos(mProjects.size() > 0 ? false : true);
				synchronized (lockLoadingVideos) {
					loadingVideos = false;
				}
				String msg = String.format("Failed to load next videos: %s", rawResponse);
				mActivity.showAlert("Error", msg);
			}
		};
		synchronized (lockCurrentAnchor) {
			AvosBaseActivity activity = (AvosBaseActivity) getActivity();
			activity.getMixbitApi().getPublicFeaturedStreamAsync(currentAnchor, 10L,
					Utils.getAndroidUDID(mActivity), apiCallback);
			// The request above has already captured the old anchor. The anchor is now rewound to
			// one millisecond below the last row in the adapter, or null when the adapter is
			// empty, so the check in onSuccess compares the response against what is actually
			// displayed.
			if (mProjectsAdapter.getCount() > 0) {
				currentAnchor = mProjectsAdapter.getItem(mProjectsAdapter.getCount() - 1).getTimeEdited() - 1;
			} else {
				currentAnchor = null;
			}
		}
	}

	@Override
	protected void loadLatestVideos() {
		AsyncApiResponseHandler<VideoProjectList> apiCallback = new AsyncApiResponseHandler<VideoProjectList>() {
			public void onSuccess(VideoProjectList projectList) {
				VideoProject[] items = projectList.getItems();
				if (items != null && items.length > 0) {
					synchronized (lockCurrentAnchor) {
						Long nextAnchor = items[items.length - 1].getTimeEdited() - 1;
						Long newUpdateTime = items[0].getTimeEdited();
						/*
						 * If there are new videos, reset the list and prepend
						 * the latest videos. Otherwise don't do anything
						 */
						if (currentAnchor == null || (mProjects.size() > 0 && newUpdateTime > mProjects.get(0).getTimeEdited())) {
							// Clearing first makes the fresh page replace the old rows instead of
							// stacking on them; updateTime is reset to zero along with the new
							// anchor.
							mProjectsAdapter.clear();
							addProjectLists(items);
							currentAnchor = nextAnchor;
							updateTime = 0L;
						}
					}
				}

				mPullToRefresh.setVisibility(View.GONE);

				mActivity.onNoVideos(mProjects.size() > 0 ? false : true);
				synchronized (lockLoadingVideos) {
					loadingVideos = false;
				}
			}

			public void onFail(ApiResponse response, String rawResponse) {
				mPullToRefresh.setVisibility(View.GONE);
				mActivity.onNoVideos(mProjects.size() > 0 ? false : true);
				synchronized (lockLoadingVideos) {
					loadingVideos = false;
				}
				String msg = String.format("Failed to load new videos: %s", rawResponse);
				mActivity.showAlert("Error", msg);
			}
		};
		synchronized (lockCurrentAnchor) {
			AvosBaseActivity activity = (AvosBaseActivity) getActivity();
			// A null anchor requests the newest page, so currentAnchor is left untouched here and
			// is replaced only in onSuccess.
			activity.getMixbitApi().getPublicFeaturedStreamAsync(null, 10L,
					Utils.getAndroidUDID(mActivity), apiCallback);
		}
	}
}
