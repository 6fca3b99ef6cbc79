/*
 * Shows profit-sharing totals and per-merchant records for a date range, paging them in from the
 * server as the list scrolls. onCreate wires two date pickers, a search box and a list with a
 * status footer. Picking a date, clearing the search text, scrolling to the end or tapping a
 * failed footer each call loadProfits, while the search button calls searchProfits. Both requests
 * share requestParams and hand their records to appendProfits, which replaces or extends the
 * profits list that ProfitAdapter draws. The loading, noMore and loadFailed flags gate the scroll
 * trigger, and tapping a row opens ProfitDetailActivity for that merchant.
 */
package com.torritor.moneylocker.activity.profit;

import okhttp3.Request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.helper.ParamMap;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.StringUtil;
import com.torritor.moneylocker.util.LogUtil;
import com.torritor.moneylocker.util.ToastUtil;
import com.torritor.moneylocker.view.DatePopupWindow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 分润界面
 */
public class ProfitActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Footer row under the list; its progress bar, text and click listener are switched by the
     * three show*Footer helpers to show the paging state.
     */
    private View footerView;
    private ListView listView;
    private ProfitAdapter profitAdapter;
    private View rootView;
    private TextView accountedAmountView;
    private TextView notAccountedAmountView;
    private DatePopupWindow beginDatePicker;
    private DatePopupWindow endDatePicker;
    private String beginDate;
    private String endDate;
    private EditText searchEditText;
    private Button searchButton;
    /**
     * Seeded in onCreate from the dataMap extra, or empty without one; loadProfits adds keys to
     * it, and searchProfits clears it first.
     */
    private Map<String, Object> requestParams;
    /**
     * Scroll loading runs only while loading, noMore and loadFailed are all false: loading covers
     * a request in flight, noMore a short last page, and loadFailed a failed request awaiting a
     * footer tap.
     */
    private boolean loading = false;
    private boolean noMore = false;
    private boolean loadFailed = false;
    /**
     * Next page to request: it starts at 1, is reset to 1 by a date pick, an emptied search box or
     * a search, and advances only in a successful loadProfits.
     */
    private int page = 1;
    /**
     * Last totals shown, kept so each total view is rewritten only when the server sends a
     * different value.
     */
    private String accountedAmount;
    private String notAccountedAmount;
    private List<Profit> profits = new ArrayList<>();
    /**
     * A page with fewer records than this is taken as the last one.
     */
    private int pageLimit = 20;

    /**
     * Marks the list complete, so scroll loading stops until showLoadingFooter clears noMore;
     * loadFailed is left as it is.
     */
    private void showNoMoreFooter() {
        noMore = true;
        footerView.findViewById(R.id.loadMore_pb).setVisibility(View.GONE);
        ((TextView) footerView.findViewById(R.id.loadMore_tv)).setText(getString(R.string.noMore));
        footerView.setOnClickListener(null);
    }

    /**
     * Loads one page for the current date range. The same requestParams map is reused, so keys
     * left by earlier requests or by the dataMap extra are sent too, but a search's condition; the
     * five keys set here override same-named ones.
     */
    private void loadProfits(final int page) {
        requestParams.remove("condition");
        requestParams.put("mch_id", AppConfig.currentAccount.getMch_id());
        requestParams.put("page", page + "");
        requestParams.put("begin_date", beginDate);
        requestParams.put("end_date", endDate);
        requestParams.put("limit", pageLimit + "");
        HttpManager.postJson(this)
                .setTo("qg_user")
                .setAction("share_profit_query")
                .setData(requestParams)
                .build()
                .execute(new ResponseCallback() {
                    // Clears the in-flight flag set in onBefore, letting the scroll listener
                    // request again.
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

                    // page advances only here. For example, after pages 1 and 2 load, page is 3
                    // and the next scroll asks for page 3. After a failure it stays put, so the
                    // retry asks for the same number.
                    @Override
                    public void onSuccess(String msg, JSONObject response) {
                        loadFailed = false;
                        appendProfits(response.optString("records"));
                        ProfitActivity.this.page++;
                        // optString gives an empty string for a missing key, and the fields start
                        // as null. The first response therefore always differs and writes both
                        // total views.
                        if (!response.optString("accounted_amount").equals(accountedAmount)) {
                            accountedAmount = response.optString("accounted_amount");
                            accountedAmountView.setText(StringUtil.formatAmountString(accountedAmount) + getString(R.string.moneyUnit));
                        }
                        if (!response.optString("not_accounted_amount").equals(notAccountedAmount)) {
                            notAccountedAmount = response.optString("not_accounted_amount");
                            notAccountedAmountView.setText(StringUtil.formatAmountString(notAccountedAmount) + getString(R.string.moneyUnit));
                        }

                    }
                });
    }

    /**
     * Handles the records string in three ways: a blank string changes nothing, the literal "null"
     * empties the list, and a JSON array either replaces the list (page 1) or extends it. page
     * still holds the requested number here, because onSuccess advances it only after this call.
     */
    private void appendProfits(String profitsJson) {
        if (StringUtil.isNotBlank(profitsJson))
            if (!profitsJson.equals("null")) {
                LogUtil.tagError("TAG", "loadPage:" + page);
                // A page-1 result replaces whatever was shown, whether that was an earlier range
                // or search results.
                if (profits.size() != 0 && page == 1) {
                    profits.clear();
                }

                try {
                    Profit[] profitArry = AppConfig.objectMapper.readValue(profitsJson, Profit[].class);
                    // For example, 20 records keep paging open while 7 mark the end. A full final
                    // page costs one more request, which returns fewer records.
                    if (profitArry.length < pageLimit) {
                        showNoMoreFooter();
                    }
                    Collections.addAll(profits, profitArry);
                    profitAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    LogUtil.error(e.getMessage());
                    profitAdapter.notifyDataSetChanged();
                    showNoMoreFooter();
                }
            } else {
                // The literal "null" means no records, so the list is emptied whatever the page.
                profits.clear();
                profitAdapter.notifyDataSetChanged();
                showNoMoreFooter();
            }
    }

    /**
     * Reopens paging by clearing noMore; loadFailed is cleared only by a successful loadProfits,
     * so after a failure scrolling stays blocked until one succeeds.
     */
    private void showLoadingFooter() {
        noMore = false;
        footerView.findViewById(R.id.loadMore_pb).setVisibility(View.VISIBLE);
        ((TextView) footerView.findViewById(R.id.loadMore_tv)).setText(getString(R.string.loadMore));
        footerView.setOnClickListener(null);
    }

    //查询
    private void searchProfits(String filterKey) {
        page = 1;
        requestParams.clear();
        requestParams.put("mch_id", AppConfig.currentAccount.getMch_id());
        requestParams.put("condition", filterKey);
        requestParams.put("begin_date", beginDate);
        requestParams.put("end_date", endDate);
        HttpManager.postJson(this)
                .setTo("qg_user")
                .setAction("share_profit_search")
                .setData(requestParams)
                .showLoading(true)
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(String msg, JSONObject response) {
                        appendProfits(response.optString("records"));
                        // A search sends no page, so its records are the whole result and the
                        // scroll listener must not page the plain query onto them.
                        showNoMoreFooter();
                    }
                });
    }

    /**
     * Stops scroll loading and turns the footer into a retry button. Since page advances only on
     * success, the retry asks again for the page that failed.
     */
    private void showLoadFailedFooter() {
        loadFailed = true;
        footerView.findViewById(R.id.loadMore_pb).setVisibility(View.GONE);
        ((TextView) footerView.findViewById(R.id.loadMore_tv)).setText(getString(R.string.loadFail));
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingFooter();
                loadProfits(page);
            }
        });
    }

    //初始化开始日期与结束日期(默认 end_date为当前日期  begin_date 为一周前)
    private void initDateRange() {
        // The end is today and the begin is seven days earlier. Calendar.add rolls back across
        // month and year boundaries, and both are formatted as yyyy-MM-dd.
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        endDate = sdf.format(gregorianCalendar.getTime());
        gregorianCalendar.add(Calendar.DAY_OF_MONTH, -7);
        beginDate = sdf.format(gregorianCalendar.getTime());
    }

    @Override
    public void onClick(final View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (v.getId()) {
            case R.id.title_back:
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                finish();
                break;
            case R.id.btn_search:
                // Empty text only shows a toast asking for a merchant name or phone number; any
                // other text is trimmed before it is searched.
                if (TextUtils.isEmpty(searchEditText.getText()))
                    ToastUtil.showToast(this, "请输入商户名称或商户手机号码");
                else
                    searchProfits(searchEditText.getText().toString().trim());
                break;
            case R.id.search_bar_delete_button:
                // Emptying the box fires afterTextChanged, which reloads page 1 of the plain
                // query.
                searchEditText.setText("");
                break;
            case R.id.next:
                // Opens the detail screen with no range, parameters or agent_id extras, unlike a
                // row tap.
                Intent detailIntent = new Intent(ProfitActivity.this, ProfitDetailActivity.class);
                startActivity(detailIntent);
                break;
            case R.id.tv_date1:
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                beginDatePicker.showAtBottom(rootView);
                break;
            case R.id.tv_date2:
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                endDatePicker.showAtBottom(rootView);
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = View.inflate(this, R.layout.activity_profit, null);
        setContentView(rootView);

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText("分润明细");
        }
        ImageView backView = (ImageView) findViewById(R.id.title_back);
        if (backView != null) {
            backView.setOnClickListener(this);
        }

        initDateRange();
        final TextView beginDateView = (TextView) findViewById(R.id.tv_date1);
        beginDateView.setOnClickListener(this);
        beginDateView.setText(beginDate);
        // Each date pick, begin or end, restarts at page 1 with a loading footer, so appendProfits
        // then replaces the list for the new range.
        beginDatePicker = new DatePopupWindow(this, new DatePopupWindow.DateSelectListener() {
            @Override
            public void onDateSelected(String date) {
                beginDateView.setText(date);
                beginDate = date;
                page = 1;
                showLoadingFooter();
                loadProfits(page);
            }
        });

        final TextView endDateView = (TextView) findViewById(R.id.tv_date2);
        endDateView.setOnClickListener(this);
        endDateView.setText(endDate);
        endDatePicker = new DatePopupWindow(this, new DatePopupWindow.DateSelectListener() {
            @Override
            public void onDateSelected(String date) {
                endDate = date;
                endDateView.setText(date);
                page = 1;
                showLoadingFooter();
                loadProfits(page);
            }
        });

        accountedAmountView = (TextView) findViewById(R.id.tv_accounted_amount);
        notAccountedAmountView = (TextView) findViewById(R.id.tv_not_accounted_amount);
        final ImageButton ib = (ImageButton) findViewById(R.id.search_bar_delete_button);
        ib.setOnClickListener(this);
        searchButton = (Button) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        searchEditText = (EditText) findViewById(R.id.edt_search);
        searchEditText.clearFocus();
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete button shows only while there is text. Emptying the box, whether by
                // typing or with the delete button, reloads page 1 of the plain query so search
                // results give way to the date-range list.
                if (s.length() > 0)
                    ib.setVisibility(View.VISIBLE);
                else {
                    ib.setVisibility(View.INVISIBLE);
                    page = 1;
                    showLoadingFooter();
                    loadProfits(page);
                }
            }
        });
        footerView = View.inflate(this, R.layout.listview_footer_view, null);
        listView = (ListView) findViewById(R.id.listview);
        profitAdapter = new ProfitAdapter();
        listView.setAdapter(profitAdapter);
        // The footer sits at position profits.size(), after the last record.
        listView.addFooterView(footerView);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads when the last visible row is the footer and no flag blocks it. For
                // example, with 20 records the footer is position 20 and totalItemCount is 21.
                if (view.getLastVisiblePosition() == totalItemCount - 1 && !loading && !noMore && !loadFailed) {
                    loadProfits(page);
                }
            }
        });

        @SuppressWarnings("unchecked")
        ParamMap dataMap = (ParamMap) getIntent().getSerializableExtra("dataMap");
        if (dataMap != null)
            requestParams = dataMap.getParams();
        else requestParams = new HashMap<>();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer's row, at position profits.size(), opens nothing.
        if (position >= profits.size()) return;
        Intent intent = new Intent(ProfitActivity.this, ProfitDetailActivity.class);
        intent.putExtra("start_date", beginDate);
        intent.putExtra("end_date", endDate);
        intent.putExtra("dataMap", new ParamMap(new HashMap<>(requestParams)));
        intent.putExtra("agent_id", profits.get(position).getMch_id());
        startActivity(intent);
    }

    /**
     * Draws the shared profits list; positions map straight to list indices, and getItemId returns
     * the position.
     */
    private class ProfitAdapter extends BaseAdapter {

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
            // Recycled rows keep their looked-up views in a ViewHolder tag, so findViewById runs
            // only when a row is first inflated.
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(ProfitActivity.this, R.layout.list_item_profit_item, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tradeAmountView = (TextView) convertView.findViewById(R.id.tv_trade_amount);
                holder.profitAmountView = (TextView) convertView.findViewById(R.id.tv_profit_amount);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Both amounts are formatted and given the money unit. An exception in any setter is
            // printed and leaves the row's remaining views as they were.
            try {
                holder.nameView.setText(profits.get(position).getName());
                holder.tradeAmountView.setText(StringUtil.formatAmountString(profits.get(position).getTrade_amount()) + getString(R.string.moneyUnit));
                holder.profitAmountView.setText(StringUtil.formatAmountString(profits.get(position).getProfit_amount()) + getString(R.string.moneyUnit));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        private class ViewHolder {
            TextView nameView;
            TextView tradeAmountView;
            TextView profitAmountView;
        }

    }
}
