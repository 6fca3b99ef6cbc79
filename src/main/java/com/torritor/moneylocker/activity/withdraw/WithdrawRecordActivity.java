/*
 * Shows a paged list of past withdrawals for the current merchant and withdrawal type. onCreate
 * requests page 1. A swipe refresh clears the list and starts again from page 1, and the load-more
 * listener advances page and sets loading. Each successful response appends its records to
 * recordItems, which RecordAdapter reads directly. A failed load-more moves page back by one.
 * page, loading, recordItems and refreshLayout are shared between the listeners and the response
 * callbacks.
 */
package com.torritor.moneylocker.activity.withdraw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.StringUtil;
import com.torritor.moneylocker.view.MySwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现记录Activity
 */
public class WithdrawRecordActivity extends BaseActivity {

    private ListView recordList;
    private RecordAdapter adapter;
    private MySwipeRefreshLayout refreshLayout;
    /**
     * 1-based. It is advanced before a load-more request and restored when that request fails.
     */
    private int page = 1;
    /**
     * Sent as limit and compared with the limit the server returns to decide whether load-more
     * stays on.
     */
    private int pageSize = 20;
    /**
     * True only between a load-more trigger and its response. It tells a load-more apart from a
     * refresh or the first load.
     */
    private boolean loading;

    /**
     * Backing list for the adapter. Each page is appended to it, and only a refresh clears it.
     */
    private List<JSONObject> recordItems = new ArrayList<>();
    //提现类型  1为现金提现  2位奖励金提现
    private int withdrawType;
    /**
     * Raw records of the most recent response, replaced on every response.
     */
    private JSONArray recordsArray ;   

    /**
     * Pre-increment, so the request asks for the new page number stored in page.
     */
    private MySwipeRefreshLayout.OnLoadListener loadMoreListener = new MySwipeRefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            loading = true;
            loadPage(++page);
        }
    };

    @Override
    protected void onViewClick(View view) {
    }

  //加载一页提现列表数据
    private void loadPage(int page) {

        // Empty start and end dates are sent with each request.
        Map<String, Object> params = new HashMap<>();
        params.put("mch_id",AppConfig.currentAccount.getMch_id());
        params.put("start_date","");
        params.put("end_date","");
        params.put("page",page);
        params.put("limit",pageSize);
        // Same type mapping as the withdrawal request: 1 is sent as 1, 2 as 0, and other values
        // send nothing.
        if (withdrawType == 1) {
            params.put("type", 1);
        } else if (withdrawType == 2) {
            params.put("type", 0);
        }

        HttpManager.postJson(this)
                .setTo("qg_user")
                .setAction("draw_list_qry")
                .setData(params)
                .showLoading(true)
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(String msg, JSONObject json) {

                        // When total is 0, nothing is appended and only the refresh indicator is
                        // stopped.
                        int total=json.optInt("total");
                        if (total!=0){
                            recordsArray=json.optJSONArray("records");
                            if (recordsArray==null || recordsArray.length()==0){
                            }else {
                                // The empty-data placeholder is hidden as soon as any page brings
                                // records.
                                findViewById(R.id.tv_null_data).setVisibility(View.GONE);
                                for (int i = 0; i< recordsArray.length(); i++) {
                                    JSONObject item = (JSONObject)recordsArray.opt(i);
                                    recordItems.add(item);
                                }
                                adapter.notifyDataSetChanged();
                            }

                            // Compares the server's limit, not the number of records: a returned
                            // limit of 20 keeps load-more on, while 10 turns it off.
                            if (pageSize > json.optInt("limit")) {
                                refreshLayout.setLoadEnabled(false);
                            }

                            if (loading) {
                                refreshLayout.setLoading(false);
                                loading = false;
                            }

                            // Ends the pull-to-refresh spinner for both the first load and a
                            // refresh.
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }

                        }else {
                            refreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg, JSONObject json) {
                        super.onFailure(code, msg, json);
                        // A server-reported failure goes through the same cleanup as a transport
                        // exception.
                        onException(null);
                    }

                    // A failed request ends both indicators, and a failed load-more gives its page
                    // back, so the next load asks for it again.
                    @Override
                    public void onException(Exception e) {
                        if (loading) {
                            WithdrawRecordActivity.this.page--;
                            refreshLayout.setLoading(false);
                            loading = false;
                        }
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

 
    public static void start(Activity context, int withdrawType) {
        Intent intent = new Intent();
        intent.setClass(context, WithdrawRecordActivity.class);
        intent.putExtra("extra_withdraw_type", withdrawType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_record);
        setTitleText( getString(R.string.title_activity_withdraw_record));

        withdrawType = getIntent().getIntExtra("extra_withdraw_type", 0);

        adapter = new RecordAdapter();
        recordList = (ListView) findViewById(R.id.listview);
        recordList.setAdapter(adapter);

        refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swipe_layout);

        // The first page is requested before the listeners are attached; its response arrives
        // later on the callback.
        loadPage(page);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the list and notifies at once so old rows disappear, resets page to 1,
                // and turns load-more back on in case a short page had turned it off.
                recordItems.clear();
                adapter.notifyDataSetChanged();
                page = 1;
                refreshLayout.setLoadEnabled(true);
                loadPage(page);
            }
        });
        refreshLayout.setOnLoadListener(loadMoreListener);


        //获取日历对象
        GregorianCalendar calendar = new GregorianCalendar();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.format(calendar.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        sdf.format(calendar.getTime());


    }

    /**
     * Reads recordItems directly, so every change to that list must be followed by
     * notifyDataSetChanged. getItem returns the position, not the record.
     */
    private class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return recordItems.size();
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
            // Reuses the holder stored in a recycled row's tag, so findViewById runs only once per
            // inflated row.
            ItemHolder holder = null;
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = LayoutInflater.from(WithdrawRecordActivity.this).inflate(R.layout.list_item_withdraw_record, null);
                holder.drawIdView = (TextView) convertView.findViewById(R.id.tv_drawid);
                holder.stateView = (TextView) convertView.findViewById(R.id.tv_draw_state);
                holder.createTimeView = (TextView) convertView.findViewById(R.id.tv_create_time);
                holder.recvMoneyView = (TextView) convertView.findViewById(R.id.tv_recv_money);
                holder.feeView = (TextView) convertView.findViewById(R.id.tv_fee);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            try {
                JSONObject item = recordItems.get(position);
                if (item != null ) {
                    String state = "未知";
                    // draw_state 1 means in progress, 3 success, and 4 or 5 failure. Any other
                    // value, including a missing key (optInt gives 0), shows 未知.
                    switch (item.optInt("draw_state")) {
                        case 1:
                            state = "处理中";
                            break;
                        case 4:
                        case 5:
                            state = "失败";
                            break;
                        case 3:
                            state = "成功";
                            break;
                    }
                    holder.stateView.setText(state);
                    // getString throws JSONException on a missing key. The catch then leaves this
                    // and the later fields showing whatever the recycled row held, while the state
                    // text set above is already updated.
                    holder.drawIdView.setText(item.getString("drawid"));
                    holder.createTimeView.setText(item.getString("create_time"));
                    holder.recvMoneyView.setText("￥"+StringUtil.formatAmountString(item.getString("recv_money")));
                    // The fee is shown as 手续费, the formatted amount, then 元.
                    holder.feeView.setText("手续费"+StringUtil.formatAmountString(item.getString("fee"))+"元");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * Caches the row's text views, so binding a recycled row does no lookups.
         */
        public class ItemHolder {
            TextView stateView;
            TextView drawIdView;
            TextView createTimeView;
            TextView recvMoneyView;
            TextView feeView;
        }
    }

}
