/*
 * A PopupWindow whose content is the title_popup layout, with a ListView fed by an inner
 * BaseAdapter over the mActionItems list. addAction and cleanAction change that list and then call
 * notifyDataSetChanged, so the visible rows follow it. A row click closes the popup before the
 * listener, if one is set, gets the ActionItem at that index together with the index.
 */
package com.cyrero.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyrero.wiseface.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down menu of ActionItems under the header's right button. Picking a row dismisses the
 * popup and reports the item to the listener.
 */
public class TitlePopup extends PopupWindow {

	public static interface OnItemOnClickListener {
		void onItemClick(ActionItem item, int position);
	}

	private final Context mContext;
	private final List<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private final BaseAdapter mAdapter;
	private OnItemOnClickListener mItemOnClickListener;

	public TitlePopup(Context ctx) {
		super(ctx);
		mContext = ctx;
		// a list measured inside a wrap-content window would take the whole screen width
		setWidth((int) (160 * ctx.getResources().getDisplayMetrics().density));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so the popup takes key events and a back press closes it.
		setFocusable(true);
		setOutsideTouchable(true);
		// a background is needed for a touch outside to dismiss; the layout draws its own
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		View content = LayoutInflater.from(ctx).inflate(R.layout.title_popup, null);
		setContentView(content);

		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mActionItems.size();
			}

			@Override
			public Object getItem(int position) {
				return mActionItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The row id is simply the position, since items carry no ids of their own.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows come from this method, which builds only TextViews, so the cast
				// holds for them.
				TextView row = (TextView) convertView;
				if (row == null) {
					float density = mContext.getResources().getDisplayMetrics().density;
					// 10 dp converted to pixels; at density 2.0 this gives 20 px, so rows get 20
					// px above and below and 40 px at each side.
					int pad = (int) (10 * density);
					row = new TextView(mContext);
					row.setPadding(pad * 2, pad, pad * 2, pad);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setCompoundDrawablePadding(pad);
					row.setSingleLine(true);
				}
				ActionItem item = mActionItems.get(position);
				row.setText(item.getTitle());
				// The icon sits at the left at its own size; a drawableResId of 0 leaves the row
				// without an icon.
				row.setCompoundDrawablesWithIntrinsicBounds(item.getDrawableResId(), 0, 0, 0);
				return row;
			}
		};
		ListView listView = (ListView) content.findViewById(R.id.title_list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup is closed before the listener runs.
				dismiss();
				if (mItemOnClickListener != null) {
					// Looks the item up again by position in mActionItems at click time.
					mItemOnClickListener.onItemClick(mActionItems.get(position), position);
				}
			}
		});
	}

	public void setItemOnClickListener(OnItemOnClickListener l) {
		mItemOnClickListener = l;
	}

	public void addAction(ActionItem action) {
		mActionItems.add(action);
		mAdapter.notifyDataSetChanged();
	}

	public void cleanAction() {
		mActionItems.clear();
		mAdapter.notifyDataSetChanged();
	}

	public int getActionCount() {
		return mActionItems.size();
	}

	/**
	 * Shows the menu dropped down below the anchor.
	 */
	public void show(View anchor) {
		// Uses PopupWindow's default drop-down placement, at the anchor's bottom-left corner with
		// no offset.
		showAsDropDown(anchor);
	}
}
