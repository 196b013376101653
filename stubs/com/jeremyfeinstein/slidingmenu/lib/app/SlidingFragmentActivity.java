/*
 * Stand-in for the SlidingMenu library's
 * com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity (jfeinstein10/SlidingMenu, not in
 * any registry), written for this app from its callers.
 *
 * A support-v4 FragmentActivity whose window content is a SlidingMenu: setContentView puts the
 * content above, setBehindContentView puts the menu behind; either may come first.
 * findViewById looks in the content first, then in the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;

	private boolean mMenuAttached;

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
		}
		return mSlidingMenu;
	}

	/** Makes the SlidingMenu the window's content, once. */
	private SlidingMenu attachSlidingMenu() {
		SlidingMenu menu = getSlidingMenu();
		if (!mMenuAttached) {
			mMenuAttached = true;
			super.setContentView(menu);
		}
		return menu;
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		attachSlidingMenu().setContent(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		setContentView(view);
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindContentView(View view) {
		attachSlidingMenu().setMenu(view);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends View> T findViewById(int id) {
		if (mSlidingMenu != null) {
			View v = null;
			if (mSlidingMenu.getContent() != null) {
				v = mSlidingMenu.getContent().findViewById(id);
			}
			if (v == null && mSlidingMenu.getMenu() != null) {
				v = mSlidingMenu.getMenu().findViewById(id);
			}
			if (v != null) {
				return (T) v;
			}
		}
		return super.findViewById(id);
	}
}
