/*
 * Loads the recent public stream, or search results, into the base class's list and adapter.
 * loadPreviousVideos and loadLatestVideos both go through load, which snapshots the query and
 * start offset and sends a request for 10 items. The reply is merged under lockCurrentAnchor: the
 * stream is paged by the edit-time anchor, and a search by item count. loaded then hides the right
 * progress view, reports whether the list is empty, and clears loadingVideos. setQuery resets the
 * list and starts a fresh load.
 */
package com.avos.mixbit;

import android.view.View;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandler;
import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.api.domain.VideoProjectList;

import java.util.Date;

/**
 * Recent public videos, paged below a timestamp anchor like the featured list. While a query is
 * set, the list holds search results instead, paged by their count. A reply for a query that has
 * since been replaced is dropped.
 */
public class ListFragmentRecentProjects extends ListFragmenStreamProjectsBase {

	/**
	 * Guards mQuery, currentAnchor and the adapter's contents, which setQuery and the reply
	 * handlers both change.
	 */
	private Object lockCurrentAnchor = new Object();
	/**
	 * Package-visible so FragmentRecentProjects can set it before the list loads; null means the
	 * plain stream.
	 */
	String mQuery = null;

	public void setQuery(String query) {
		synchronized (lockCurrentAnchor) {
			mQuery = query;
			// Dropping the anchor makes the next stream reply accepted as a first page.
			currentAnchor = null;
			mProjectsAdapter.clear();
		}
		synchronized (lockLoadingVideos) {
			// Marks a load as running before it starts, the same flag that loaded clears.
			loadingVideos = true;
			updateTime = new Date().getTime();
		}
		mInitLoadingProgressBar.setVisibility(View.VISIBLE);
		loadPreviousVideos();
	}

	@Override
	protected void loadPreviousVideos() {
		synchronized (lockCurrentAnchor) {
			load(false);
		}
	}

	@Override
	protected void loadLatestVideos() {
		synchronized (lockCurrentAnchor) {
			load(true);
		}
	}

	private void load(final boolean latest) {
		final String query = mQuery;
		// A search continues at the current item count, and a refresh starts again at 0. Example:
		// with 10 items shown, the next search page asks for items 10 to 19.
		final int start = latest ? 0 : mProjects.size();
		AsyncApiResponseHandler<VideoProjectList> apiCallback = new AsyncApiResponseHandler<VideoProjectList>() {
			public void onSuccess(VideoProjectList projectList) {
				// The query captured at request time must still be the current one; otherwise the
				// reply is dropped without calling loaded.
				if (query != mQuery)
					return;
				VideoProject[] items = projectList.getItems();
				synchronized (lockCurrentAnchor) {
					if (query != null) {
						// A search page is kept only where it continues the list.
						if (latest || start == mProjects.size()) {
							if (latest)
								mProjectsAdapter.clear();
							if (items != null)
								addProjectLists(items);
						}
					} else if (items != null && items.length > 0) {
						// The next older page starts 1 below the oldest item received: an oldest
						// edit time of 5000 gives 4999.
						Long nextAnchor = items[items.length - 1].getTimeEdited() - 1;
						// A refresh replaces the list only on a first load, or when its newest
						// item is newer than the current top. An older page is kept only if it
						// moves the anchor further back, so repeated replies are not added twice.
						if (latest ? currentAnchor == null || (mProjects.size() > 0 && items[0].getTimeEdited() > mProjects.get(0).getTimeEdited())
								: currentAnchor == null || nextAnchor < currentAnchor) {
							if (latest)
								mProjectsAdapter.clear();
							addProjectLists(items);
							currentAnchor = nextAnchor;
						}
					}
				}
				// Runs even when the page was discarded, so the loading flag and progress views
				// are always cleared.
				loaded(latest);
			}

			public void onFail(ApiResponse response, String rawResponse) {
				if (query != mQuery)
					return;
				loaded(latest);
				// The alert comes after loaded, so the progress views are already hidden when it
				// appears.
				mActivity.showAlert("Error", String.format("Failed to load videos: %s", rawResponse));
			}
		};
		AvosBaseActivity activity = (AvosBaseActivity) getActivity();
		if (query != null) {
			activity.getMixbitApi().searchForVideosAsync(query, (long) start, 10L, apiCallback);
		} else {
			// A refresh passes no anchor to get the newest items; an older page passes
			// currentAnchor.
			activity.getMixbitApi().getPublicStreamAsync(latest ? null : currentAnchor, 10L, null, apiCallback);
		}
	}

	private void loaded(boolean latest) {
		(latest ? mPullToRefresh : mInitLoadingProgressBar).setVisibility(View.GONE);
		mActivity.onNoVideos(mProjects.size() <= 0);
		synchronized (lockLoadingVideos) {
			loadingVideos = false;
		}
	}
}
