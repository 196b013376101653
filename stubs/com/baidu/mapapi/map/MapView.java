/*
 * Stand-in for the Baidu Map SDK's com.baidu.mapapi.map.MapView (proprietary jar, not in any
 * registry). There is no map renderer: this is a plain, empty FrameLayout that owns one BaiduMap.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final BaiduMap mMap = new BaiduMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return mMap;
	}

	/** The map's lifecycle, which its screen passes on; with no renderer there is nothing to pause or free. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
