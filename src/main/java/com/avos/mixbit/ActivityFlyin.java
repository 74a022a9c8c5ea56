/*
 * Hosts a screen whose content panel can be covered by a drop-down menu or, through openMenu and
 * closeMenu, slid right to show what lies beneath it. onCreate measures the window and fixes the
 * content panel to that width. It also wires the menu button and the action-bar button and fetches
 * the ProjectManager instance. The menu button dispatches on mState: Closed opens the menu, Opened
 * closes it, and Moving, set only while an animation runs, ignores the tap. Subclasses swap the
 * central fragment with setContentFragment and repurpose the right-hand button with
 * setActionBarRightButton.
 */
package com.avos.mixbit;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.mixbit.project.ProjectManager;
import com.avos.mixbit.ui.ImageFlashButton;
import com.avos.mixbit.utils.ViewUtils;

public class ActivityFlyin extends AvosBaseActivity {

	/**
	 * Moving is entered only from the animator listeners in openMenu and closeMenu; dropMenu and
	 * pullMenu jump straight between Opened and Closed.
	 */
	enum MenuState { Opened, Closed, Moving };

	protected ImageView mStartHereIcon;
	private FrameLayout mFlyinContent;
	private LinearLayout mFlyinMenu;
	private ImageFlashButton mMenuBtn;
	private MenuState mState;
	/**
	 * Full display width in pixels, read once in onCreate; the slide distance is derived from it
	 * and getWindowWidth exposes it.
	 */
	private int mWindowWidth;
	/**
	 * Width in pixels of a 44 dp strip left visible when the content is slid open; on a density-3
	 * screen that is 132 px.
	 */
	private int mMenuButtonWidth;
	private ProjectManager mProjectManager;
	
	protected ImageView mNoProjectsIcon;
	protected ImageView mNoVideosIcon;
	private ImageFlashButton mActionBarRightBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_flyin);
		
		
		mActionBarRightBtn = (ImageFlashButton)this.findViewById(R.id.flyin_action_bar_right);
		mActionBarRightBtn.setUpBackgroundImage(R.drawable.quick_jump_top_right_bkg);
		// Default action registers a new local video with the project manager, then opens the
		// camera screen; setActionBarRightButton replaces this listener.
		mActionBarRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mProjectManager.addNewLocalVideo();
				Intent intent = new Intent(ActivityFlyin.this, ActivityCamera.class);
				startActivity(intent);
			}
		});
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// getSize reports pixels, so mWindowWidth is in the same unit as the layout margins set by
		// the animators.
		display.getSize(size);
		mWindowWidth = size.x;
		
		Resources r = this.getResources();
		mMenuButtonWidth = ViewUtils.convertDipsToPixels(this, 44);
		mMenuButtonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, r.getDisplayMetrics());
		
		mState = MenuState.Closed;
		
		mFlyinContent = (FrameLayout)this.findViewById(R.id.flyin_right);
		// Content spans the full window width
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mFlyinContent.getLayoutParams();
		// A fixed width means that raising leftMargin in the animators pushes the panel past the
		// right edge instead of narrowing it.
		lp.width = mWindowWidth;
		mFlyinContent.setLayoutParams(lp);
		
		mNoProjectsIcon = (ImageView)this.findViewById(R.id.no_projects_icon);
		mNoVideosIcon = (ImageView)this.findViewById(R.id.no_videos_icon);
		mStartHereIcon = (ImageView)this.findViewById(R.id.start_here_hint);
		
		mMenuBtn = (ImageFlashButton)this.findViewById(R.id.flyin_source_list_img);
		mMenuBtn.setUpBackgroundImage(R.drawable.quick_jump_nav_bkg);
		// initMenu runs before mFlyinMenu is looked up; that order works because the listener
		// reads the field only when tapped.
		this.initMenu();

		mProjectManager = ProjectManager.getInstance(this);

		mFlyinMenu = (LinearLayout)this.findViewById(R.id.flyin_menu);
		// Tapping anywhere on the open menu hides it again.
		mFlyinMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pullMenu();
			}
		});
	}

	public void refreshLoggedInUser() {
		LinearLayout loginRegisterLayout = (LinearLayout)this.findViewById(R.id.flyin_menu_login_or_register);
		TextView emailTextView = (TextView)this.findViewById(R.id.flyin_email);
		RelativeLayout emailLayout = (RelativeLayout)this.findViewById(R.id.flyin_menu_profile_btn);
		
		// A signed-in account swaps the login/register row for a row showing the account name;
		// with no account the reverse applies.
		if (getAccount() != null) {
			emailTextView.setText(getAccount().name);
			
			emailLayout.setVisibility(View.VISIBLE);
			loginRegisterLayout.setVisibility(View.GONE);
		} else {
			emailLayout.setVisibility(View.GONE);
			loginRegisterLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void setContentFragment(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace removes whatever fragment held the container, so only the new fragment is shown
		// there.
		fragmentTransaction.replace(R.id.flyin_content_container, fragment);
		fragmentTransaction.commit();
	}

	public void setActionBarRightButton(int res, View.OnClickListener listener) {
		// -1 is the sentinel for no button: image and listener are cleared, and INVISIBLE, unlike
		// GONE, keeps the button's slot in the layout.
		if (res == -1) {
			mActionBarRightBtn.setImageDrawable(null);
			mActionBarRightBtn.setOnClickListener(null);
			mActionBarRightBtn.setVisibility(View.INVISIBLE);
		} else {
			mActionBarRightBtn.setImageResource(res);
			mActionBarRightBtn.setOnClickListener(listener);
			mActionBarRightBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getWindowWidth() { return mWindowWidth; }
	

	private void initMenu() {
		mMenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mState == MenuState.Closed) {
					dropMenu();
				} else if (mState == MenuState.Opened) {
					pullMenu();
				} else {
					/* moving, just ignore now */
				}
			}
		});
	}
	
	protected void pullMenu() {
		mFlyinMenu.setVisibility(View.GONE);
		mState = MenuState.Closed;
	}
		
	protected void dropMenu() {
		mFlyinMenu.setVisibility(View.VISIBLE);
		mState = MenuState.Opened;
	}
	
	protected void openMenu() {
		mFlyinMenu.setVisibility(View.VISIBLE);

		// Runs the value up to 1.0 over 400 ms; the decelerating curve with factor 2 is already
		// about 0.94 at half time, so most of the slide happens early.
		ValueAnimator animator = ValueAnimator.ofFloat(1.0f);
		animator.setInterpolator(new DecelerateInterpolator(2.0f));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mFlyinContent.getLayoutParams();
				// The slide distance leaves the menu-button strip uncovered: with a 1080 px window
				// and a 132 px strip it is 948 px, so an animated value of 0.5 gives leftMargin
				// 474.
				float pixels = mWindowWidth - mMenuButtonWidth;
				params.leftMargin = (int) ((float) animation.getAnimatedValue() * pixels);
				mFlyinContent.setLayoutParams(params);
			}
		});
		
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				mState = MenuState.Moving;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Taps on the menu button are accepted again only after this end callback sets
				// Opened.
				mState = MenuState.Opened;
			}

			@Override
			public void onAnimationCancel(Animator animation) {}
		});

		animator.setDuration(400);
		animator.start();
	}
	
	protected void closeMenu() {
		ValueAnimator animator = ValueAnimator.ofFloat(1.0f);
		animator.setInterpolator(new DecelerateInterpolator(2.0f));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mFlyinContent.getLayoutParams();
				float pixels = mWindowWidth - mMenuButtonWidth;
				// Mirror of openMenu: as the value rises, the margin runs from the full slide
				// distance back to 0, e.g. 948 px at value 0 and 474 px at 0.5.
				params.leftMargin = (int) ((1.0f - (float) animation.getAnimatedValue()) * pixels);
				mFlyinContent.setLayoutParams(params);
			}
		});
		
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				mState = MenuState.Moving;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Closed is set only here, so the menu button ignores taps until the slide back
				// completes.
				mState = MenuState.Closed;
			}

			@Override
			public void onAnimationCancel(Animator animation) {}
		});

		animator.setDuration(400);
		animator.start();		
	}
}
