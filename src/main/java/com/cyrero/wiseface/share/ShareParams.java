/*
 * Mutable bean carrying the four values that ShareHandler.postShare takes, each with a getter and
 * setter and no checks; fields stay null until set.
 */
package com.cyrero.wiseface.share;

/**
 * What a page shares: its URL, title, briefing and icon.
 */
public class ShareParams {
	private String shareUrl;
	private String title;
	private String briefing;
	private String iconUrl;

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBriefing() {
		return briefing;
	}

	public void setBriefing(String briefing) {
		this.briefing = briefing;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
