/*
 * Stand-in for the Baidu Map SDK's com.baidu.mapapi.map.BaiduMap (proprietary jar, not in any
 * registry): the map controller a MapView hands out. The app only holds on to it.
 */
package com.baidu.mapapi.map;

public class BaiduMap {

	BaiduMap() {
	}
}
