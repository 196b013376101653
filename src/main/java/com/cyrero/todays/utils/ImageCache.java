/*
 * Keeps bitmaps in memory by URL through soft references, so the garbage collector can reclaim
 * them under pressure. Each instance registers itself as a low-memory listener on construction,
 * which lets BaseApplication.onLowMemory empty it. ImageCache.from returns the application's
 * shared instance.
 */
package com.cyrero.todays.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache implements BaseApplication.OnLowMemoryListener {

	private final HashMap<String, SoftReference<Bitmap>> mSoftCache = new HashMap<String, SoftReference<Bitmap>>();

	public ImageCache(Context ctx) {
		ApplicationUtils.getApplication(ctx).registerOnLowMemoryListener(this);
	}
	
	public static ImageCache from(Context ctx) {
		return ApplicationUtils.getApplication(ctx).getImageCache();
	}
	
	public void put(String url, Bitmap bmp) {
		mSoftCache.put(url, new SoftReference<Bitmap>(bmp));
	}
	/**
	 * Returns null both for an unknown URL and for a collected bitmap; in the second case the dead
	 * entry is also removed.
	 */
	public Bitmap get(String url) {
		SoftReference<Bitmap> ref = mSoftCache.get(url);
		Bitmap bmp =  ref==null?null:ref.get();
		if(ref!=null && bmp==null) {
			mSoftCache.remove(url);
		}
		return bmp;
	}
	public void flush() {
		mSoftCache.clear();
	}

	@Override
	public void onLowMemoryReceived() {
		System.out.println("Low Memory Received. Clear the cached images to release images.");
		flush();
	}

}
