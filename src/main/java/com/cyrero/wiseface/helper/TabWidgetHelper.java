/*
 * Builds a bottom tab bar from a raw JSON list of tabs. inflaterTabWidget loads the tabs, inflates
 * one radio button per tab with its icon resolved through ResourceHelper, and gives each one a
 * view id from WidgetTabIds. When the parent is a RadioGroup, it installs a shared check listener
 * that keeps every tab's checked flag in step and forwards the chosen tab to the caller's click
 * listener. The loaded tabs are also copied into the caller's list.
 */
package com.cyrero.wiseface.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cyrero.wiseface.R;
import com.cyrero.wiseface.entity.TabWidgetInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * 标签帮助类
 */
public class TabWidgetHelper {

    /**
     * Replaced on every inflaterTabWidget call with a RadioGroup parent, so it belongs to the most
     * recently built bar and holds that bar's tab list and listener.
     */
    public static RadioGroup.OnCheckedChangeListener bottomMenuCheckChangedListener;
    // 最后一个位置为 0，不分配给任何标签
    final static int[] WidgetTabIds = new int[]{R.id.widget_tab_1, R.id.widget_tab_2,
            R.id.widget_tab_3, R.id.widget_tab_4, R.id.widget_tab_5, R.id.widget_tab_6,
            R.id.widget_tab_7, R.id.widget_tab_8, R.id.widget_tab_9, R.id.widget_tab_10,
            R.id.widget_tab_11, R.id.widget_tab_12, R.id.widget_tab_13, R.id.widget_tab_14,
            R.id.widget_tab_15, R.id.widget_tab_16, R.id.widget_tab_17, R.id.widget_tab_18,
            R.id.widget_tab_19, R.id.widget_tab_20, 0};




    class TabWidgetInfoWrap extends GSONArrayWrap<TabWidgetInfo> {
    }

    /**
     * Same loading pattern as the menu loader: a Gson wrapper's data list is returned, and the
     * reader is closed in every case.
     */
    public static List<TabWidgetInfo> loadTabWidgetInfo(Context ctx, int rawId) {
        Gson gson = new Gson();
        Reader reader = new InputStreamReader(ctx.getResources().openRawResource(rawId));
        try {
            TabWidgetInfoWrap wrap = gson.fromJson(reader, TabWidgetInfoWrap.class);
            return wrap.getData();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 注意：这个方法采用通用的listener，没有加以封装，所以这里需要自己去处理标签的选择问题
     */

    @SuppressLint({"NewApi", "ResourceAsColor"})
    public static View inflaterTabWidget(final Context ctx,
                                         View tabWidgetView, ViewGroup parent, int rawId,
                                         List<TabWidgetInfo> cntWidgets,
                                         View.OnClickListener listener) {

        // Ends up as the last tab marked checked, or null when none is.
        View btnChecked = null;
        View view;
        RadioButton btn;
        final List<TabWidgetInfo> widgets = loadTabWidgetInfo(ctx, rawId);

        int width = parent.getWidth();

        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Lays out between 1 and 20 tabs, one per id in WidgetTabIds; an empty list, or more than
        // 20 tabs, hides the parent instead.
        if (widgets != null && widgets.size() > 0 && widgets.size() < WidgetTabIds.length) {
            int i = width / widgets.size();
            int k = 0;
            for (TabWidgetInfo tw : widgets) {
                view = inflater.inflate(R.layout.item_bottom_menu, null);
                btn = (RadioButton) view.findViewById(R.id.bottom_button_id);

                // Icon references may be bare icon-table names, so
                // ResourceHelper.loadIconResources must have run before this.
                int resId = ResourceHelper.parseResource(ctx, tw.getIconResource());
                btn.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
                btn.setText(tw.getCaption());
                btn.setOnClickListener(listener);
                btn.setTag(tw);
                btn.setChecked(tw.isChecked());

                if (tw.isChecked()){
                    btnChecked = btn;
                }

                // A checked tab swaps in the resource named by getIconUrl as its icon.
                if (tw.isChecked()) {
                    int resCkId = ResourceHelper.parseResource(ctx, tw.getIconUrl());
                    btn.setCompoundDrawablesWithIntrinsicBounds(0, resCkId, 0, 0);
                }

                // The view and its tab share this id, so the check listener can map the checked id
                // back to the tab.
                view.setId(WidgetTabIds[k]);
                tw.setTabButtonId(WidgetTabIds[k]);

                // Weight 1 on every tab shares the bar's width equally among them.
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,  RadioGroup.LayoutParams.MATCH_PARENT , 1);
                lp.weight = 1;
                view.setLayoutParams(lp);

                parent.addView(view);
                k++;
            }
            parent.setVisibility(View.VISIBLE);

            // The tab strip is shown only when there are at least two tabs.
            if (widgets != null && widgets.size() > 1) {
                tabWidgetView.setVisibility(View.VISIBLE);
            } else {
                tabWidgetView.setVisibility(View.GONE);
            }

            if (parent instanceof RadioGroup) {
                bottomMenuCheckChangedListener = new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup rg, int position) {
                        // With a null listener the checked flags are not updated either. Otherwise
                        // the matching tab is re-tagged, passed to listener.onClick and marked
                        // checked, and every other tab is unchecked.
                        if (listener != null) {
                            int checkedId = rg.getCheckedRadioButtonId();
                            for (TabWidgetInfo tw : widgets) {
                                if (tw.getTabButtonId() == checkedId) {
                                    View v = rg.findViewById(checkedId);
                                    v.setTag(tw);
                                    listener.onClick(v);	
                                    tw.setChecked(true);
                                } else {
                                    tw.setChecked(false);
                                }
                            }
                        }
                    }
                };
                ((RadioGroup) parent).setOnCheckedChangeListener(bottomMenuCheckChangedListener);
            }

        } else {
            parent.setVisibility(View.GONE);
        }
        // cntWidgets receives the loaded tabs even when the bar was hidden for having none or too
        // many.
        if (cntWidgets != null && widgets != null) {
            cntWidgets.addAll(widgets);
        }

        return btnChecked;
    }

    private static RadioButton tmp_selectOldRadioButton = null;

}
