/*
 * Keeps a static list of share targets that init fills on its first call; getAllShares hands that
 * same list to the popup. Each target is a SendShareHandler that builds a plain-text ACTION_SEND
 * intent aimed at one package and starts it from the application context saved by init, so init
 * must run before any postShare.
 */
package com.cyrero.wiseface.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.cyrero.wiseface.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The share targets. Each one sends the page as Android's ACTION_SEND to that network's app,
 * which stands in for the network's share SDK.
 */
public class ShareUtils {

	private static final List<ShareHandler> shares = new ArrayList<ShareHandler>();

	private static Context sContext;

	/**
	 * Runs once per web view; the targets are registered only the first time.
	 */
	public static void init(Activity act) {
		// Set again on every call, even once the list is filled, so postShare starts activities
		// from the latest caller's application context rather than from an activity that may be
		// gone.
		sContext = act.getApplicationContext();
		// Returning here keeps repeated init calls from adding duplicate buttons.
		if (!shares.isEmpty()) {
			return;
		}
		shares.add(new SendShareHandler(R.drawable.share_icon_qq, R.string.share_button_qq,
				"com.tencent.mobileqq"));
		shares.add(new SendShareHandler(R.drawable.share_icon_qzone, R.string.share_button_qzone,
				"com.qzone"));
		// This target and the next carry the same package, so both send the same intent to one
		// app; only their icon and title differ.
		shares.add(new SendShareHandler(R.drawable.share_icon_weixin, R.string.share_button_wenxin,
				"com.tencent.mm"));
		shares.add(new SendShareHandler(R.drawable.share_icon_penyounquan,
				R.string.share_button_penyou, "com.tencent.mm"));
		shares.add(new SendShareHandler(R.drawable.share_icon_weibo, R.string.share_button_sina,
				"com.sina.weibo"));
		shares.add(new SendShareHandler(R.drawable.share_icon_text, R.string.share_button_yixin,
				"im.yixin"));
		shares.add(new SendShareHandler(R.drawable.share_icon_text, R.string.share_button_laiwan,
				"com.alibaba.android.babylon"));
	}

	/**
	 * Returns the live static list, not a copy; it stays empty until init has run.
	 */
	public static List<ShareHandler> getAllShares() {
		return shares;
	}

	static class SendShareHandler implements ShareHandler {
		private int iconResource;
		private int title;
		private String packageName;

		SendShareHandler(int iconResource, int title, String packageName) {
			this.iconResource = iconResource;
			this.title = title;
			this.packageName = packageName;
		}

		@Override
		public int getButtonIconResource() {
			return iconResource;
		}

		@Override
		public int getButtonTitle() {
			return title;
		}

		@Override
		public void postShare(String shareUrl, String title, String briefing, String iconUrl) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			// The briefing, a space, then the URL, or the URL alone when the briefing is null or
			// empty; for example, briefing "Read" with URL u gives "Read u".
			intent.putExtra(Intent.EXTRA_TEXT,
					TextUtils.isEmpty(briefing) ? shareUrl : briefing + " " + shareUrl);
			intent.setPackage(packageName);
			// Needed because sContext is an application context, not an activity, and starting an
			// activity from outside an activity requires the new-task flag.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				sContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.w("ShareUtils", packageName + " is not installed");
			}
		}
	}
}
