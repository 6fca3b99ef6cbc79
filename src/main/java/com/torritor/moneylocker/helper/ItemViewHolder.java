/*
 * Row contract for GenericListAdapter: initView runs once per inflated row, and bindData runs each
 * time that row shows an item.
 */
package com.torritor.moneylocker.helper;

import android.view.View;

/**
 * One row of a GenericListAdapter: finds its views once, then shows each item.
 */
public interface ItemViewHolder<T> {
    void initView(View convertView);

    void bindData(T item);
}
