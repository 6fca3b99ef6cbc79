/*
 * Shows a bottom sheet list of any kind of item, each labelled by its toString(), and reports the
 * tapped item to a listener. setItems replaces the list that the inner SelectionAdapter reads.
 * show dims the activity and chooses a fixed or wrapping height from the item count. A tap
 * dismisses the sheet before calling the listener, so the window is already restored when the
 * callback runs.
 */
package com.torritor.moneylocker.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.util.DisplayUtil;

import java.util.List;

public class SingleSelectionPopupWindow<T> extends PopupWindow {
    private Activity activity;
    private View contentView;
    private TextView cancelView;
    private ListView listView;
    /**
     * Reads the outer items field directly, so setItems only has to notify it.
     */
    private SelectionAdapter adapter;
    /**
     * Null until setItems is called; until then the adapter reports zero rows.
     */
    private List<T> items;
    private TextView completeView;
    private View splitView;

    /**
     * The listener is a raw OnItemSelectListener, so the compiler does not check onSelected's
     * argument against this window's T.
     */
    public SingleSelectionPopupWindow(Activity activity, final OnItemSelectListener listener) {
        super(activity);

        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);

        contentView = inflater.inflate(R.layout.single_selection_dlg_view, null);

        cancelView = (TextView) contentView.findViewById(R.id.cancel);
        completeView = (TextView) contentView.findViewById(R.id.completion);
        splitView = contentView.findViewById(R.id.split);
        listView = (ListView) contentView.findViewById(R.id.listview);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        super.setContentView(contentView);
        super.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        super.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        super.setFocusable(true);
        super.setOutsideTouchable(true);
        super.setAnimationStyle(R.style.shareAnimationStyle);
        super.setBackgroundDrawable(new ColorDrawable(0xb0000000));

        adapter = new SelectionAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Dismissing first restores the activity's alpha before the listener runs.
                dismiss();

                if (null != listener) {
                    listener.onSelected(items.get(position));
                }
            }
        });
    }

    public void show(final View anchorView) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 0.7f;
        activity.getWindow().setAttributes(params);

        // More than four rows fixes the height at 250 dp and lets the list scroll; four or fewer
        // rows wrap to the content. For example, 5 items give a 250 dp sheet. This setHeight is
        // PopupWindow's own and takes pixels, which is why dpToPx is applied first.
        if (listView.getAdapter().getCount() > 4) {
            setHeight(DisplayUtil.dpToPx(activity, 250));
        } else {
            super.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        super.update();
        super.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public void setItems(List<T> items) {
        this.items = items;
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows or hides the cancel view, the completion view and the divider together.
     */
    public void setButtonsVisible(boolean visible) {
        if (visible) {
            cancelView.setVisibility(View.VISIBLE);
            completeView.setVisibility(View.VISIBLE);
            splitView.setVisibility(View.VISIBLE);
        } else {
            cancelView.setVisibility(View.GONE);
            completeView.setVisibility(View.GONE);
            splitView.setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 1.0f;
        activity.getWindow().setAttributes(params);
    }

    public interface OnItemSelectListener<T> {
        void onSelected(T item);
    }

    private class SelectionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return null == items ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null instead of throwing when no list has been set.
            return null == items ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow list order and can change after
            // setItems.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A recycled row keeps its TextView in its tag, so findViewById runs only when a new
            // row is inflated.
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(activity, R.layout.single_selection_item, null);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The label comes from toString(), so T decides what text each row shows.
            viewHolder.textView.setText(items.get(position).toString());

            return convertView;
        }
    }

    private class ViewHolder {
        TextView textView;
    }
}
