package com.cyrero.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds one scrolling child at full size. Dragging down while the child is at its top asks for a
 * refresh; dragging up while it is at its bottom asks for more rows. A thin bar at the top
 * (refreshing) or at the bottom (loading) stays until setRefreshing(false) / setLoading(false).
 */
public class SwipeRefreshLayout extends ViewGroup {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private final int touchSlop;
	private final int barHeight;
	private final Paint barPaint = new Paint();

	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;
	private boolean refreshing;
	private boolean loading;
	private boolean loadNoFull;

	private float downY;
	private int pull = PULL_NONE;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		barHeight = (int) (3 * getResources().getDisplayMetrics().density);
		barPaint.setColor(0xff33b5e5);
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		onRefreshListener = l;
	}

	public void setOnLoadListener(OnLoadListener l) {
		onLoadListener = l;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		invalidate();
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
		invalidate();
	}

	/**
	 * true: a pull up also loads when the content is too short to scroll.
	 */
	public void setLoadNoFull(boolean loadNoFull) {
		this.loadNoFull = loadNoFull;
	}

	private View getContent() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		View child = getContent();
		if (child != null) {
			child.measure(
					MeasureSpec.makeMeasureSpec(
							width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(
							height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child = getContent();
		if (child != null) {
			child.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(),
					b - t - getPaddingBottom());
		}
	}

	private boolean canRefresh() {
		View child = getContent();
		return onRefreshListener != null && !refreshing && !loading && child != null
				&& !child.canScrollVertically(-1);
	}

	private boolean canLoad() {
		View child = getContent();
		if (onLoadListener == null || refreshing || loading || child == null
				|| child.canScrollVertically(1)) {
			return false;
		}
		// at the bottom; content that cannot scroll either way does not fill the view
		return loadNoFull || child.canScrollVertically(-1);
	}

	/**
	 * Decides the pull direction once the finger has moved past the touch slop.
	 */
	private void trackMove(float y) {
		if (pull == PULL_NONE) {
			float dy = y - downY;
			if (dy > touchSlop && canRefresh()) {
				pull = PULL_DOWN;
			} else if (dy < -touchSlop && canLoad()) {
				pull = PULL_UP;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pull = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			trackMove(ev.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pull = PULL_NONE;
			break;
		}
		return pull != PULL_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			if (pull == PULL_DOWN) {
				setRefreshing(true);
				onRefreshListener.onRefresh();
			} else if (pull == PULL_UP) {
				setLoading(true);
				onLoadListener.onLoad();
			}
		}
		// tracks the gesture the same way as the intercept does
		onInterceptTouchEvent(ev);
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (refreshing) {
			canvas.drawRect(0, 0, getWidth(), barHeight, barPaint);
		}
		if (loading) {
			canvas.drawRect(0, getHeight() - barHeight, getWidth(), getHeight(), barPaint);
		}
	}
}
