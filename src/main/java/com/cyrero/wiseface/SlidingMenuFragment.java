/*
 * Builds the side menu. Menu entries are read from a raw resource into a list adapter, and the
 * header shows the current user's name and avatar. Each tapped entry's action URL is then carried
 * out. A URL starting with "javascript:" goes to the hosting MainActivity, and one the command
 * helper accepts is handled by that helper. Any other URL is opened in a new WebViewFragment that
 * replaces the main content. The fragment expects its host to be MainActivity and casts
 * getActivity() to it.
 */
package com.cyrero.wiseface;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.wiseface.adapter.SlidingMenuListAdapter;
import com.cyrero.wiseface.entity.MenuInfo;
import com.cyrero.wiseface.entity.UserInfo;
import com.cyrero.wiseface.fragments.WebViewFragment;
import com.cyrero.wiseface.helper.ActionUrlProcessHelper;
import com.cyrero.wiseface.helper.SlidingMenuHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class SlidingMenuFragment extends ListFragment implements View.OnClickListener {
	private SlidingMenuListAdapter adapter;
	private ImageView ivSet;
	private MainActivity mMain;
	private ImageView mPortrait;
	private TextView mName;
	private WiseApplication myApplication;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_sliding_menu, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setup waits for onActivityCreated because init looks up the header views through the
		// activity's view hierarchy, which is complete only once the activity exists.
		init();
	}

	private void init() {
		 myApplication = (WiseApplication) getActivity().getApplication();
		 
		mMain = (MainActivity)getActivity();

		// The setting, portrait and name views are found through the activity rather than through
		// this fragment's own view.
		ivSet = (ImageView) getActivity().findViewById(R.id.setting);
		mPortrait = (ImageView) getActivity().findViewById(R.id.portrait);
		mName = (TextView) getActivity().findViewById(R.id.name);

		ivSet.setOnClickListener(this);
		//read menu structure from the local resource
		adapter = new SlidingMenuListAdapter(getActivity(), SlidingMenuHelper.loadSlidingMenu(getActivity(), R.raw.slidingmenu));
		setListAdapter(adapter);
		
		UserInfo user = ApplicationUtils.getApplication(mMain).getCurrentUserInfo();
		if (user != null) {
			mName.setText(user.getFullName());
			// The avatar is loaded only when the user has an avatar path. That path is resolved
			// against the server address, and the image is stretched to the view's exact size and
			// center-cropped.
			if (!TextUtils.isEmpty(user.getUserAvator())) {
				String fullUrl = ApplicationUtils.getServerRelativeAddress(getActivity(),user.getUserAvator());
				DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
				mPortrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageLoader.getInstance().displayImage(fullUrl, mPortrait, options);
			}
		} else {
			// With no current user the name reads "Un-signed", and the portrait keeps its layout
			// image.
			mName.setText("Un-signed");
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting:
			break;
		default:
			break;
		}
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		MenuInfo menu = (MenuInfo)adapter.getItem(position);
		// Each tap passes the entry's action URL to doActionByUrl, so menu behaviour is set by the
		// URLs in the raw resource.
		doActionByUrl(menu.getActionUrl());
	}
	
	public void doActionByUrl(String actUrl) {
		MainActivity main = (MainActivity)getActivity();
		// A null or empty URL fails this test and falls through to the command helper.
		if (!TextUtils.isEmpty(actUrl) && actUrl.startsWith("javascript:")) {
			main.handleJavaScriptCall(actUrl);
			return;
		}
		
		// processCommand returning false means the helper did not handle the URL. Only then is a
		// web page opened, at the URL resolved against the server address. For example,
		// "news/list" loads the server-relative page in a new WebViewFragment.
		if (!ActionUrlProcessHelper.processCommand(getActivity(), actUrl)) {
			WebViewFragment wvf = new WebViewFragment(myApplication, getActivity(), getActivity());
			wvf.setUrl(ApplicationUtils.getServerRelativeAddress(main, actUrl));
			// The second argument is passed as 0 to MainActivity.switchContent.
			switchFragment(wvf, 0);
		}
	}
	
	private void switchFragment(Fragment fragment, int isShowAdd) {
		// The activity can be null once the fragment is detached; returning early avoids the cast
		// and the call on it.
		if (getActivity() == null) {
			return;
		}
		MainActivity main = (MainActivity) getActivity();
		main.switchContent(fragment, isShowAdd);
	}
}
