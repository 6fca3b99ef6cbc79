/*
 * Base for simple list adapters. Subclasses supply the row layout and a holder; the adapter
 * inflates each row once and stores the holder as the view's tag. A recycled row is only rebound
 * to the new item.
 */
package com.torritor.moneylocker.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用列表适配器：rows are inflated from getLayoutRes() and filled by the holder from createHolder().
 */
public abstract class GenericListAdapter<T> extends BaseAdapter {
    private Context context;
    /**
     * This is null until setItems is called, and getCount treats that as an empty list.
     */
    private List<T> items;

    public GenericListAdapter(Context context) {
        this.context = context;
    }

    public abstract int getLayoutRes();

    public abstract ItemViewHolder<T> createHolder();

    /**
     * Shows the given list (kept by reference) and refreshes the rows.
     */
    public void setItems(List<T> items) {
        // The same list reference is kept, so later edits to it show only after another setItems
        // or notifyDataSetChanged.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        // There is no bounds or null check here; the list view asks only for positions below
        // getCount.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not stay with items when the list changes.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder<T> holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(getLayoutRes(), parent, false);
            holder = createHolder();
            holder.initView(convertView);
            convertView.setTag(holder);
        } else {
            // Every row this adapter inflates carries its holder as the tag, so recycled rows can
            // reuse it.
            holder = (ItemViewHolder<T>) convertView.getTag();
        }
        holder.bindData(getItem(position));
        return convertView;
    }
}
