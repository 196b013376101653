package com.cyrero.wiseface;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * Base of the activities that host a sliding menu behind their content.
 */
public class BaseSlidingActivity extends SlidingFragmentActivity {

	private boolean allowFullScreen = true;

	public boolean isAllowFullScreen() {
		return allowFullScreen;
	}

	public void setAllowFullScreen(boolean allowFullScreen) {
		this.allowFullScreen = allowFullScreen;
	}
}
