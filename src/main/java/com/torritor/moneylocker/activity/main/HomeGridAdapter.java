/*
 * Adapts a list of HomeGridItem menu entries to a grid and pads the count up to a whole number of
 * rows, so the last row ends in blank, non-clickable cells. getCount, getItem, getView and
 * isEnabled share one rule: a position below items.size() is a real entry, and any position at or
 * above it is padding.
 */
package com.torritor.moneylocker.activity.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.bean.HomeGridItem;

import java.util.List;

/**
 * 首页菜单列表适配器
 */

public class HomeGridAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Used as a divisor in getCount, so it must not be zero. The constructor always overwrites the
     * default of 1.
     */
    private int columnCount = 1;
    private List<HomeGridItem> items;

    public HomeGridAdapter(Context context, int columnCount, List<HomeGridItem> items)
    {
        this.context = context;
        this.columnCount = columnCount;
        this.items = items;
    }

    @Override
    public int getCount()
    {
        // Rounds the size up to the next multiple of columnCount. For 7 items and 3 columns, 7 % 3
        // = 1, so the count is 7 + (3 - 1) = 9, which adds two blank cells. For 6 items the count
        // stays 6.
        return items.size() % columnCount == 0 ? items.size() : items.size() + (columnCount - items.size() % columnCount);
    }

    @Override
    public Object getItem(int position) {
        // Padding positions return null instead of indexing past the list.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    private class GridViewHolder
    {
        ImageView iconView;
        ImageView flagView;
        TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        GridViewHolder viewHolder;
        if (convertView == null)
        {
            viewHolder = new GridViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_home_grid, null);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.flagView = (ImageView) convertView.findViewById(R.id.flag);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (GridViewHolder) convertView.getTag();
        }
        // Views are recycled, so each branch sets the visibility of every view it touches. A
        // padding cell reused for a real item is shown again, and a real cell reused as padding is
        // fully hidden.
        if (position < items.size())
        {
            HomeGridItem homeGridItem = items.get(position);
            viewHolder.iconView.setImageResource(homeGridItem.getImageId());
            viewHolder.textView.setText(homeGridItem.getText());
            // Only a flag of 1 shows the badge. Any other value hides it with INVISIBLE, so its
            // space in the layout is kept.
            if (homeGridItem.getFlag() == 1)
            {
                viewHolder.flagView.setImageResource(R.mipmap.new_flag);
                viewHolder.flagView.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.flagView.setVisibility(View.INVISIBLE);
            }
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.textView.setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.iconView.setVisibility(View.INVISIBLE);
            viewHolder.textView.setVisibility(View.INVISIBLE);
            viewHolder.flagView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Padding cells report disabled, so taps on them do nothing.
        if (position >= items.size()) return false;
        return super.isEnabled(position);
    }
}
