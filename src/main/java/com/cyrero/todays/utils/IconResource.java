/*
 * Pairs an icon name with the resource value that BaseApplication.translateResource returns for
 * that name.
 */
package com.cyrero.todays.utils;

public class IconResource {
	private String iconName;
	private String iconResource;
	public String getIconName() {
		return iconName;
	}
	public void setIconName(String iconName) {
		this.iconName = iconName;
	}
	public String getIconResource() {
		return iconResource;
	}
	public void setIconResource(String iconResource) {
		this.iconResource = iconResource;
	}
}
