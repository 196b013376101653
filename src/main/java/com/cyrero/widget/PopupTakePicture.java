/*
 * Shows a full-width popup with camera, album and cancel buttons, anchored below a view or at the
 * bottom centre of the screen. The constructor inflates the layout and builds the PopupWindow. The
 * caller supplies one listener for the camera and album buttons, while the cancel button and
 * touches on the popup's blank area close it. Showing follows the same steps as PopupShare and
 * reuses its animation style.
 */
package com.cyrero.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;

import com.cyrero.wiseface.R;

public class PopupTakePicture implements View.OnTouchListener, View.OnClickListener {

	public static final int REQUEST_PHOTO = 201;
	public static final int REQUEST_CAMERA = 202;
	private Context mContext;
	private PopupWindow popupWindow;

	private View mView;

	private Button mTakePicture;
	private Button mAlbum;
	private Button mCancel;

	private AdapterView.OnItemSelectedListener _listener;

	public PopupTakePicture(Context context) {
		mContext = context;
		init();
		initPopupWindow();
	}

	private void initPopupWindow() {
		popupWindow = new PopupWindow(mView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		// 设置SelectPicPopupWindow弹出窗体的背景
		popupWindow.setBackgroundDrawable(dw);
	}

	private void init() {
		mView = LayoutInflater.from(mContext).inflate(
				R.layout.popup_select_image, null);
		mTakePicture = (Button) mView.findViewById(R.id.popup_camera);
		mAlbum = (Button) mView.findViewById(R.id.popup_photo);
		mCancel = (Button) mView.findViewById(R.id.popup_cancel);
		mCancel.setOnClickListener(this);
	}

	/**
	 * The shared listener can tell the two buttons apart by id, R.id.popup_camera or
	 * R.id.popup_photo; this class does not close the popup on those clicks.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		mTakePicture.setOnClickListener(listener);
		mAlbum.setOnClickListener(listener);
	}

	public void showAsDropDown(View parent) {
		// 以下拉方式显示popupwindow
		popupWindow.showAsDropDown(parent);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupShareAnimation);

		// update() applies the focus, outside-touch and animation settings made after the popup
		// was shown.
		popupWindow.update();
		popupWindow.getContentView().setOnTouchListener(this);
	}

	public void showAtLocation(View parent) {
		popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupShareAnimation);

		popupWindow.update();
		popupWindow.getContentView().setOnTouchListener(this);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch that reaches the content view without a child consuming it closes the popup.
		popupWindow.setFocusable(false);
		popupWindow.dismiss();
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.popup_cancel) {
			popupWindow.dismiss();
		}

	}

}
