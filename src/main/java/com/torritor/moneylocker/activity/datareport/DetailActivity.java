/*
 * Shows a paged ranking list whose kind comes from the launching intent: 1 for trade or profit
 * rows with a toggle between them, 2 for activation counts, 3 for D0 counts. onCreate reads the
 * type, initViews sets the titles and headers, and loadData sends the matching query for the
 * current page. Each of the four callbacks appends its page to the adapter, and a page under 20
 * rows turns load-more off. The load listener raises page and sets loading before calling
 * loadData, and loadFailed undoes that rise when the request fails, which keeps page and loading
 * in step.
 */
package com.torritor.moneylocker.activity.datareport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.MerchantDetailActivity;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.view.MySwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener {

    //1交易分润详情 2发码激活详情 3D0数目详情
    private int detailType;

    private MySwipeRefreshLayout refreshLayout;
    private ListView listView;

    private ReportDetailAdapter adapter;
    /**
     * Backing array handed to the adapter; onCheckedChanged empties it in place, and onItemClick
     * reads rows from it by position.
     */
    private JSONArray dataArray;

    /**
     * One-based page number sent with every query; it is incremented before a load-more request
     * and decremented again if that request fails.
     */
    private int page = 1;
    /**
     * True only between a load-more gesture and the callback that ends it; it decides whether
     * loadFailed rolls page back.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_report_detail);
        // Callers are expected to come through start(), which puts this same extra key.
        detailType = getIntent().getIntExtra("EXTRA_DETAIL_TYPE", 0);
        initViews();
        loadData();
    }

    private void initViews() {

        TextView amountTitle = (TextView) findViewById(R.id.tv_type);
        listView = (ListView) findViewById(R.id.listView);
        dataArray = new JSONArray();
        adapter = new ReportDetailAdapter(this, dataArray, detailType);
        listView.setAdapter(adapter);

        // Only type 1 shows the trade/profit radio group and the merchant-type column; types 2 and
        // 3 show a heading above the list instead.
        if (detailType == 1) {

            setTitleText("交易分润详情");

            RadioGroup group = (RadioGroup) findViewById(R.id.radio_group);
            group.setVisibility(View.VISIBLE);
            group.setOnCheckedChangeListener(this);
            findViewById(R.id.tv_merchant_type).setVisibility(View.VISIBLE);
            amountTitle.setText("交易金额（元）");

        } else if (detailType == 2) {

            setTitleText("发码激活详情");

            TextView tvTitle = (TextView) findViewById(R.id.tv_title);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText("代理激活数排行");
            amountTitle.setText("激活数目");

        } else if (detailType == 3) {

            setTitleText("D0数目详情");

            TextView tvTitle = (TextView) findViewById(R.id.tv_title);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText("代理D0数排行");
            amountTitle.setText("D0数目");
        }

        refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swipe_layout);
        // With the layout disabled, the paging path is the load listener registered next, which
        // fetches each following page.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnLoadListener(this.loadListener);
    }

    /**
     * Launches the list with the given type: the trade report passes 1, the activation report 2
     * and the D0 report 3.
     */
    public static void start(Activity activity, int type) {
        Intent i = new Intent();
        i.putExtra("EXTRA_DETAIL_TYPE", type);
        i.setClass(activity, DetailActivity.class);
        activity.startActivity(i);
    }

    private void loadData() {
        // For type 1 the checked radio button picks the query: radioButton2 means profit rows, and
        // anything else, including nothing checked yet, means trade rows.
        if (detailType == 1 && ((RadioGroup) findViewById(R.id.radio_group)).getCheckedRadioButtonId() == R.id.radioButton2) {
            ReportQueries.queryProfitSequence(this, "0", page, profitCallback);
        } else if (detailType == 1) {
            ReportQueries.queryTradeSequence(this, "0", page, tradeCallback);
            // Item clicks open merchant details only once a trade query has been sent; nothing
            // here removes the listener afterwards.
            listView.setOnItemClickListener(this);
        } else if (detailType == 2) {
            ReportQueries.queryRegcodeSequence(this, page, regCallback);
        } else if (detailType == 3) {
            ReportQueries.queryD0BuySequence(this, page, resultCallback);
        }
    }

    @Override
    protected void onViewClick(View v) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

        // Switching between the trade and profit lists starts the list again at page 1.
        page = 1;
        while (dataArray.length() > 0) dataArray.remove(0);
        // The array was emptied in place above, so the adapter and onItemClick keep sharing one
        // instance. Load-more is switched back on because a short last page of the previous list
        // may have turned it off.
        refreshLayout.setLoadEnabled(true);
        switch (checkedId) {
            case R.id.radioButton1:
                ((TextView) findViewById(R.id.tv_type)).setText("交易金额（元）");
                ReportQueries.queryTradeSequence(this, "0", page, tradeCallback);
                break;
            case R.id.radioButton2:
                ((TextView) findViewById(R.id.tv_type)).setText("分润金额（元）");
                ReportQueries.queryProfitSequence(this, "0", page, profitCallback);
                break;
        }
    }


    ResponseCallback tradeCallback = new ResponseCallback() {
        @Override
        public void onFailure(int status, String msg, JSONObject jsonData) {
            super.onFailure(status, msg, jsonData);
            loadFailed();
        }

        @Override
        public void onException(Exception e) {
            loadFailed();
        }

        @Override
        public void onSuccess(String msg, JSONObject jsonData) {
            // A missing or empty trade_info shows the empty-data view and returns before touching
            // the adapter or the load state.
            JSONArray pageRows = jsonData.optJSONArray("trade_info");
            if (pageRows == null || pageRows.length() == 0) {
                findViewById(R.id.tv_null_data).setVisibility(View.VISIBLE);
                return;
            }
            findViewById(R.id.tv_null_data).setVisibility(View.GONE);

            adapter.addItems(pageRows);
            adapter.notifyDataSetChanged();

            // The page size is taken to be 20. A page of, say, 12 rows is treated as the last and
            // disables load-more, while a full page of 20 leaves it on.
            if (20 > pageRows.length()) {
                refreshLayout.setLoadEnabled(false);
            }

            // Only a load-more request sets loading, so this branch clears that loading indicator;
            // the refresh check below covers the other indicator.
            if (loading) {
                refreshLayout.setLoading(false);
                loading = false;
            }
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    ResponseCallback profitCallback = new ResponseCallback() {
        @Override
        public void onFailure(int status, String msg, JSONObject jsonData) {
            super.onFailure(status, msg, jsonData);
            loadFailed();
        }

        @Override
        public void onException(Exception e) {
            loadFailed();
        }

        @Override
        public void onSuccess(String msg, JSONObject jsonData) {
            // Same flow as the trade callback, reading profit_info instead of trade_info.
            JSONArray pageRows = jsonData.optJSONArray("profit_info");
            if (pageRows == null || pageRows.length() == 0) {
                findViewById(R.id.tv_null_data).setVisibility(View.VISIBLE);
                return;
            }
            findViewById(R.id.tv_null_data).setVisibility(View.GONE);

            adapter.addItems(pageRows);
            adapter.notifyDataSetChanged();

            if (20 > pageRows.length()) {
                refreshLayout.setLoadEnabled(false);
            }

            if (loading) {
                refreshLayout.setLoading(false);
                loading = false;
            }
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    ResponseCallback regCallback = new ResponseCallback() {
        @Override
        public void onFailure(int status, String msg, JSONObject jsonData) {
            super.onFailure(status, msg, jsonData);
            loadFailed();
        }

        @Override
        public void onException(Exception e) {
            loadFailed();
        }

        @Override
        public void onSuccess(String msg, JSONObject jsonData) {
            // Same flow as the trade callback, reading the activation rows from reg_info.
            JSONArray pageRows = jsonData.optJSONArray("reg_info");
            if (pageRows == null || pageRows.length() == 0) {
                findViewById(R.id.tv_null_data).setVisibility(View.VISIBLE);
                return;
            }
            findViewById(R.id.tv_null_data).setVisibility(View.GONE);

            adapter.addItems(pageRows);
            adapter.notifyDataSetChanged();

            if (20 > pageRows.length()) {
                refreshLayout.setLoadEnabled(false);
            }

            if (loading) {
                refreshLayout.setLoading(false);
                loading = false;
            }
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    ResponseCallback resultCallback = new ResponseCallback() {
        @Override
        public void onFailure(int status, String msg, JSONObject jsonData) {
            super.onFailure(status, msg, jsonData);
            loadFailed();
        }

        @Override
        public void onException(Exception e) {
            loadFailed();
        }

        @Override
        public void onSuccess(String msg, JSONObject jsonData) {
            // Same flow again, with the D0 rows under results.
            JSONArray pageRows = jsonData.optJSONArray("results");
            if (pageRows == null || pageRows.length() == 0) {
                findViewById(R.id.tv_null_data).setVisibility(View.VISIBLE);
                return;
            }
            findViewById(R.id.tv_null_data).setVisibility(View.GONE);

            adapter.addItems(pageRows);
            adapter.notifyDataSetChanged();

            if (20 > pageRows.length()) {
                refreshLayout.setLoadEnabled(false);
            }

            if (loading) {
                refreshLayout.setLoading(false);
                loading = false;
            }
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * A failed load-more gives its page back, so the next gesture asks for it again.
     */
    private void loadFailed() {
        // When loading is false, the failure came from a first-page or radio-switch query, so page
        // is left as it was. For example, a failed load-more for page 3 returns page to 2, and the
        // next gesture asks for 3 again.
        if (loading) {
            page--;
            refreshLayout.setLoading(false);
            loading = false;
        }
    }

    private MySwipeRefreshLayout.OnLoadListener loadListener = new MySwipeRefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            // loading must be set before loadData, so that its callbacks and loadFailed can tell
            // this request apart from a first-page query.
            loading = true;
            page++;
            loadData();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            // Opens the merchant detail for the tapped row, passing the row's lower_mch_id as
            // mch_id.
            Intent intent = new Intent(this, MerchantDetailActivity.class);
            // position indexes dataArray, the array the adapter shows, every page loaded so far.
            intent.putExtra("mch_id", ((JSONObject) dataArray.get(position)).optString("lower_mch_id"));
            // mch_attr "1" opens the merchant screen with type 2; any other value, including a
            // missing key read as an empty string, gives type 3.
            if (((JSONObject) dataArray.get(position)).optString("mch_attr").equals("1")) {
                intent.putExtra("type", 2);
            } else {
                intent.putExtra("type", 3);
            }
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
