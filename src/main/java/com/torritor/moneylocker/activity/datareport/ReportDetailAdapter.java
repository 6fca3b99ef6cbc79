/*
 * Feeds a ranked ListView of report rows held in a JSONArray, one row per entry, and recycles row
 * views through a ViewHolder. The mode given to the constructor picks which fields a row shows:
 * mode 1 shows a name, an agent or terminal tag and a formatted amount, mode 2 shows a count, and
 * mode 3 shows a pay count. Pages are appended with addItems. Each row's rank is its list position
 * plus one, so ranks keep counting across appended pages.
 */
package com.torritor.moneylocker.activity.datareport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportDetailAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Grows in place through addItems, and getCount reads its length, so every appended entry
     * becomes a row.
     */
    private JSONArray items;

    /**
     * Fixed for the adapter's life; a value other than 1, 2 or 3 fills in only the rank.
     */
    private int mode;

    public ReportDetailAdapter(Context context, JSONArray items, int mode) {
        this.context = context;
        this.items = items;
        this.mode = mode;
    }


    /**
     * Appends one page of rows, so ranks go on from the earlier pages, without notifying, so the
     * caller must call notifyDataSetChanged for the list to redraw.
     */
    public void addItems(JSONArray items) {
        for (int i = 0; i < items.length(); i++) this.items.put(items.opt(i));
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A fresh view is inflated only when the list has none to recycle, and the holder stored
        // as its tag spares repeated findViewById calls.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.data_report_detail_item, null);
            vh.indexView = (TextView) convertView.findViewById(R.id.tv1);
            vh.nameView = (TextView) convertView.findViewById(R.id.tv2);
            vh.typeView = (TextView) convertView.findViewById(R.id.tv3);
            vh.amountView = (TextView) convertView.findViewById(R.id.tv4);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // Ranks are one-based, so position 0 shows 1 and position 24 shows 25.
        vh.indexView.setText(position + 1 + "");
        if (position == 0 || position == 1 || position == 2) {
            vh.indexView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.data_report_detail_circle));
            vh.indexView.setTextColor(context.getResources().getColor(R.color.white1));
        } else {
            // A recycled view may still carry the circle and white text from a top-three row, so
            // both are reset here.
            vh.indexView.setBackgroundDrawable(null);
            vh.indexView.setTextColor(context.getResources().getColor(R.color.black1));
        }

        try {
            // get throws JSONException for a position past the end, and the catch below only logs
            // it.
            JSONObject item = (JSONObject) items.get(position);

            if (mode == 1) {
                vh.nameView.setText(item.optString("owner_name"));
                vh.typeView.setVisibility(View.VISIBLE);

                // 1-代理商，其他-终端
                if (item.optString("mch_attr").equals("1")) {
                    vh.typeView.setText("代理");
                } else {
                    vh.typeView.setText("终端");
                }

                // optString gives an empty string for a missing key, so amount is used when
                // present and profit_amount otherwise, and both go through the same amount
                // formatter.
                if (!item.optString("amount").equals("")) {
                    vh.amountView.setText(StringUtil.formatAmountString(item.optString("amount")));
                } else {
                    vh.amountView.setText(StringUtil.formatAmountString(item.optString("profit_amount")));
                }

            } else if (mode == 2){

                vh.nameView.setText(item.optString("owner_name"));
                // The count is shown unformatted, as the raw string from the row.
                vh.amountView.setText(item.optString("count"));

            } else if (mode == 3) {

                vh.nameView.setText(item.optString("owner_name"));
                vh.amountView.setText(item.optString("pay_count"));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public class ViewHolder {

        TextView indexView;
        TextView nameView;
        TextView typeView;
        TextView amountView;
    }
}
