/*
 * Stand-in for the SlidingMenu library's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
 * (jfeinstein10/SlidingMenu, not in any registry), written for this app from its callers.
 *
 * A menu view sits behind the content. showMenu() slides the content aside by the menu's width
 * (this view's width minus the behind offset) and showContent() slides it back; there is no
 * animation. With sliding enabled and TOUCHMODE_FULLSCREEN, a horizontal drag that starts on the
 * content opens or closes the menu, and a tap on the content while the menu shows closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** A drag anywhere on the content slides the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	/** Drags on the content do not slide the menu. */
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout mBehindFrame;

	private final FrameLayout mAboveFrame;

	private View mMenu;

	private View mContent;

	private int mBehindOffset;

	private int mShadowWidth;

	private Drawable mShadowDrawable;

	private float mBehindScrollScale;

	private float mFadeDegree;

	private boolean mSlidingEnabled = true;

	private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;

	private boolean mMenuShowing;

	/** How far the menu is open: 0 closed, 1 fully open. */
	private float mOpen;

	private final int mTouchSlop;

	private boolean mTracking;

	private boolean mDragging;

	private float mDownX;

	private float mDownY;

	private float mDragStartOpen;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehindFrame = new FrameLayout(context);
		mAboveFrame = new FrameLayout(context);
		addView(mBehindFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mAboveFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
		applyOpen(0);
	}

	/** Puts the view above the menu, replacing the previous content. */
	public void setContent(View view) {
		mAboveFrame.removeAllViews();
		mContent = view;
		if (view != null) {
			mAboveFrame.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public View getContent() {
		return mContent;
	}

	/** Puts the view behind the content, replacing the previous menu. */
	public void setMenu(View view) {
		mBehindFrame.removeAllViews();
		mMenu = view;
		if (view != null) {
			mBehindFrame.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public View getMenu() {
		return mMenu;
	}

	/** Reveals the menu; does nothing while sliding is disabled. */
	public void showMenu() {
		if (!mSlidingEnabled) {
			return;
		}
		mMenuShowing = true;
		applyOpen(1);
	}

	/** Hides the menu behind the content. */
	public void showContent() {
		mMenuShowing = false;
		applyOpen(0);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/** Turns the menu off or on; turning it off while it shows closes it. */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
		if (!enabled && mMenuShowing) {
			showContent();
		}
	}

	/** TOUCHMODE_FULLSCREEN or TOUCHMODE_NONE. */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	/** The part of this view's width that the content keeps when the menu shows, in pixels. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		LayoutParams lp = (LayoutParams) mBehindFrame.getLayoutParams();
		lp.rightMargin = offset;
		mBehindFrame.setLayoutParams(lp);
		applyOpen(mOpen);
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	/** The drawable drawn along the content's left edge. */
	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** How much the menu moves while the content slides (0 stays put, 1 moves along). */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		applyOpen(mOpen);
	}

	/** How much the menu fades while it is not fully open (0 none, 1 fully). */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		applyOpen(mOpen);
	}

	private int getMenuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void applyOpen(float open) {
		mOpen = open;
		int width = getMenuWidth();
		mAboveFrame.setTranslationX(width * open);
		mBehindFrame.setTranslationX(-width * mBehindScrollScale * (1 - open));
		mBehindFrame.setAlpha(1 - mFadeDegree * (1 - open));
		mBehindFrame.setVisibility(open > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyOpen(mOpen);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShadowDrawable != null && mShadowWidth > 0 && mOpen > 0) {
			int right = (int) (mAboveFrame.getLeft() + mAboveFrame.getTranslationX());
			mShadowDrawable.setBounds(right - mShadowWidth, 0, right, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}

	private boolean canDrag() {
		return mSlidingEnabled && mTouchModeAbove == TOUCHMODE_FULLSCREEN && isEnabled();
	}

	/** True when the event starts on the content rather than on the uncovered menu. */
	private boolean onContent(MotionEvent ev) {
		return ev.getX() >= mAboveFrame.getLeft() + mAboveFrame.getTranslationX();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canDrag()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTracking = onContent(ev);
			mDragging = false;
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragStartOpen = mOpen;
			// While the menu shows, the content takes no touches: a tap closes the menu.
			return mTracking && mMenuShowing;
		case MotionEvent.ACTION_MOVE:
			if (mTracking && !mDragging) {
				float dx = ev.getX() - mDownX;
				float dy = ev.getY() - mDownY;
				if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
					mDragging = true;
				}
			}
			return mDragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canDrag()) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!onContent(ev)) {
				return false;
			}
			mTracking = true;
			mDragging = false;
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragStartOpen = mOpen;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mTracking) {
				return false;
			}
			float dx = ev.getX() - mDownX;
			if (!mDragging && Math.abs(dx) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging && getMenuWidth() > 0) {
				applyOpen(Math.max(0, Math.min(1, mDragStartOpen + dx / getMenuWidth())));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mTracking) {
				return false;
			}
			if (mDragging && mOpen > 0.5f) {
				showMenu();
			} else {
				showContent();
			}
			mTracking = false;
			mDragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			applyOpen(mMenuShowing ? 1 : 0);
			mTracking = false;
			mDragging = false;
			return true;
		default:
			return mTracking;
		}
	}
}
