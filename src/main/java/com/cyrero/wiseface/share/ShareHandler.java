package com.cyrero.wiseface.share;

/**
 * One share target in the share popup.
 */
public interface ShareHandler {
	int getButtonIconResource();

	/**
	 * String resource id of the button title.
	 */
	int getButtonTitle();

	void postShare(String shareUrl, String title, String briefing, String iconUrl);
}
