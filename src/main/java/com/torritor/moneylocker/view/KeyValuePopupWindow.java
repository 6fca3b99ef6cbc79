/*
 * Shows a list of KeyValueBean items in a drop-down PopupWindow under a TextView and reports the
 * item the user taps. The constructor fills an ArrayAdapter once from items. showDropDown sizes
 * and shows the window, and only then makes it focusable. onItemClick calls the listener before
 * dismiss, and dismiss turns focus off again, so every showDropDown starts from the same state.
 */
package com.torritor.moneylocker.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.bean.KeyValueBean;
import com.torritor.moneylocker.util.DisplayUtil;

import java.util.List;

/**
 * single-selection drop-down popup window.
 */
public class KeyValuePopupWindow extends PopupWindow implements AdapterView.OnItemClickListener {
    /**
     * context.
     */
    private Context context;

    /**
     * list view.
     */
    private ListView listView;

    /**
     * drop-down items.
     */
    private List<KeyValueBean> items;

    /**
     * array adapter.
     */
    private ArrayAdapter<KeyValueBean> adapter;

    /**
     * on-item-selection listener.
     */
    private OnKeyValueSelectListener listener;

    /**
     * constructor.
     * @param context
     * @param items
     * @param listener
     */
    public KeyValuePopupWindow(Context context, List<KeyValueBean> items, OnKeyValueSelectListener listener) {
        super(context);

        this.context = context;
        this.items = items;
        this.listener = listener;

        View view = View.inflate(context, R.layout.popupwindow_single_selection, null);
        listView = (ListView) view.findViewById(R.id.listView);

        // No backing list is passed in, so addAll copies the current elements of items, and each
        // row shows the bean's toString(). Later changes to items are not shown, but onItemClick
        // still indexes items by position, so the two must keep the same order.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        super.setContentView(view);
        super.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // super.setHeight is called here so that WRAP_CONTENT does not go through this class's
        // setHeight override, which would treat it as a dp value.
        super.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        super.setOutsideTouchable(true);
        // An alpha of 0xb0 (176 of 255) makes the background translucent black.
        super.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        super.update();
    }

    /**
     * show drop-down popup window under specified anchor-view.
     * @param anchor
     * @param width
     * @param xoff
     * @param yoff
     */
    public void showDropDown(TextView anchor, int width, int xoff, int yoff) {
        // A width of zero or less matches the anchor's current width in pixels. Any positive width
        // is read as dp, so 200 becomes DisplayUtil.dpToPx(context, 200) pixels.
        if (width <= 0) {
            super.setWidth(anchor.getWidth());
        } else {
            super.setWidth(DisplayUtil.dpToPx(context, width));
        }

        super.update();
        super.showAsDropDown(anchor, xoff, yoff);
        // Focus is turned on after the window is shown, and the update that follows applies it to
        // the window already on screen.
        super.setFocusable(true);
        super.update();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        setFocusable(false);
    }

    /**
     * handle user's click event.
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != listener) {
            listener.onSelected(items.get(position));
        }

        dismiss();
    }

    /**
     * Unlike PopupWindow.setHeight, this takes the height in dp, and update() applies it at once.
     */
    @Override
    public void setHeight(int height) {
        super.setHeight(DisplayUtil.dpToPx(context, height));
        super.update();
    }

    public interface OnKeyValueSelectListener {
        void onSelected(KeyValueBean item);
    }
}
