package com.cyrero.widget;

import android.content.Context;

/**
 * One entry of a TitlePopup: icon, title and the action URL run when it is picked.
 */
public class ActionItem {

	private final String title;
	private final int drawableResId;
	private String actionUrl;

	public ActionItem(Context ctx, String title, int drawableResId) {
		this.title = title;
		this.drawableResId = drawableResId;
	}

	public String getTitle() {
		return title;
	}

	public int getDrawableResId() {
		return drawableResId;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}
}
