/*
 * Lists the per-day totals of one month, either trades (type 1) or settlements (type 2), and opens
 * DetailListDayActivity for a tapped day. onCreate shows the current month and loads it, and each
 * month picked in the date popup is loaded in the same way. Every response replaces records and
 * sets a new adapter over it. The click handler reads the same records by position, using the
 * field names for the current type.
 */
package com.torritor.moneylocker.activity.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.main.TradeSettleQuery;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.StringUtil;
import com.torritor.moneylocker.view.DatePopupWindow;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailListMonthActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Replaced on every response. The adapter and onItemClick both index it by list position.
     */
    private JSONArray records;
    private int detailType; // 1 transaction, 2 settlement

    private String currentMonth;

    private DatePopupWindow datePicker;

    private View rootView;

    /**
     * Formats the current time as a four-digit year and a two-digit month joined by a dash. The
     * device's default time zone and locale apply.
     */
    private void initCurrentMonth() {
        GregorianCalendar gd = new GregorianCalendar();
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM");
        currentMonth = dateformat.format(gd.getTime());
    }

    /**
     * Only the type is passed; the month always starts at the current one.
     */
    public static void start(Activity activity, int detailType) {
        Intent intent = new Intent();
        intent.putExtra("detailType", detailType);
        intent.setClass(activity, DetailListMonthActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onViewClick(View v) {
        if (R.id.btn_date == v.getId()) {
            // The date popup anchors to the bottom of the root view, which is why onCreate
            // inflates and keeps the root view itself.
            datePicker.showAtBottom(rootView);
        }
    }

    /**
     * A detailType other than 1 or 2 sends no request.
     */
    public void loadMonth(String month) {
        if (detailType == 1) {
            TradeSettleQuery.queryTradeMonth(this, month, requestCallback);
        } else if (detailType == 2) {
            TradeSettleQuery.querySettleMonth(this, month, requestCallback);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = View.inflate(this, R.layout.activity_detail_month, null);
        setContentView(rootView);

        detailType = getIntent().getIntExtra("detailType", 0);

        if (detailType == 1) {
            setTitleText(getString(R.string.title_activity_gathering_detail));
        } else if (detailType == 2) {
            setTitleText(getString(R.string.title_activity_settle_detail));
        }

        initCurrentMonth();

        final TextView monthText = (TextView) findViewById(R.id.tv_receive_month);
        monthText.setText(currentMonth);

        // A picked month updates the label and reloads the list. currentMonth itself is not
        // changed.
        datePicker = new DatePopupWindow(this, true, new DatePopupWindow.DateSelectListener() {
            @Override
            public void onDateSelected(String date) {
                monthText.setText(date);
                loadMonth(date);
            }
        });
        findViewById(R.id.btn_date).setOnClickListener(this);

        // The list must be found before the first load, because the callback sets its adapter.
        listView = (ListView) findViewById(R.id.listview);
        loadMonth(currentMonth);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String date = null;
        String count = null;
        String amount = null;
        try {
            // Copies the record by reparsing its text. getString throws when a key is missing, and
            // the catch then prints the error without opening anything.
            JSONObject item = new JSONObject(records.getJSONObject(position).toString());

            if (detailType == 1) {
                date = item.getString("trade_date");
                count = item.getString("trade_total_count");
                amount = item.getString("trade_total_money");
            }else if (detailType == 2) {
                date = item.getString("settle_date");
                count = item.getString("settle_total_count");
                amount = item.getString("settle_total_money");
            }

            // The day screen gets the day's date, count and total. For a detailType other than 1
            // or 2 all three stay null.
            DetailListDayActivity.start(DetailListMonthActivity.this, detailType, date, count, amount);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private class ReceiveMonthAdapter extends BaseAdapter {

        public ReceiveMonthAdapter() {

        }

        @Override
        public int getCount() {
            // No records yet counts as an empty list.
            return records == null ? 0 : records.length();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MonthViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new MonthViewHolder();
                convertView = LayoutInflater.from(DetailListMonthActivity.this).inflate(R.layout.list_item_receive_month, null);
                viewHolder.dateText = (TextView) convertView.findViewById(R.id.tv_trade_date);
                viewHolder.totalMoneyText = (TextView) convertView.findViewById(R.id.tv_trade_total_money);
                viewHolder.countText = (TextView) convertView.findViewById(R.id.tv_trade_total_count);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MonthViewHolder) convertView.getTag();
            }

            JSONObject item = null;
            try {
                // If parsing fails, item stays null and the row keeps the texts of its reused
                // view.
                item = new JSONObject(records.getJSONObject(position).toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (item != null && detailType == 1) {
                viewHolder.dateText.setText(item.optString("trade_date"));
                // The count reads as "共" + n + "笔", so a count of 12 shows 共12笔.
                viewHolder.totalMoneyText.setText("￥" + StringUtil.formatAmountString(item.optString("trade_total_money")));
                viewHolder.countText.setText("共" + item.optString("trade_total_count") + "笔");
            }
            if (item != null && detailType == 2) {
                viewHolder.dateText.setText(item.optString("settle_date"));
                viewHolder.totalMoneyText.setText("￥" + StringUtil.formatAmountString(item.optString("settle_total_money")));
                viewHolder.countText.setText("共" + item.optString("settle_total_count") + "笔");
            }

            return convertView;
        }

        public class MonthViewHolder {
            TextView dateText;
            TextView totalMoneyText;
            TextView countText;
        }
    }

    private ResponseCallback requestCallback = new ResponseCallback() {
        @Override
        public void onFailure(int errCode, String errMsg, JSONObject result) {
            // A failure only defers to the base class. The list keeps showing the previous month.
            super.onFailure(errCode, errMsg, result);
        }

        @Override
        public void onSuccess(String errMsg, JSONObject result) {

            records = result.optJSONArray("records");

            // A missing array and an empty array are handled alike: the empty-data view is shown.
            if (records == null || records.length() == 0) {
                findViewById(R.id.tv_null_data).setVisibility(View.VISIBLE);
                // An empty adapter drops the rows of a month shown before.
                listView.setAdapter(new ReceiveMonthAdapter());
            } else {
                findViewById(R.id.tv_null_data).setVisibility(View.GONE);
                // A new adapter is set on every response. Item clicks become active only once data
                // has arrived.
                listView.setAdapter(new ReceiveMonthAdapter());
                listView.setOnItemClickListener(DetailListMonthActivity.this);
            }

        }
    };
}
