package com.cyrero.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A small count badge drawn on top of a target view. It lives in the overlay of the target's
 * parent, so the target stays where it is in its layout (a RadioButton keeps working in its
 * RadioGroup); it follows the target whenever the target is laid out again. Hidden until show().
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private final View target;
	private final GradientDrawable badgeBackground = new GradientDrawable();
	private int badgePosition = POSITION_TOP_RIGHT;
	private int badgeMargin;

	/**
	 * round: rounded corners on the badge background, otherwise a plain rectangle.
	 */
	public BadgeView(Context ctx, View target, boolean round) {
		super(ctx);
		this.target = target;

		badgeBackground.setColor(Color.RED);
		if (round) {
			badgeBackground.setCornerRadius(dip(8));
		}
		setBackground(badgeBackground);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		setMinWidth(dip(16));
		setPadding(dip(5), 0, dip(5), 0);
		setVisibility(View.GONE);

		ViewGroup parent = (ViewGroup) target.getParent();
		// a group that draws nothing itself skips its overlay when the window is drawn
		parent.setWillNotDraw(false);
		parent.getOverlay().add(this);
		target.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				place();
			}
		});
	}

	private int dip(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	public void setBadgeBackgroundColor(int color) {
		badgeBackground.setColor(color);
		invalidate();
	}

	/**
	 * Distance in dp from the target's edges (not used for POSITION_CENTER).
	 */
	public void setBadgeMargin(int margin) {
		badgeMargin = dip(margin);
		place();
	}

	/**
	 * One of the POSITION_ constants.
	 */
	public void setBadgePosition(int position) {
		badgePosition = position;
		place();
	}

	public void show() {
		setVisibility(View.VISIBLE);
		place();
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * Sizes the badge to its text and lays it out over the target, in the parent's coordinates.
	 */
	private void place() {
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		measure(spec, spec);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int l = target.getLeft();
		int t = target.getTop();
		int r = target.getRight();
		int b = target.getBottom();
		int x;
		int y;
		switch (badgePosition) {
		case POSITION_TOP_LEFT:
			x = l + badgeMargin;
			y = t + badgeMargin;
			break;
		case POSITION_BOTTOM_LEFT:
			x = l + badgeMargin;
			y = b - h - badgeMargin;
			break;
		case POSITION_BOTTOM_RIGHT:
			x = r - w - badgeMargin;
			y = b - h - badgeMargin;
			break;
		case POSITION_CENTER:
			x = (l + r - w) / 2;
			y = (t + b - h) / 2;
			break;
		default:
			x = r - w - badgeMargin;
			y = t + badgeMargin;
			break;
		}
		layout(x, y, x + w, y + h);
	}
}
