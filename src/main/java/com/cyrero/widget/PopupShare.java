/*
 * Shows a full-width share popup whose grid lists every share handler returned by
 * ShareUtils.getAllShares(), with edit, delete and cancel buttons below it. The constructor
 * inflates the layout, wires the grid and cancel buttons, and then wraps the view in a
 * PopupWindow. Callers set ShareParams, optionally give a listener for edit and delete, and then
 * call one of the show methods. Tapping a grid item reads the current ShareParams at that moment
 * and posts the share call through a Handler, so params may be set or replaced while the popup is
 * open.
 */
package com.cyrero.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyrero.wiseface.R;
import com.cyrero.wiseface.share.ShareHandler;
import com.cyrero.wiseface.share.ShareParams;
import com.cyrero.wiseface.share.ShareUtils;

import java.util.List;

public class PopupShare implements View.OnTouchListener, View.OnClickListener {
	private Context mContext;
	private PopupWindow popupWindow;
	
	private View mView;
	private Button btnCancelbar;
	private Button btnCancel;
	private Button btnEdit;
	private Button btnDel;
	private LinearLayout btnList;

	private GridView mGridView;

	private PopupShareAdapter shareAdapter;

	private ShareParams shareParams;

	/**
	 * Created in the constructor, so it is bound to the Looper of the constructing thread; share
	 * calls posted to it run there on a later message turn.
	 */
	private Handler mHandler;

	public PopupShare(Context context) {
		mContext = context;
		mHandler = new Handler();
		init();
		initPopupWindow();
	}

	private void initPopupWindow() {
		popupWindow = new PopupWindow(mView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// A transparent background lets PopupWindow handle outside touches and Back dismissal on
		// older platform versions without drawing anything over the layout.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		// 设置SelectPicPopupWindow弹出窗体的背景
		popupWindow.setBackgroundDrawable(dw);
	}

	private void init() {
		mView = LayoutInflater.from(mContext).inflate(
				R.layout.popup_home_share, null);
		mGridView = (GridView) mView.findViewById(R.id.share_gridview);
		btnCancelbar = (Button) mView.findViewById(R.id.share_cancel_bar);
		btnList = (LinearLayout) mView.findViewById(R.id.share_btn_list);
		btnEdit = (Button) mView.findViewById(R.id.share_edit);
		btnDel = (Button) mView.findViewById(R.id.share_del);
		btnCancel = (Button) mView.findViewById(R.id.share_cancel);

		// The handler list is read once here; the adapter keeps that list reference and re-reads
		// its size whenever the grid lays out.
		shareAdapter = new PopupShareAdapter(ShareUtils.getAllShares());
		mGridView.setAdapter(shareAdapter);
		btnCancelbar.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	public ShareParams getShareParams() {
		return shareParams;
	}

	public void setShareParams(ShareParams shareParams) {
		this.shareParams = shareParams;
	}

	/**
	 * One listener serves both buttons; it can tell them apart by view id, R.id.share_edit or
	 * R.id.share_del.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		btnEdit.setOnClickListener(listener);
		btnDel.setOnClickListener(listener);
	}

	/**
	 * true hides the edit/delete row and false shows it; the cancel bar ends up hidden either way.
	 */
	public void setBtnListVisibility(boolean isHome) {
		if (isHome) {
			btnList.setVisibility(View.GONE);
			btnCancelbar.setVisibility(View.GONE);
		} else {
			btnList.setVisibility(View.VISIBLE);
			btnCancelbar.setVisibility(View.GONE);
		}
	}

	public void setEditorVisibility(boolean isVisibly) {
		if (isVisibly) {
			btnEdit.setVisibility(View.VISIBLE);
		} else {
			btnEdit.setVisibility(View.GONE);
		}
	}

	public void showAsDropDown(View parent) {
		// 以下拉方式显示popupwindow
		popupWindow.showAsDropDown(parent);
		// Focus, outside-touch and animation settings on a popup that is already showing take
		// effect only after update(), which is why that call comes last.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupShareAnimation);

		mGridView.setFocusable(true);

		popupWindow.update();
		// Set after showing, so a touch that reaches the content view itself, not consumed by a
		// child button or the grid, closes the popup.
		popupWindow.getContentView().setOnTouchListener(this);
	}

	public void showAtLocation(View parent) {
		popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupShareAnimation);

		mGridView.setFocusable(true);

		popupWindow.update();
		popupWindow.getContentView().setOnTouchListener(this);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Dismisses on the first event that reaches the content view, normally ACTION_DOWN, and
		// consumes it.
		popupWindow.setFocusable(false);
		popupWindow.dismiss();
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.share_cancel_bar) {
			popupWindow.dismiss();
		} else if (id == R.id.share_cancel) {
			popupWindow.dismiss();
		}

	}

	private final class PopupShareAdapter extends BaseAdapter {
		class ViewHolder {
			ImageView share_img;
			TextView share_title;
		}

		private List<ShareHandler> _shares;

		public PopupShareAdapter(List<ShareHandler> shares) {
			this._shares = shares;
		}

		@Override
		public int getCount() {
			return _shares.size();
		}

		@Override
		public Object getItem(int position) {
			return _shares.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated; every call still rebinds icon, title and click listener for
			// the current position.
			ViewHolder holder;
			// 引入每个item的ui
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_popup_share, null);
				holder = new ViewHolder();
				holder.share_img = (ImageView) convertView
						.findViewById(R.id.share_img);
				holder.share_title = (TextView) convertView
						.findViewById(R.id.share_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ShareHandler share = _shares.get(position);
			holder.share_img.setImageResource(share.getButtonIconResource());
			holder.share_title.setText(share.getButtonTitle());
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Params are read when the item is tapped, not when the row is bound; with no
					// params set the tap does nothing.
					final ShareParams params = getShareParams();
					if (params != null && share != null) {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								share.postShare(params.getShareUrl(), params.getTitle(),
										params.getBriefing(), params.getIconUrl());
							}
						});
					}
				}
			});
			return convertView;
		}
	}
}
