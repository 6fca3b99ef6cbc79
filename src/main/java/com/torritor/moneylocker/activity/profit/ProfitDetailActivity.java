/*
 * Lists the profit-sharing detail records for one agent and date range, paging them in from the
 * server as the list scrolls. onCreate reads the range, agent_id and any dataMap parameters from
 * the intent. It also sets a scroll listener that calls loadPage and advances page at once, before
 * any response arrives. Each successful response appends its records to profits for
 * ProfitDetailAdapter, and a short page or a parse failure shows the no-more footer. A failed
 * request turns the footer into a retry; loading, noMore and loadFailed gate further scroll loads.
 */
package com.torritor.moneylocker.activity.profit;

import okhttp3.Request;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.helper.ParamMap;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.StringUtil;
import com.torritor.moneylocker.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 分润明细
 */
public class ProfitDetailActivity extends BaseActivity {
    private View footerView;
    private ListView listView;
    private ProfitDetailAdapter profitAdapter;
    private boolean loading = false;
    private boolean noMore = false;
    private boolean loadFailed = false;
    /**
     * Next page to request. The scroll listener advances it as each request is sent, not on
     * success.
     */
    private int page = 1;
    private List<Profit> profits = new ArrayList<>();
    /**
     * Seeded from the dataMap extra; each loadPage then sets page, mch_id, agent_id, the dates and
     * limit, overriding same-named keys.
     */
    private Map<String, Object> requestParams;
    private int pageLimit = 20;
    private String startDate;
    private String endDate;
    private String agentId;

    private void showNoMoreFooter() {
        noMore = true;
        footerView.findViewById(R.id.loadMore_pb).setVisibility(View.GONE);
        ((TextView) footerView.findViewById(R.id.loadMore_tv)).setText(getString(R.string.noMore));
        footerView.setOnClickListener(null);
    }

    /**
     * Sends one page request. onBefore and onFinish bracket it with the loading flag, and a
     * failure or an exception shows the retry footer.
     */
    private void loadPage(int page) {
        requestParams.put("page", page + "");
        requestParams.put("mch_id", AppConfig.currentAccount.getMch_id());
        requestParams.put("agent_id", agentId);
        requestParams.put("begin_date", startDate);
        requestParams.put("end_date", endDate);
        requestParams.put("limit", pageLimit + "");
        HttpManager.postJson(this)
                .setTo("qg_user")
                .setAction("share_profit_detail_query")
                .setData(requestParams)
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        loading = false;
                    }

                    @Override
                    public void onFailure(int statusCode, String errMsg, JSONObject data) {
                        super.onFailure(statusCode, errMsg, data);
                        showLoadFailedFooter();
                    }

                    @Override
                    public void onBefore(Request request) {
                        super.onBefore(request);
                        loading = true;
                    }

                    @Override
                    public void onException(Exception e) {
                        super.onException(e);
                        showLoadFailedFooter();
                    }

                    @Override
                    public void onSuccess(String msg, JSONObject response) {
                        // Success clears loadFailed so scrolling may resume; records are always
                        // appended and never replace earlier ones.
                        loadFailed = false;
                        appendProfits(response.optString("records"));
                    }
                });
    }

    /**
     * A blank records string changes nothing and leaves the footer as it is. Otherwise the array
     * is appended, and fewer than pageLimit records end paging: for example, 13 records end it and
     * 20 keep it open. A parse failure also ends paging.
     */
    private void appendProfits(String profitsJson) {
        if (StringUtil.isNotBlank(profitsJson))
            try {
                Profit[] profitArry = AppConfig.objectMapper.readValue(profitsJson, Profit[].class);
                Collections.addAll(profits, profitArry);
                profitAdapter.notifyDataSetChanged();
                if (profitArry.length < pageLimit) {
                    showNoMoreFooter();
                }

            } catch (Exception e) {
                LogUtil.error(e.getMessage());
                showNoMoreFooter();
            }
    }

    /**
     * Clears noMore only; loadFailed stays set until a loadPage succeeds.
     */
    private void showLoadingFooter() {
        noMore = false;
        footerView.findViewById(R.id.loadMore_pb).setVisibility(View.VISIBLE);
        ((TextView) footerView.findViewById(R.id.loadMore_tv)).setText(getString(R.string.loadMore));
        footerView.setOnClickListener(null);
    }

    private void showLoadFailedFooter() {
        // This blocks scroll loading until a success. page was advanced when the failed request
        // was sent, so tapping the footer requests page - 1, the page that failed.
        loadFailed = true;
        footerView.findViewById(R.id.loadMore_pb).setVisibility(View.GONE);
        ((TextView) footerView.findViewById(R.id.loadMore_tv)).setText(getString(R.string.loadFail));
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingFooter();
                loadPage(page - 1);
            }
        });
    }

    @Override
    protected void onViewClick(View v) {

    }

    /**
     * No request is sent directly here; the scroll listener starts loading once the footer is the
     * last visible row.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profit_detail);
        setTitleText("分润明细");

        footerView = View.inflate(this, R.layout.listview_footer_view, null);
        listView = (ListView) findViewById(R.id.listview);
        profitAdapter = new ProfitDetailAdapter();
        listView.setAdapter(profitAdapter);
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // page is advanced right after sending, so while the first request is in flight
                // page already holds 2. For example, if page 3 fails, page is 4 and the retry asks
                // for 3.
                if (view.getLastVisiblePosition() == totalItemCount - 1 && !loading && !noMore && !loadFailed) {
                    loadPage(page);
                    page++;
                }
            }
        });

        @SuppressWarnings("unchecked")
        ParamMap dataMap = (ParamMap) getIntent().getSerializableExtra("dataMap");
        if (dataMap != null)
            requestParams = dataMap.getParams();
        else requestParams = new HashMap<>();

        // These come from the list screen's row tap and are null when the extra is absent.
        startDate = getIntent().getStringExtra("start_date");
        endDate = getIntent().getStringExtra("end_date");
        agentId = getIntent().getStringExtra("agent_id");

    }

    /**
     * Shows each record's trade time, its amounts formatted without a unit, and a status that
     * reads not accounted only for flag "0".
     */
    private class ProfitDetailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return profits.size();
        }

        @Override
        public Object getItem(int position) {
            return profits.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are looked up once per inflated row and then reused through the ViewHolder
            // tag.
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(ProfitDetailActivity.this, R.layout.list_item_profit_detail_item, null);
                holder = new ViewHolder();
                holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                holder.tradeAmountView = (TextView) convertView.findViewById(R.id.tv_trade_amount);
                holder.profitAmountView = (TextView) convertView.findViewById(R.id.tv_profit_amount);
                holder.accountFlagView = (TextView) convertView.findViewById(R.id.tv_account_flag);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // An exception in any setter is printed and leaves the rest of the row unchanged.
            try {
                holder.dateView.setText(profits.get(position).getTrade_time());
                holder.tradeAmountView.setText(StringUtil.formatAmountString(profits.get(position).getTrade_amount()));
                holder.profitAmountView.setText(StringUtil.formatAmountString(profits.get(position).getProfit_amount()));
                holder.accountFlagView.setText("0".equals(profits.get(position).getAccount_flag()) ? "未入账" : "已入账");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        private class ViewHolder {
            TextView dateView;
            TextView tradeAmountView;
            TextView profitAmountView;
            TextView accountFlagView;
        }

    }
}
