/*
 * Shows the current merchant's real-name verification records for one month, in a list that grows
 * one page at a time. onCreate starts with the current month and page 1. Picking a month in the
 * date popup, or swiping to refresh, clears the list and reloads page 1. Once load-more is
 * enabled, reaching the end of the list asks for the next page. Every reply goes to pageCallback,
 * which appends the records, shows or hides the empty-data view, and uses the reply's "limit" to
 * decide whether more pages may exist. The listeners and the callback share page and loading to
 * track which request is running.
 */
package com.torritor.moneylocker.activity.safepay;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.view.DatePopupWindow;
import com.torritor.moneylocker.view.MySwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证记录
 */
public class VerifyRecordActivity extends BaseActivity {

    private View contentView;
    private ListView listView;
    private MySwipeRefreshLayout swipeLayout;
    private RecordAdapter adapter;
    /**
     * Holds the page last requested. Each fresh load sets it to 1, and each load-more raises it by
     * one.
     */
    private int page = 1;
    /**
     * True only while a load-more request is waiting for its reply.
     */
    private boolean loading;
    /**
     * Holds the records array from the latest reply; its elements are copied into items.
     */
    private JSONArray records;
    /**
     * Holds the month sent with every request. It starts as a four-digit year, a dash and a
     * two-digit month, then takes whatever string the date popup returns.
     */
    private String month;
    /**
     * Backs the adapter. It is cleared before each reload of page 1 and grows with each reply.
     */
    private List<JSONObject> items = new ArrayList<>();

    private DatePopupWindow dateDialog;
    private ResponseCallback pageCallback = new ResponseCallback() {
        @Override
        public void onSuccess(String msg, JSONObject data) {
            // A "limit" of 0 on the first page means the month has no records, so the empty-data
            // view is shown and a refresh ends.
            if (1 == page && 0 == data.optInt("limit")) {
                VerifyRecordActivity.this.findViewById(R.id.tv_null_data).setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(false);
            } else {
                // Load-more is attached only on a first page whose "limit" fills the page size
                // of 20.
                if (1 == page && 20 <= data.optInt("limit")) {
                    // 启动加载更多
                    swipeLayout.setOnLoadListener(loadMoreListener);
                    swipeLayout.setLoadEnabled(true);
                }
                // A later page that returns "limit" 0 adds nothing, and the rows already shown
                // stay.
                if (0 != data.optInt("limit")) {
                    records = data.optJSONArray("records");
                    if (null != records) {
                        for (int i = 0; i < records.length(); ++i) {
                            // Records are appended in reply order, after the rows from earlier
                            // pages.
                            JSONObject record = (JSONObject) records.opt(i);
                            items.add(record);
                        }
                        adapter.notifyDataSetChanged();
                        VerifyRecordActivity.this.findViewById(R.id.tv_null_data).setVisibility(View.GONE);
                    }
                }
                // Fewer than 20 means this was the last page. For example, a page-2 reply with
                // "limit" 7 switches load-more off.
                if (20 > data.optInt("limit")) {
                    swipeLayout.setLoadEnabled(false);
                }
                // Only loadMoreListener sets loading, so this stops the footer spinner after a
                // next-page response; onException does the same after a failed one.
                if (loading) {
                    swipeLayout.setLoading(false);
                    loading = false;
                }
                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
            }
        }

        @Override
        public void onFailure(int code, String msg, JSONObject data) {
            super.onFailure(code, msg, data);
            // Once the base class has handled code and msg, a failure goes through the same
            // cleanup as an exception.
            onException(null);
        }

        // A failed request ends both indicators, and a failed load-more gives its page back, so
        // the next load asks for that page again.
        @Override
        public void onException(Exception e) {
            if (loading) {
                page--;
                swipeLayout.setLoading(false);
                loading = false;
            }
            swipeLayout.setRefreshing(false);
        }
    };

    private MySwipeRefreshLayout.OnLoadListener loadMoreListener = new MySwipeRefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            // page is incremented before the request, so each load-more asks for the next page,
            // for example 1 then 2; a failed one gives it back.
            loading = true;
            page++;
            RealnameApi.loadVerifyRecords(VerifyRecordActivity.this, page, month, pageCallback);
        }
    };


    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {

            case R.id.btn_date:
                // The popup is anchored to the root view inflated in onCreate.
                dateDialog.showAtBottom(contentView);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = View.inflate(this, R.layout.activity_safepay_verify_record, null);
        setContentView(contentView);
        setTitleText(getString(R.string.title_activity_safepay_verify_record));
        // 当前月份
        GregorianCalendar gc = new GregorianCalendar();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        // Formatting the current time with "yyyy-MM" gives the month shown and requested first.
        month = format.format(gc.getTime());
        gc.add(Calendar.DATE, -30);

        //选择日期
        final TextView receiveDateView = findViewById(R.id.tv_receive_date);
        receiveDateView.setText(month);
        dateDialog = new DatePopupWindow(this, true, new DatePopupWindow.DateSelectListener() {
            @Override
            public void onDateSelected(String date) {
                receiveDateView.setText(date);
                // Both month and page are reset before the request, so a later load-more continues
                // from page 2 of the new month.
                month = date;
                items.clear();
                adapter.notifyDataSetChanged();
                RealnameApi.loadVerifyRecords(VerifyRecordActivity.this, page = 1, date, pageCallback);
            }
        });
        findViewById(R.id.btn_date).setOnClickListener(this);

        //加载刷新
        adapter = new RecordAdapter();
        listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
        swipeLayout = findViewById(R.id.swipe_layout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                items.clear();
                adapter.notifyDataSetChanged();
                // page is set to 1 inside the call, so a later load-more asks for page 2.
                RealnameApi.loadVerifyRecords(VerifyRecordActivity.this, page = 1, month, pageCallback);
            }
        });

        //请求服务器
        page = 1;
        // This first reply also decides whether the load-more listener gets attached.
        RealnameApi.loadVerifyRecords(this, page, month, pageCallback);
    }

    /**
     * 定义适配器
     */
    private class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows items, so clearing items and then notifying empties the list
            // at once.
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // Rows are recycled. A new row is inflated only when none is passed in, and its holder
            // keeps the three text views in the view's tag.
            if (null == view) {
                holder = new ViewHolder();
                view = LayoutInflater.from(VerifyRecordActivity.this).inflate(R.layout.list_item_safepay_verify_record, null);
                holder.timeView = view.findViewById(R.id.tv_time);
                holder.orderIdView = view.findViewById(R.id.tv_order_id);
                holder.resultView = view.findViewById(R.id.tv_result);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            //给控件绑定数据
            try {
                // If a record lacks "time", "order_id" or "result", a JSONException skips the rest
                // of the binding, and that part of the row keeps what it showed before.
                JSONObject record = items.get(i);
                holder.timeView.setText(record.getString("time"));
                holder.orderIdView.setText(record.getString("order_id"));
                // Result codes 0 to 3 each choose a label and a color. Any other value leaves the
                // text and color from the row's earlier use.
                if (Integer.valueOf(record.getString("result")) == 0) {
                    holder.resultView.setText("认证通过");
                    holder.resultView.setTextColor(getResources().getColor(R.color.yellow1));
                } else if (record.getInt("result") == 1) {
                    holder.resultView.setText("认证不通过");
                    holder.resultView.setTextColor(getResources().getColor(R.color.red5));
                } else if (record.getInt("result") == 2) {
                    holder.resultView.setText("认证失败");
                    holder.resultView.setTextColor(getResources().getColor(R.color.gray2));
                } else if (record.getInt("result") == 3) {
                    holder.resultView.setText("请求失败");
                    holder.resultView.setTextColor(getResources().getColor(R.color.gray2));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }

        //列表控件的Holder
        public class ViewHolder {
            TextView timeView;
            TextView orderIdView;
            TextView resultView;
        }
    }
}
