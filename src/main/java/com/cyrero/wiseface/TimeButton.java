package com.cyrero.wiseface;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;

/**
 * Button that, once clicked, stays disabled for a given length and shows the seconds left
 * ("&lt;seconds&gt;&lt;textAfter&gt;"), then shows textBefore and is enabled again.
 */
public class TimeButton extends Button implements View.OnClickListener {

	private long length = 60 * 1000;
	private String textBefore = "";
	private String textAfter = "";

	/**
	 * SystemClock.elapsedRealtime() at which the countdown ends; 0 when idle.
	 */
	private long endTime;

	private View.OnClickListener mOnClickListener;

	private Handler mHandler = new Handler();

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			long left = endTime - SystemClock.elapsedRealtime();
			if (left <= 0) {
				endTime = 0;
				App.map.remove(getMapKey());
				setText(textBefore);
				setEnabled(true);
			} else {
				setText((left + 999) / 1000 + textAfter);
				// next whole second
				mHandler.postDelayed(this, (left - 1) % 1000 + 1);
			}
		}
	};

	public TimeButton(Context context) {
		super(context);
	}

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * On recreation (savedInstanceState not null) a countdown still running goes on with the time
	 * left; the end time is kept in App.map.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (App.map == null) {
			App.map = new HashMap<String, Long>();
		}
		Long end = App.map.get(getMapKey());
		if (savedInstanceState != null && end != null
				&& end > SystemClock.elapsedRealtime()) {
			endTime = end;
			setEnabled(false);
			mHandler.removeCallbacks(tick);
			mHandler.post(tick);
		} else {
			App.map.remove(getMapKey());
		}
	}

	private String getMapKey() {
		return "TimeButton" + getId();
	}

	public TimeButton setTextAfter(String textAfter) {
		this.textAfter = textAfter;
		return this;
	}

	public TimeButton setTextBefore(String textBefore) {
		this.textBefore = textBefore;
		if (endTime == 0) {
			setText(textBefore);
		}
		return this;
	}

	public TimeButton setLenght(long length) {
		this.length = length;
		return this;
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		mOnClickListener = l;
		super.setOnClickListener(this);
	}

	/**
	 * Hands the click to the listener first, then starts the countdown.
	 */
	@Override
	public void onClick(View v) {
		if (mOnClickListener != null) {
			mOnClickListener.onClick(v);
		}
		endTime = SystemClock.elapsedRealtime() + length;
		if (App.map == null) {
			App.map = new HashMap<String, Long>();
		}
		App.map.put(getMapKey(), endTime);
		setEnabled(false);
		mHandler.removeCallbacks(tick);
		tick.run();
	}
}
