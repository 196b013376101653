package com.cyrero.wiseface;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the tab content fragments. Subclasses inflate mView in onCreateView and call
 * findViewById() and init() themselves.
 */
public abstract class BaseFragment extends Fragment {

	protected WiseApplication mApplication;
	protected Activity mActivity;
	protected Context mContext;

	/**
	 * The inflated root view.
	 */
	protected View mView;

	public BaseFragment() {
	}

	public BaseFragment(WiseApplication application, Activity activity, Context context) {
		mApplication = application;
		mActivity = activity;
		mContext = context;
	}

	protected View findViewById(int id) {
		return mView.findViewById(id);
	}

	protected abstract void findViewById();

	protected abstract void init();

	/**
	 * Returns true when the fragment consumed the back key.
	 */
	public boolean processBackPressed() {
		return false;
	}
}
