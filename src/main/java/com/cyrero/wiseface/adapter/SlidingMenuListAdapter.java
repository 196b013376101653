/*
 * Binds a list of MenuInfo entries to rows built from item_sliding_menu. getView draws each row
 * either as a divider or as a body with an icon, a caption and an optional side text. Recycled
 * rows keep their looked-up child views in a ViewHolder stored as the view tag. A null list
 * behaves like an empty one.
 */
package com.cyrero.wiseface.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrero.wiseface.R;
import com.cyrero.wiseface.entity.MenuInfo;
import com.cyrero.wiseface.helper.ResourceHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SlidingMenuListAdapter extends BaseAdapter {
	private Context mContext;
	private List<MenuInfo> _menus;

	/**
	 * With no context and no list, getCount reports zero rows.
	 */
	public SlidingMenuListAdapter() {
		
	}
	
	/**
	 * The list is stored as given, not copied.
	 */
	public SlidingMenuListAdapter(Context context, List<MenuInfo> menus) {
		mContext = context;
		_menus = menus;
	}
	
	@Override
	public int getCount() {
		return _menus == null ? 0 : _menus.size();
	}

	@Override
	public Object getItem(int position) {
		// A position outside the list still throws from List.get; only a null list yields null.
		return _menus == null ? null : _menus.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder = null;
		// Inflation and view lookups run only for a fresh row; the holder is then attached to the
		// view through setTag.
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.item_sliding_menu, null);
		 holder = new ViewHolder();
	 	 holder.menu_body = v.findViewById(R.id.menu_body);
		 holder.menu_item = (RelativeLayout) v.findViewById(R.id.menu_item);
		 holder.menu_divide = v.findViewById(R.id.menu_divide);
		 holder.menu_logo = (ImageView) v.findViewById(R.id.menu_logo);
		 holder.menu_text = (TextView) v.findViewById(R.id.menu_text);
		 holder.menu_number = (TextView) v.findViewById(R.id.menu_number);
		 v.setTag(holder);
		} else {
			// Every row this adapter returns carries a ViewHolder tag, so this cast holds for
			// recycled rows.
			holder = (ViewHolder) v.getTag();
		}

		MenuInfo menu = (MenuInfo) getItem(position);

		if(menu != null) {
			// A divider row shows only menu_divide; the caption, icon and visible flag are not
			// read.
			if (menu.isDivider()) {
				holder.menu_divide.setVisibility(View.VISIBLE);
				holder.menu_body.setVisibility(View.GONE);
			} else {
				holder.menu_body.setVisibility(menu.isVisible() ? View.VISIBLE : View.GONE);
				holder.menu_divide.setVisibility(View.GONE);
				// A named icon resource takes priority; the URL is loaded only when the name is
				// empty or resolves to id 0. A row with neither shows no icon.
				holder.menu_logo.setImageDrawable(null);
				if (!TextUtils.isEmpty(menu.getIconResource())) {
					int resId = ResourceHelper.parseResource(mContext, menu.getIconResource());
					if (resId != 0) {
						holder.menu_logo.setImageResource(resId);
					} else {
						if (!TextUtils.isEmpty(menu.getIconUrl())) {
							ImageLoader.getInstance().displayImage(menu.getIconUrl(), holder.menu_logo);
						}
					}
				} else {
					if (!TextUtils.isEmpty(menu.getIconUrl())) {
						ImageLoader.getInstance().displayImage(menu.getIconUrl(), holder.menu_logo);
					}
				}
				holder.menu_text.setText(menu.getCaption());
				// The side text appears only when alternative is non-empty; for example "3" shows
				// a badge, while null or "" hides it.
				if (TextUtils.isEmpty(menu.getAlternative())) {
					holder.menu_number.setVisibility(View.GONE);
				} else {
					holder.menu_number.setVisibility(View.VISIBLE);
					holder.menu_number.setText(menu.getAlternative());
				}
			}
		}
		return v;
	}

	private class ViewHolder {
		public View menu_body;
		public RelativeLayout menu_item;
		public View menu_divide;
		public ImageView menu_logo;
		public TextView menu_text;
		public TextView menu_number;
	}
}
