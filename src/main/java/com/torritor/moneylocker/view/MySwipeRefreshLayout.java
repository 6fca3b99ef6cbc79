/*
 * Adds load-more to SwipeRefreshLayout by becoming the scroll listener of its first AbsListView
 * child. The loading flag is set before onLoad is called, so further scroll callbacks can't start
 * the same load again.
 */
package com.torritor.moneylocker.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * 下拉刷新 + 上拉加载：besides pull-to-refresh, calls OnLoadListener.onLoad when its list child is
 * scrolled to the last row, while loading is enabled (the default) and no load is running. The
 * screen calls setLoading(false) when the page has arrived, and setLoadEnabled(false) after the
 * last page.
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {
    private AbsListView listView;
    private OnLoadListener onLoadListener;
    private boolean loadEnabled = true;
    private boolean loading = false;

    public interface OnLoadListener {
        void onLoad();
    }

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Searched for only until a list is found; after that, later layouts skip the search.
        if (listView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof AbsListView) {
                    listView = (AbsListView) child;
                    // This replaces any scroll listener the screen set on the list itself.
                    listView.setOnScrollListener(this);
                    break;
                }
            }
        }
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void setLoadEnabled(boolean loadEnabled) {
        this.loadEnabled = loadEnabled;
    }

    public void setLoading(boolean loading) {
        // The screen must reset this to false after each page, or no further load ever starts.
        this.loading = loading;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The last row is on screen when first + visible >= total: rows 10 to 19 visible of 20
        // gives 10 + 10 = 20. totalItemCount > 0 keeps an empty list from loading. A list that
        // fits on screen meets this without any scrolling.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && loadEnabled && !loading && onLoadListener != null) {
            // Set before onLoad, so the flag already holds if onLoad or another scroll callback
            // comes back here before the page arrives.
            loading = true;
            onLoadListener.onLoad();
        }
    }
}
