/*
 * Shows one day's trades (type 1) or settlements (type 2) as a paged list with pull-to-refresh and
 * load-more. onCreate fills the header from the extras and requests page 1. Refresh and the
 * settlement status filter clear receiveList and request page 1 again, and load-more requests the
 * next page. Every request reports to the single requestCallback, which appends rows to
 * receiveList for the adapter to draw and settles the empty view and the refresh and load
 * indicators. pageNo and loading are shared between the load listener, loadFailed and that
 * callback.
 */
package com.torritor.moneylocker.activity.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.main.TradeSettleQuery;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.bean.KeyValueBean;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.StringUtil;
import com.torritor.moneylocker.view.MySwipeRefreshLayout;
import com.torritor.moneylocker.view.SingleSelectionPopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailListDayActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Holds only the latest page's array. The rows are copied into receiveList, which is what the
     * adapter and the click handler read.
     */
    private JSONArray records;
    private int detailType; // 1 transaction, 2 settlement
    private MySwipeRefreshLayout swipeLayout;
    /**
     * Page numbers start at 1. A refresh or a status change resets this to 1, and load-more
     * increments it before requesting and takes it back when the request fails.
     */
    private int pageNo = 1;
    /**
     * The day from the starting intent. Every query sends it, so it must be set before the first
     * loadPage.
     */
    private String date;
    /**
     * This is true only between a load-more request and its response.
     */
    private boolean loading;

    private SingleSelectionPopupWindow<KeyValueBean> statusPicker;
    /**
     * Its key_str is the state filter sent with settlement queries. It starts as "0,1,2", the same
     * key as the "全部" option.
     */
    private KeyValueBean selectedStatus;
    private TextView statusView;

    private ReceiveDayAdapter adapter;


    /**
     * Rows build up across pages in arrival order. Only a refresh or a status change clears the
     * list.
     */
    private List<JSONObject> receiveList = new ArrayList<>();
    private List<KeyValueBean> statusOptions = new ArrayList<>();


    /**
     * onCreate reads these extras back. count and amount only fill the header texts; they do not
     * drive any query.
     */
    public static void start(Activity activity, int detailType, String date, String count, String amount) {
        Intent intent = new Intent();
        intent.putExtra("detailType", detailType);
        intent.putExtra("extra_date", date);
        intent.putExtra("extra_count", count);
        intent.putExtra("extra_amount", amount);
        intent.setClass(activity, DetailListDayActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The first label, "交易状态", acts as a placeholder and carries the unfiltered key. The options
     * are appended rather than replaced, so this runs once, from onCreate, for settlement lists
     * only.
     */
    private void initStatusFilter(final TextView textView) {

        selectedStatus = new KeyValueBean("0,1,2", "交易状态");
        textView.setText(selectedStatus.getValue().toString());

        statusOptions.add(new KeyValueBean("0,1,2", "全部"));
        statusOptions.add(new KeyValueBean("0", "处理中"));
        statusOptions.add(new KeyValueBean("1", "成功"));
        statusOptions.add(new KeyValueBean("2", "失败"));

        statusPicker = new SingleSelectionPopupWindow<>(this, new SingleSelectionPopupWindow.OnItemSelectListener() {
            @Override
            public void onSelected(Object item) {
                selectedStatus = (KeyValueBean) item;
                textView.setText(selectedStatus.getValue().toString());
                // Rows are cleared before the query so that rows from the old filter never mix
                // with the new ones. pageNo is reset to 1 inline in the call.
                receiveList.clear();
                adapter.notifyDataSetChanged();
                TradeSettleQuery.querySettleDayByState(DetailListDayActivity.this, date, pageNo = 1, selectedStatus.getKey_str(), requestCallback);
            }
        });
        statusPicker.setItems(statusOptions);
    }

    /**
     * A failed load-more gives its page back, so the next one asks for it again, and the load and
     * refresh indicators stop.
     */
    private void loadFailed() {
        // Only a load-more failure gives its page back. For example, pageNo 3 drops to 2 on
        // failure, so the next pull asks for page 3 again. A failed first load or refresh leaves
        // pageNo at 1.
        if (loading) {
            pageNo--;
            swipeLayout.setLoading(false);
            loading = false;
        }
        swipeLayout.setRefreshing(false);
    }

    /**
     * The first load, refresh, filter change and load-more all share this callback. It tells the
     * cases apart only through loading and pageNo.
     */
    private ResponseCallback requestCallback = new ResponseCallback() {
        @Override
        public void onFailure(int errCode, String errMsg, JSONObject result) {
            super.onFailure(errCode, errMsg, result);
            loadFailed();
        }

        @Override
        public void onException(Exception e) {
            // An exception does not call super. It only resets paging and the indicators.
            loadFailed();
        }

        @Override
        public void onSuccess(String errMsg, JSONObject result) {

            // A total of 0 only shows the empty-data view and stops the refresh spinner. Nothing
            // else in this callback runs in that case.
            if (result.optInt("total") == 0) {
                findViewById(R.id.tv_null_data).setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(false);
            } else {
                findViewById(R.id.tv_null_data).setVisibility(View.GONE);

                // Load-more is wired only on the first page, and only when the server total
                // exceeds one 20-row page. For example, a total of 45 enables it and a total of 20
                // does not.
                if (1 == pageNo && 20 < result.optInt("total")) {
                    swipeLayout.setLoadEnabled(true);
                    swipeLayout.setOnLoadListener(loadMoreListener);
                }

                // A limit of 0 appends nothing but still runs the indicator steps below.
                if (result.optInt("limit") != 0) {
                    records = result.optJSONArray("records");

                    if (records != null) {
                        // Records are appended after the rows of earlier pages, so positions in
                        // the list match the order of the server pages.
                        for (int i=0; i < records.length(); i++) {
                            JSONObject item = (JSONObject)records.opt(i);
                            receiveList.add(item);
                        }

                        adapter.notifyDataSetChanged();
                    }
                }

                // A limit under 20 is treated as the last page. For example, a limit of 5 appends
                // five rows and turns load-more off, while a limit of 20 leaves it on for the next
                // page.
                if (20 > result.optInt("limit")) {
                    swipeLayout.setLoadEnabled(false);
                }

                // Clearing loading here marks the load-more as done, so a later failure will not
                // roll pageNo back.
                if (loading) {
                    swipeLayout.setLoading(false);
                    loading = false;
                }

                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
            }
        }
    };

    /**
     * loading is set before pageNo is incremented. That flag is what lets loadFailed know it must
     * undo the increment.
     */
    private MySwipeRefreshLayout.OnLoadListener loadMoreListener = new MySwipeRefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            loading = true;
            pageNo++;
            loadPage(pageNo);
        }
    };

    /**
     * Type 1 queries trades and type 2 queries settlements in the selected status, so later pages
     * keep the filter.
     */
    public void loadPage(int page) {
        // A detailType other than 1 or 2, such as the default 0 when the extra is missing, sends
        // no request.
        if (detailType == 1) {
            TradeSettleQuery.queryTradeDay(this, date, page, requestCallback);
        } else if (detailType == 2){
            TradeSettleQuery.querySettleDayByState(this, date, page, selectedStatus.getKey_str(), requestCallback);
        }
    }

    @Override
    protected void onViewClick(View v) {
        // Only the status text view is bound to clicks here, and only settlement lists bind it.
        if (v.getId() == R.id.tv_trade_status) {
            statusPicker.show(statusView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_day);

        statusView = (TextView) findViewById(R.id.tv_trade_status);

        Intent intent = getIntent();

        // Defaults to 0 when the extra is absent. That leaves the title and the status view
        // untouched, and no data is loaded.
        detailType = intent.getIntExtra("detailType", 0);

        if (detailType == 1) {
            setTitleText(getString(R.string.title_activity_gathering_detail));
            statusView.setVisibility(View.GONE);
        } else if (detailType == 2) {
            setTitleText(getString(R.string.title_activity_settle_detail));
            statusView.setVisibility(View.VISIBLE);
            statusView.setOnClickListener(this);
            // The filter is built only for settlements, so selectedStatus is null for trade lists.
            // Trade queries never read it.
            initStatusFilter(statusView);
        }

        date = intent.getStringExtra("extra_date");
        ((TextView) findViewById(R.id.tv_count)).setText("共" + intent.getStringExtra("extra_count") + "笔");
        ((TextView) findViewById(R.id.tv_amount)).setText("￥" + StringUtil.formatAmountString(intent.getStringExtra("extra_amount")));
        ((TextView) findViewById(R.id.tv_receive_date)).setText(date);

        // The adapter must exist before any query, because the callback and the filter both call
        // notifyDataSetChanged on it.
        adapter = new ReceiveDayAdapter();

        listView = (ListView) findViewById(R.id.listview);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        swipeLayout = (MySwipeRefreshLayout) findViewById(R.id.swipe_layout);
        // Both branches clear the rows and request page 1. The settlement branch sends the current
        // status filter explicitly, as loadPage would.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                receiveList.clear();
                adapter.notifyDataSetChanged();

                if (detailType == 1) {
                    pageNo = 1;
                    loadPage(pageNo);
                } else if (detailType == 2) {
                    TradeSettleQuery.querySettleDayByState(DetailListDayActivity.this, date, pageNo = 1, selectedStatus.getKey_str(), requestCallback);
                }
            }
        });

        // The first load for both types goes through loadPage, so a settlement list starts with
        // the unfiltered key "0,1,2".
        pageNo = 1;
        loadPage(pageNo);
    }

    /**
     * A settlement row opens its detail with the texts the row shows, and its order's amount, pay
     * type and time from the row's record, formatted as a trade row formats them.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (detailType == 2) {
            // The extras take the texts straight from the tapped row's holder, so the detail
            // screen matches what the row shows. position indexes receiveList directly, since no
            // header view is added to the list.
            ReceiveDayAdapter.DayViewHolder row = (ReceiveDayAdapter.DayViewHolder) view.getTag();
            JSONObject item = receiveList.get(position);
            startActivity(new Intent(this, DetailItemActivity.class).putExtra("extra_order_id", row.listId.getText().toString())
                    .putExtra("extra_order_amount", StringUtil.formatAmountString(item.optString("total_money")))
                    .putExtra("extra_pay_type", item.optString("pay_type"))
                    .putExtra("extra_trade_time", item.optString("pay_time"))
                    .putExtra("extra_settle_amount", row.totalMoney.getText().toString())
                    .putExtra("extra_transfer_way", row.settleType.getText().toString())
                    .putExtra("extra_transfer_status", row.statusText.getText().toString())
                    .putExtra("extra_transfer_time", row.time.getText().toString()));
        }
    }





    /**
     * Draws receiveList, so every change to that list must be followed by notifyDataSetChanged.
     */
    private class ReceiveDayAdapter extends BaseAdapter {

        public ReceiveDayAdapter() {

        }

        @Override
        public int getCount() {
            return receiveList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the record; callers read receiveList themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DayViewHolder viewHolder;
            // The holder is built once for each inflated row view and reused through the view's
            // tag when the list recycles it.
            if (convertView == null) {
                viewHolder = new DayViewHolder();
                convertView = LayoutInflater.from(DetailListDayActivity.this).inflate(R.layout.list_item_receive_day, null);
                viewHolder.payTypeIcon = (ImageView) convertView.findViewById(R.id.iv_receive_pay_type);
                viewHolder.settleType = (TextView) convertView.findViewById(R.id.tv_settle_type);
                viewHolder.listId = (TextView) convertView.findViewById(R.id.tv_listid);
                viewHolder.time = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.totalMoney = (TextView) convertView.findViewById(R.id.tv_total_money);
                viewHolder.statusText = (TextView) convertView.findViewById(R.id.tv_trade_status);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DayViewHolder) convertView.getTag();
            }

            // Trade rows hide the status text. Settlement rows never hide it, so it stays visible.
            if (detailType == 1) {
                viewHolder.statusText.setVisibility(View.GONE);
            }

            try {
                JSONObject item = receiveList.get(position);
                if (item != null) {

                    viewHolder.listId.setText(item.optString("listid"));

                    // pay_type 支付通道
                    if (detailType == 1) {
                        String payType = item.optString("pay_type");
                        // pay_type codes 0 to 3 each select an icon. Any other code sets no icon
                        // here.
                        if ("0".equals(payType)) {
                            viewHolder.payTypeIcon.setImageResource(R.mipmap.receive_weixin_icon);

                        } else if ("1".equals(payType)) {
                            viewHolder.payTypeIcon.setImageResource(R.mipmap.receive_alipay_icon);

                        } else if ("2".equals(payType)) {
                            viewHolder.payTypeIcon.setImageResource(R.mipmap.receive_tfbpay_icon);

                        } else if ("3".equals(payType)) {
                            viewHolder.payTypeIcon.setImageResource(R.mipmap.receive_qq_icon);

                        }
                    } else if (detailType == 2) {
                        // Settlement rows show no pay-type icon at all.
                        viewHolder.payTypeIcon.setVisibility(View.GONE);
                    }

                    if (detailType == 1) {
                        viewHolder.totalMoney.setText(StringUtil.formatAmountString(item.optString("total_money")));
                        viewHolder.time.setText(item.optString("pay_time"));
                    } else if (detailType == 2) {
                        viewHolder.totalMoney.setText(StringUtil.formatAmountString(item.optString("settle_amount")));
                        viewHolder.time.setText(item.optString("bank_time"));

                        //结算方式，0:T1结算到银行卡，1:D0秒到银行卡，2:D0结算到余额
                        String settleType = item.optString("settle_type");
                        // An unknown settle_type sets no text, so the row keeps whatever its
                        // reused view showed.
                        if (settleType.equals("0")) {
                            viewHolder.settleType.setText("T1结算到银行卡");
                        } else if (settleType.equals("1")) {
                            viewHolder.settleType.setText("D0秒到银行卡");
                        } else if (settleType.equals("2")) {
                            viewHolder.settleType.setText("D0结算到余额");
                        }

                        //代付状态，0、3:处理中;1:成功;2:失败
                        String state = item.optString("state");
                        // Each state also gets a colour: black1 for processing, green for success
                        // and red1 for failure.
                        if (state.equals("0") || state.equals("3")) {
                            viewHolder.statusText.setText("处理中");
                            viewHolder.statusText.setTextColor(DetailListDayActivity.this.getResources().getColor(R.color.black1));
                        } else if (state.equals("1")) {
                            viewHolder.statusText.setText("成功");
                            viewHolder.statusText.setTextColor(DetailListDayActivity.this.getResources().getColor(R.color.green));
                        } else if (state.equals("2")) {
                            viewHolder.statusText.setText("失败");
                            viewHolder.statusText.setTextColor(DetailListDayActivity.this.getResources().getColor(R.color.red1));
                        }
                    }
                }
            } catch (Exception e) {
                // Any error while binding is printed, and the row is returned as bound so far.
                e.printStackTrace();
            }


            return convertView;
        }

        /**
         * Public so that onItemClick can read the row texts back through the view's tag.
         */
        public class DayViewHolder {
            TextView statusText;
            TextView totalMoney;
            TextView time;
            TextView listId;
            TextView settleType;
            ImageView payTypeIcon;
        }
    }
}
