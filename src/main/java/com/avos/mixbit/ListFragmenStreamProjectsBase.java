/*
 * Base list fragment that shows published video projects and leaves the actual loading to
 * subclasses. Reaching the bottom of the list calls loadPreviousVideos, and a downward pull of
 * more than 100 px that starts at the top calls loadLatestVideos. Both triggers share
 * loadingVideos and updateTime under one lock. A load blocks new ones only for 5 seconds, because
 * this class sets the flag but never clears it.
 */
package com.avos.mixbit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.avos.mixbit.api.domain.VideoProject;
import com.avos.mixbit.project.PublishedProjectArrayAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ListFragmenStreamProjectsBase extends ListFragment
		implements AbsListView.OnScrollListener, View.OnTouchListener {

	protected static final String TAG = ListFragmenStreamProjectsBase.class
			.getSimpleName();

	protected MainActivity mActivity;
	protected List<VideoProject> mProjects;
	protected PublishedProjectArrayAdapter mProjectsAdapter;
	protected ListView mProjectsListView;
	
	protected View mPullToRefresh;
	protected ProgressBar mInitLoadingProgressBar;

	protected Long currentAnchor = null;

	// Lock to make sure no more than 1 load of videos at a time
	protected Object lockLoadingVideos = new Object();
	protected boolean loadingVideos = false;
	protected long updateTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Needs a target fragment to be set before onCreate, and that fragment's activity must be
		// a MainActivity.
		mActivity = (MainActivity) this.getTargetFragment().getActivity();

		mProjects = new ArrayList<VideoProject>();

		// The adapter wraps mProjects, so rows added through addProjectLists are visible to
		// onListItemClick through the same list.
		mProjectsAdapter = new PublishedProjectArrayAdapter(mActivity, R.layout.list_item_published_project, mProjects);
		this.setListAdapter(mProjectsAdapter);
		this.currentAnchor = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.listfragment_published_projects, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mProjectsListView = getListView();

		mPullToRefresh = getView().findViewById(R.id.pull_to_refresh_view);
		mInitLoadingProgressBar = (ProgressBar) getView().findViewById(R.id.init_loading_progressbar);
		
		this.getListView().setOnScrollListener(this);
		this.getListView().setOnTouchListener(this);
	}

	public void addProjectLists(VideoProject[] projects) {
		mProjectsAdapter.addAll(projects);
		mProjectsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		VideoProject project = mProjects.get(position);
		Intent i = new Intent(mActivity, ActivityPlayFeaturedVideo.class);
		i.putExtra("project", project);
		i.putExtra("video_url", project.getVideoUrl());
		startActivity(i);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// True when the last visible row reaches the end. An empty list gives 0 + 0 >= 0, so the
		// first onScroll starts the initial load.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
		if (loadMore) {
			synchronized (lockLoadingVideos) {
				long nowTime = new Date().getTime();
				// For example, if a load started at time t, a trigger at t+3000 ms is ignored and
				// one at t+6000 ms goes ahead.
				if (!loadingVideos || (nowTime - updateTime) > 5000) {
					loadingVideos = true;
					updateTime = nowTime;

					// The full-screen spinner shows only while the list has no rows yet.
					if (mProjectsListView.getChildCount() <= 0)
						mInitLoadingProgressBar.setVisibility(View.VISIBLE);
					else
						mInitLoadingProgressBar.setVisibility(View.GONE);

					loadPreviousVideos();
				}
			}
		}
	}

	protected abstract void loadPreviousVideos();

	/**
	 * -1 means the current touch did not start with the top row showing, so no refresh is
	 * possible.
	 */
	float previousY = -1;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mProjectsListView.getFirstVisiblePosition() == 0) {
				previousY = event.getY();
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (previousY < 0)
				return false;

			int y = 0;
			if (previousY > 0) {
				// The distance moved between press and release in pixels; a positive value means a
				// downward pull.
				y = (int) (event.getY() - previousY);
				previousY = event.getY();
			}

			if (y > 100) {
				synchronized (lockLoadingVideos) {	
					long nowTime = new Date().getTime();
					if (!loadingVideos || (nowTime - updateTime) > 5000) {
						loadingVideos = true;
						updateTime = nowTime;
										
						mPullToRefresh.setVisibility(View.VISIBLE);
						loadLatestVideos();
					}
				}
			} else {
				mPullToRefresh.setVisibility(View.GONE);
			}
			
			// Reset so that each gesture must begin again with a press at the top.
			previousY = -1;
		}
		// Always false, so the list still scrolls normally.
		return false;
	}

	protected abstract void loadLatestVideos();

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Tells the adapter whether the list is moving, so it can change how it binds rows while
		// scrolling.
		mProjectsAdapter.setIsScrolling(scrollState != SCROLL_STATE_IDLE);
		
		int firstVisibleItem = view.getFirstVisiblePosition();
		int visibleItemCount = view.getChildCount();
		
		// Invalidate all wrappers of prev VideoProject Array if scrolling is done
		// or the last item reached
		if (scrollState == SCROLL_STATE_IDLE ||
			firstVisibleItem + visibleItemCount > mProjectsAdapter.getCount()) 
		{
			mProjectsAdapter.keepHandledPositionsInNewView(
					firstVisibleItem, 
					visibleItemCount);
			view.invalidateViews();
		}
	}
}
