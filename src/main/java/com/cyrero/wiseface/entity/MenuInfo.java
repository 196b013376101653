/*
 * Holds one sliding-menu entry. SlidingMenuListAdapter reads the caption, icon fields,
 * alternative, visible and divider. menuId and actionUrl are not read in the adapter.
 */
package com.cyrero.wiseface.entity;

public class MenuInfo {
	private String menuId;
	private String caption;
	private String iconUrl;
	/**
	 * This is a resource name resolved through ResourceHelper; it is preferred over iconUrl when
	 * it resolves to a non-zero id.
	 */
	private String iconResource;
	private String actionUrl;
	/**
	 * Shown as the row's side text when non-empty.
	 */
	private String alternative;
	/**
	 * The sliding menu adapter hides a row whose flag is false; a row that leaves it out shows.
	 */
	private boolean visible = true;
	/**
	 * When true, the adapter draws only the divider and ignores the other fields; a new entry
	 * defaults to false.
	 */
	private boolean divider;
	
	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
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

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isDivider() {
		return divider;
	}

	public void setDivider(boolean divider) {
		this.divider = divider;
	}

	public String getAlternative() {
		return alternative;
	}

	public void setAlternative(String alternative) {
		this.alternative = alternative;
	}
}
