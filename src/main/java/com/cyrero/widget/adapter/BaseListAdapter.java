/*
 * Keeps its own list of items for an Android list adapter, filled from the constructor's list, and
 * notifies attached views after each change; subclasses supply getView.
 */
package com.cyrero.widget.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    private final List<T> _items = new ArrayList<T>();

    private Context _ctx;

    /**
     * @param ctx 上下文
     * @param list 数据
     */
    public BaseListAdapter(Context ctx, List<T> list) {
        _ctx = ctx;
        // Copies the references into the adapter's own list, so later changes to the caller's list
        // are not seen; a null list throws here.
        _items.addAll(list);
    }

    public Context getContext() {
        return _ctx;
    }

    /**
     * 新增list到adapter
     */
    public void addAll(Collection<T> c) {
        // A null or empty collection is ignored and triggers no notification.
        if (c != null && c.size() > 0) {
            _items.addAll(c);
            notifyDataSetChanged();
        }
    }

    /**
     * 移除数据
     */
    public void remove(T c) {
        // Notifies even if the element was absent, provided the list is not empty.
        if (_items.size() > 0) {
            _items.remove(c);
            notifyDataSetChanged();
        }
    }

    public void removeAll(Collection<T> c) {
        if (_items.size() > 0) {
            _items.removeAll(c);
            notifyDataSetChanged();
        }
    }


    @Override
    public int getCount() {
        return _items == null ? 0 : _items.size();
    }

    @Override
    public T getItem(int pos) {
        return _items == null ? null : _items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

}
