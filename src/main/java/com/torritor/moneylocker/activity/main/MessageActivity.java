/*
 * Lists today's trade records from the local SQLite trade table and adds a title-bar button that
 * opens the voice-setting screen. onCreate builds the button and then calls loadTodayTrades. That
 * method queries the table, copies each row into a TradeRecord, and installs a new MessageAdapter
 * that reads the trades list. The adapter splits each stored time into date and time parts and
 * shows the amount divided by 100 with a currency sign.
 */
package com.torritor.moneylocker.activity.main;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.database.DbHelper;
import com.torritor.moneylocker.util.DisplayUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 消息界面
 */

public class MessageActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener
{
    private ListView listView;

    /**
     * Replaced with a new list on each load. MessageAdapter reads this field directly, so the
     * adapter is set only after the list is filled.
     */
    private ArrayList<TradeRecord> trades;
    private TextView settingsButton;
    private DbHelper dbHelper;

    private void loadTodayTrades()
    {
        // The helper is created once and kept, but the database it opens is closed at the end of
        // every load.
        if (dbHelper == null)
        {
            dbHelper = new DbHelper(this);
        }
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Distinct query. The first 10 characters of trade_time (the yyyy-MM-dd part) are compared
        // with the device's local date.
        Cursor cursor = database.query(
                true,
                DbHelper.TRADE_TABLE,
                null,
                "Date(substr(trade_time,1,10)) = Date(?)",
                new String[]{new SimpleDateFormat("yyyy-MM-dd").format(new Date())},
                null,
                null,
                "trade_time DESC",
                null
        );
        trades = new ArrayList<>();
        // On an empty cursor, moveToFirst leaves the cursor after the last row, so the loop runs
        // zero times and trades stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            TradeRecord tradeRecord = new TradeRecord();
            tradeRecord.tradeTime = cursor.getString(cursor.getColumnIndex("trade_time"));
            tradeRecord.tradeCode = cursor.getString(cursor.getColumnIndex("trade_code"));
            tradeRecord.tradeMoney = cursor.getString(cursor.getColumnIndex("trade_money"));
            trades.add(tradeRecord);
            cursor.moveToNext();
        }
        cursor.close();
        database.close();
        // The no-data placeholder is only ever hidden here, so with no trades its visibility comes
        // from the layout.
        if (trades.size() != 0)
        {
            findViewById(R.id.tv_null_data).setVisibility(View.GONE);
        }
        listView.setAdapter(new MessageAdapter());
    }

    @Override
    protected void onViewClick(View v)
    {
        // Only the title-bar button built in onCreate is handled. Any other click routed here does
        // nothing.
        if (v.equals(settingsButton))
        {
            startActivity(new Intent(this, TtsSettingActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setTitleText(getString(R.string.title_activity_message));
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.title_layout);
        // The button is built in code and added to the title layout, aligned right and as tall as
        // the bar. Its 16 dp horizontal padding is converted to pixels.
        settingsButton = new TextView(this);
        settingsButton.setGravity(Gravity.CENTER);
        settingsButton.setOnClickListener(this);
        settingsButton.setText("语音设置");
        settingsButton.setTextColor(getResources().getColorStateList(R.color.textview_status));
        settingsButton.setPadding(DisplayUtil.dpToPx(this, 16), 0, DisplayUtil.dpToPx(this, 16), 0);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layout.addView(settingsButton, layoutParams);
        // listView must be assigned before loadTodayTrades runs, because that method sets its
        // adapter.
        listView = (ListView) findViewById(R.id.listView);
        loadTodayTrades();

    }

    @Override
    public void onRefresh()
    {

    }

    private class MessageAdapter extends BaseAdapter
    {
        public MessageAdapter()
        {
        }

        /**
         * Stored amounts are treated as cents: "1250" parses to 1250.0 and becomes "12.5". A null
         * or non-numeric value makes parseFloat throw.
         */
        public String formatAmount(String original)
        {
            return String.valueOf(Float.parseFloat(original) / 100);
        }

        @Override
        public int getCount()
        {
            return trades.size();
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            MessageViewHolder holder;
            if (convertView == null)
            {
                holder = new MessageViewHolder();
                convertView = LayoutInflater.from(MessageActivity.this).inflate(R.layout.list_item_message, null);
                holder.dateView = (TextView) convertView.findViewById(R.id.tv_trade_date);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_trade_time);
                holder.codeView = (TextView) convertView.findViewById(R.id.tv_trade_code);
                holder.moneyView = (TextView) convertView.findViewById(R.id.tv_trade_money);
                convertView.setTag(holder);
            }
            else
            {
                holder = (MessageViewHolder) convertView.getTag();
            }
            // A time stored as yyyy-MM-dd HH:mm:ss splits at the space into a date part and a time
            // part. A value with no space gives a single part.
            String[] dateTime = trades.get(position).tradeTime.split(" ");
            holder.dateView.setText(dateTime[0]);
            // The time view is written only when exactly two parts exist.
            if (2 == dateTime.length && dateTime[1] != null)
            {
                holder.timeView.setText(dateTime[1]);
            }
            holder.codeView.setText(trades.get(position).tradeCode);
            holder.moneyView.setText("￥" + formatAmount(trades.get(position).tradeMoney));
            return convertView;
        }

        public class MessageViewHolder
        {
            TextView dateView;
            TextView timeView;
            TextView codeView;
            TextView moneyView;
        }
    }

    /**
     * Holds one row of the trade table, with all three columns kept as strings.
     */
    class TradeRecord
    {
        public String tradeTime;
        public String tradeCode;
        public String tradeMoney;
    }
}
