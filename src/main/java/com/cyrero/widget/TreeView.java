/*
 * Lists tree nodes from a SimpleTreeAdapter and reacts to row clicks. Each click flips the node's
 * expanded flag, flips the checked flag only on leaves, tells the adapter to refresh, and then
 * notifies an optional click listener. A check listener is kept on the view and forwarded to the
 * adapter, whichever of the two is set first. getCheckedTreeNodes asks the adapter for the nodes
 * it reports as checked.
 */
package com.cyrero.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyrero.widget.adapter.SimpleTreeAdapter;

import java.util.List;

public class TreeView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    public TreeView(Context context) {
        super(context);
        init();
    }

    public TreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TreeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is attached on window attach, so an item click listener set earlier by a
        // caller is replaced. Only a click (or Enter) toggles a node, not a selection.
        setOnItemClickListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The check listener is passed on here, and again to an adapter already set when it is set
        // afterwards.
        if (adapter instanceof SimpleTreeAdapter) {
            SimpleTreeAdapter treeAdapter = (SimpleTreeAdapter) adapter;
            treeAdapter.setOnTreeNodeCheckedListener(_onTreeNodeCheckedListener);
        }
        super.setAdapter(adapter);
    }


    public List<TreeNode<?>> getCheckedTreeNodes() {
        // Requires a SimpleTreeAdapter to be set; with no adapter, or with another adapter type,
        // this throws.
        SimpleTreeAdapter mAdapter = (SimpleTreeAdapter) getAdapter();
        return mAdapter.getCheckedItems();
    }

    private OnTreeNodeClickedListener _onTreeNodeClickedListener;

    public OnTreeNodeClickedListener getOnTreeNodeClickedListener() {
        return _onTreeNodeClickedListener;
    }

    public void setOnTreeNodeClickedListener(
            OnTreeNodeClickedListener _onTreeNodeClickedListener) {
        this._onTreeNodeClickedListener = _onTreeNodeClickedListener;
    }

    private OnTreeNodeCheckedListener _onTreeNodeCheckedListener;


    public OnTreeNodeCheckedListener getOnTreeNodeCheckedListener() {
        return _onTreeNodeCheckedListener;
    }

    public void setOnTreeNodeCheckedListener(
            OnTreeNodeCheckedListener _onTreeNodeCheckedListener) {
        this._onTreeNodeCheckedListener = _onTreeNodeCheckedListener;
        if (getAdapter() instanceof SimpleTreeAdapter)
            ((SimpleTreeAdapter) getAdapter()).setOnTreeNodeCheckedListener(_onTreeNodeCheckedListener);
    }

    public interface OnTreeNodeClickedListener {
        public void onClick(View view, TreeNode<?> node);
    }

    public interface OnTreeNodeCheckedListener {
        public void onTreeNodeChecked(View view, TreeNode<?> node, boolean ischecked);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The row's item must be a TreeNode; the adapter is cast to BaseAdapter so it can be told
        // to refresh.
        BaseAdapter adapter = (BaseAdapter) getAdapter();
        TreeNode<?> node = (TreeNode<?>) adapter.getItem(position);

        // Every node flips expansion, leaves included; only a node without children also flips
        // checked. An unchecked leaf becomes checked, while a branch keeps its checked state and
        // only opens or closes.
        node.setExpand(!node.isExpand());
        if (!node.hasChild()) {
            node.setChecked(!node.isChecked());
        }

        // The refresh is requested before the listener runs, so the callback sees the node's flags
        // already updated.
        adapter.notifyDataSetChanged();
        if (_onTreeNodeClickedListener != null) {
            _onTreeNodeClickedListener.onClick(view, node);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // Same toggle as onItemClick; it runs only if this view is registered as an item-selected
        // listener, which this class never does itself.
        BaseAdapter adapter = (BaseAdapter) getAdapter();
        TreeNode<?> node = (TreeNode<?>) adapter.getItem(position);

        node.setExpand(!node.isExpand());
        if (!node.hasChild()) {
            node.setChecked(!node.isChecked());
        }

        adapter.notifyDataSetChanged();
        if (_onTreeNodeClickedListener != null) {
            _onTreeNodeClickedListener.onClick(view, node);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
