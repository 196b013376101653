/*
 * Fragment showing fragment_baidumap. onCreateView inflates the layout, binds the splash tip text
 * and the position indicator, registers itself for the indicator's clicks, and then calls the
 * overridable initProgressView hook. doFetchPointList sends the coach-list request through
 * MessageResponse. processActivityResult returns false for every request.
 */
package com.cyrero.wiseface.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.wiseface.BaseFragment;
import com.cyrero.wiseface.R;
import com.cyrero.wiseface.WiseApplication;
import com.cyrero.wiseface.helper.MessageResponse;

import java.util.HashMap;
import java.util.Map;

public class BaiduMapFragement extends BaseFragment implements ActivityResultHandler, View.OnClickListener {
    /**
     * 启动指示灯状态
     */
    protected boolean progressController;

    /**
     * 启动指示灯页面
     */
    protected View progressLayout;

    /**
     * 指示灯进度条
     */
    protected ProgressBar progressBar;

    /**
     * 取消指示灯的连接Button
     */
    protected Button progressCancelBtn;

    /**
     * 指示灯提示
     */
    protected TextView textViewSplashTips;

    /**
     * Set in onCreateView; onCreateView registers this fragment as its click listener.
     */
    protected View positionView;

    @Override
    protected void findViewById() {

    }

    @Override
    protected void init() {

    }

    protected void initProgressView() {
    }

    @Override
    public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public BaiduMapFragement() {
        super();
    }

    /**
     * Passes the application, activity and context straight to BaseFragment.
     */
    public BaiduMapFragement(WiseApplication pWiseApplication, Activity pActivity, Context pContext) {
        super(pWiseApplication, pActivity, pContext);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        // The null root means the layout's root parameters are not resolved against pContainer;
        // mView is the field that BaseFragment declares.
        mView = pInflater.inflate(R.layout.fragment_baidumap, null);
        textViewSplashTips = (TextView) mView.findViewById(R.id.text_splash);

        positionView = mView.findViewById(R.id.position_indicator);
        positionView.setOnClickListener(this);

        // Runs after the views are bound, so an override can use textViewSplashTips and
        // positionView.
        initProgressView();

        return mView;
    }

    protected void doFetchPointList() {
        // The request address comes from the map_coachlist_url string resource, resolved through
        // ApplicationUtils against the activity.
        String ctUrl = ApplicationUtils.getServerRelativeAddress(getActivity(), getActivity().getString(R.string.map_coachlist_url));
        // The request carries an empty parameter map.
        Map<String,String> params = new HashMap<String, String>();
        MessageResponse.execute(getActivity(), ctUrl, params, new MessageResponse.OnTaskExecuteListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(MessageResponse pMessageResponse) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id; in the shown code, this listener is registered only on
        // the position indicator.
        int id = v.getId();
        switch (id) {
            case R.id.position_indicator: {
            }
        }
    }
}
