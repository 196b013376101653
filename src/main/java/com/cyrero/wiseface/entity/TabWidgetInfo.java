/*
 * Describes one tab button. It holds an int button id, a string widget id, a caption, an icon
 * given as a URL or a resource name, and an action URL. It also holds the checked state and two
 * flags for showing the right button and the menu button. Setters store values unchecked. A new
 * instance has a button id of 0 and every flag false.
 */
package com.cyrero.wiseface.entity;

public class TabWidgetInfo {
	/**
	 * This id is an int, unlike the string widgetId, and stays 0 until it is set.
	 */
	private int tabButtonId;
	private String widgetId;
	private String caption;
	private String iconUrl;
	/**
	 * A resource name, unlike iconUrl, which holds an address.
	 */
	private String iconResource;
	private String actionUrl;
	/**
	 * A new instance starts unchecked until setChecked(true) is called.
	 */
	private boolean checked;
	private boolean showRightButton;
	private boolean showMenuButton;
	
	public int getTabButtonId() {
		return tabButtonId;
	}
	public void setTabButtonId(int tabButtonId) {
		this.tabButtonId = tabButtonId;
	}
	public String getWidgetId() {
		return widgetId;
	}
	public void setWidgetId(String widgetId) {
		this.widgetId = widgetId;
	}
	public String getCaption() {
		return caption;
	}
	public void setCaption(String caption) {
		this.caption = caption;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public String getIconResource() {
		return iconResource;
	}
	public void setIconResource(String iconResource) {
		this.iconResource = iconResource;
	}
	public String getActionUrl() {
		return actionUrl;
	}
	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public boolean isShowMenuButton() {
		return showMenuButton;
	}
	public void setShowMenuButton(boolean showMenuButton) {
		this.showMenuButton = showMenuButton;
	}

	public boolean isShowRightButton() {
		return showRightButton;
	}

	public void setShowRightButton(boolean showRightButton) {
		this.showRightButton = showRightButton;
	}
	
}
