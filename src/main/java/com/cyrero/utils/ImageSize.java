/*
 * Plain holder for a target image width and height plus a fill flag, FLAG_DONT_FILL or
 * FLAG_FULL_FILL.
 */
package com.cyrero.utils;

public class ImageSize {
	public static final int FLAG_DONT_FILL = 0;
	public static final int FLAG_FULL_FILL = 1;
	
	public int width;
	public int height;
	public int flag;
	
	public ImageSize(){}
	
	public ImageSize(int w, int h, int f){
		this.width = w;
		this.height = h;
		this.flag = f;
	}
}
