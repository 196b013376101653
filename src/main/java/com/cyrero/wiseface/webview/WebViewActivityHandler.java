package com.cyrero.wiseface.webview;

import android.app.Activity;

import org.apache.http.entity.mime.UpdateProgress;
import org.json.JSONArray;

public interface WebViewActivityHandler {
	/**
	 * @return 当前Activity (Activity)
	 */
	public Activity getActivity();
	/**
	 * js 页面上隐藏或显示导航条上的按钮
	 * @param btnResId
	 * @param visible
	 */
	public void showAndHiddenButton(int btnResId, boolean visible);
	/**
	 * 设置 导航栏右边按钮
	 * @param iconUrl
	 * @param actionUrl
	 */
	public void setRightButton(String iconUrl, String actionUrl);
	/**
	 * 设置 导航栏左边按钮
	 * @param iconUrl
	 * @param actionUrl
	 */
	public void setLeftButton(String title, String iconUrl, String actionUrl);
	/**
	 * 设置导航栏右边的按钮, 并带有向下弹出菜单
	 * @param iconUrl
	 * @param jsa
	 */
	public void setRightButtonWithMenu(String iconUrl, JSONArray jsa);
	/**
	 * @return 返回本 Activity 的Id
	 */
	public String getCurrentRefreshId();
	/**
	 * @return 父 Activity 的 Id
	 */
	public String getParentRefreshId();
	/**
	 * 关闭 当前Activity webview
	 */
	public void closeActivity();
	/**
	 * 关闭堆栈上当前 Activity 以前的所有 webview Activity
	 */
	public void closeToRootActivity();
	/**
	 * 获取 更新进度条
	 */
	public UpdateProgress getUpdateProgress();
}
