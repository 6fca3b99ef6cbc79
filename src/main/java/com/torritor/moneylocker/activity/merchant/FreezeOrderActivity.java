/*
 * Shows the merchant's freeze orders page by page, filtered by a freeze state chosen in a popup.
 * loadPage builds each freeze_list_query request. The scroll listener asks for the next page when
 * the list footer comes into view, and Next restarts at page 1. The footer shows one of three
 * states: loading, no more data, or failed with tap to retry. The loading, noMore and loadFailed
 * flags keep the scroll trigger off while any of them is set, and the query counter lets replies
 * to an abandoned query be ignored.
 */
package com.torritor.moneylocker.activity.merchant;

import okhttp3.Request;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.bean.KeyValueBean;
import com.torritor.moneylocker.helper.GenericListAdapter;
import com.torritor.moneylocker.helper.ItemViewHolder;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.StringUtil;
import com.torritor.moneylocker.view.SingleSelectionPopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class FreezeOrderActivity extends BaseActivity {

    private View rootView;
    private LinearLayout statusLayout;
    private TextView statusText;
    private Button nextButton;
    private ListView listView;
    private View footerView;

    private GenericListAdapter<FreezeOrder> orderAdapter;
    private SingleSelectionPopupWindow<KeyValueBean> statusPicker;

    /**
     * Its key is sent as freeze_state, so "1,4" asks for both states at once.
     */
    private KeyValueBean selectedStatus;
    private boolean loading = false;
    private boolean noMore = false;
    private boolean loadFailed = false;
    /**
     * Page last requested, 1-based on the wire. It starts at 0, so the first scroll-triggered load
     * asks for page 1.
     */
    private int pageIndex = 0;
    /**
     * A reply with fewer rows than this marks the last page.
     */
    private int pageSize = 10;
    /**
     * Counts the queries that Next starts; a reply to an earlier one is dropped.
     */
    private int query = 0;
    /**
     * The same list object is handed to the adapter each time. It is cleared for page 1 and
     * appended to for later pages.
     */
    private List<FreezeOrder> orders = new ArrayList<>();
    private List<KeyValueBean> statusOptions = new ArrayList<>();

    /**
     * Ends paging. The scroll trigger stays off until showLoadMore clears noMore, which Next or a
     * failed-footer tap does.
     */
    private void showNoMore() {
        noMore = true;
        footerView.findViewById(R.id.loadMore_pb).setVisibility(View.GONE);
        ((TextView) footerView.findViewById(R.id.loadMore_tv)).setText(getString(R.string.noMore));
        footerView.setOnClickListener(null);
    }
 
    /**
     * loading is set in onBefore and cleared in the current query's onFinish, so the scroll
     * trigger cannot start a second request while one is in flight.
     */
    private void loadPage(final int page){
        // Snapshot of the query counter. Each callback compares it with the current value to tell
        // a stale reply from the current one.
        final int sent = query;
        HttpManager.postJson(this).setTo("qg_user").setAction("freeze_list_query")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .putData("freeze_state",selectedStatus.getKey_str())
                .putData("page", page).putData("limit", pageSize)
                .build().execute(new ResponseCallback() {

            @Override
            public void onFinish() {
                super.onFinish();
                if (sent == query)
                    loading = false;
            }

            @Override
            public void onFailure(int code, String message, JSONObject data) {
                super.onFailure(code, message, data);
                if (sent == query)
                    showLoadFailed();
            }

            @Override
            public void onBefore(Request request) {
                super.onBefore(request);
                // Set for any query, stale or not.
                loading = true;
            }

            @Override
            public void onException(Exception e) {
                super.onException(e);
                if (sent == query)
                    showLoadFailed();
            }

            @Override
            public void onSuccess(String message, JSONObject data) {
                if (sent != query)
                    return;
                // optString gives an empty string when records is absent, so a missing key also
                // counts as end of data.
                String dataStr = data.optString("records");
                // A blank value or the literal string "null" is taken as the end of data. Page 1
                // empties the list; a later page leaves it as it is.
                if (!StringUtil.isNotBlank(dataStr) ||"null".equalsIgnoreCase(dataStr)) {
                    if (page == 1) {
                        orders.clear();
                        orderAdapter.setItems(orders);
                    }
                    showNoMore();
                    return;
                }

                try {
                    FreezeOrder[] datas = AppConfig.objectMapper.readValue(dataStr,
                            FreezeOrder[].class);

                    // With pageSize 10, a reply of 7 rows ends paging. A reply of 10 rows lets the
                    // next scroll ask for another page, which may come back empty.
                    if (datas == null || datas.length < pageSize)
                        showNoMore();

                    // Page 1 replaces the rows; later pages append after them.
                    if (page == 1)
                        orders.clear();
                    Collections.addAll(orders, datas);

                    orderAdapter.setItems(orders);
                } catch (Exception e) {
                    // A parse failure leaves the rows unchanged and offers a retry of the page.
                    e.printStackTrace();
                    showLoadFailed();
                }
            }
        });
    }
    /**
     * Resets the footer to its loading look and clears both stop flags, so the scroll trigger can
     * fire again.
     */
    private void showLoadMore() {
        noMore = false;
        loadFailed = false;
        footerView.findViewById(R.id.loadMore_pb).setVisibility(View.VISIBLE);
        ((TextView) footerView.findViewById(R.id.loadMore_tv)).setText(getString(R.string.loadMore));
        footerView.setOnClickListener(null);
    }

    private void showLoadFailed() {
        loadFailed = true;
        footerView.findViewById(R.id.loadMore_pb).setVisibility(View.GONE);
        ((TextView) footerView.findViewById(R.id.loadMore_tv)).setText(getString(R.string.loadFail));
        // Retry reloads pageIndex as it stands. It was raised before the failed request, so the
        // same page is asked for again.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoadMore();
                loadPage(pageIndex);
            }
        });
    }


    @Override
    protected void onViewClick(View view) {
        switch (view.getId()){
            case R.id.statusLayout:
                // Choosing an item only changes the filter and its label; rows reload when Next is
                // pressed.
                statusPicker.show(rootView);
                break;
            case R.id.next:
                // Restarts from page 1 with the current filter. Old rows are cleared only when the
                // reply arrives; a reply still due to an earlier query is dropped.
                query++;
                pageIndex=1;
                showLoadMore();
                loadPage(pageIndex);
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the status popup can be shown against it.
        rootView = View.inflate(this, R.layout.freeze_order_layout, null);

        setContentView(rootView);
        setTitleText("冻结单明细");

        statusLayout = (LinearLayout) findViewById(R.id.statusLayout);
        statusText = (TextView) findViewById(R.id.status);
        nextButton = (Button) findViewById(R.id.next);
        listView = (ListView) findViewById(R.id.listView);

        statusLayout.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        orderAdapter = new GenericListAdapter<FreezeOrder>(this) {
            @Override
            public int getLayoutRes() {
                return R.layout.freeze_order_listview_item;
            }

            @Override
            public ItemViewHolder createHolder() {
                return new ItemViewHolder<FreezeOrder>() {

                    TextView orderIdView, amountView, updateTimeView,stateView;
                    @Override
                    public void initView(View itemView) {
                        orderIdView = (TextView) itemView.findViewById(R.id.order_id);
                        amountView = (TextView) itemView.findViewById(R.id.amount);
                        updateTimeView = (TextView) itemView.findViewById(R.id.update_time);
                        stateView = (TextView) itemView.findViewById(R.id.freeze_state);
                    }

                    @Override
                    public void bindData(FreezeOrder data) {
                        orderIdView.setText(data.getOrder_id());
                        // The amount is divided by 100.0 and turned to text, so 1250 shows as 12.5
                        // and 1200 as 12.0.
                        amountView.setText(data.getAmount()/100.0+"");
                        updateTimeView.setText(data.getUpdate_time());
                        stateView.setText(data.getFreeze_state_str());
                    }
                };
            }
        };

        // The adapter gets the same list object that loadPage fills later.
        orderAdapter.setItems(orders);
        listView.setAdapter(orderAdapter);

        // 多个冻结状态以逗号分隔
        selectedStatus = new KeyValueBean("1,4", "全部");
        statusText.setText(selectedStatus.getValue().toString());

        // The first option repeats the default, so the user can return to both states.
        statusOptions.add(new KeyValueBean("1,4", "全部"));
        statusOptions.add(new KeyValueBean("1", "冻结中"));
        statusOptions.add(new KeyValueBean("4", "已解冻"));

        statusPicker = new SingleSelectionPopupWindow<>(this, new SingleSelectionPopupWindow.OnItemSelectListener() {
            @Override
            public void onSelected(Object data) {
                // Only the selection and label change. The current rows stay until Next reloads
                // them.
                selectedStatus = (KeyValueBean) data;
                statusText.setText(selectedStatus.getValue().toString());
            }
        });
        statusPicker.setItems(statusOptions);

        footerView = View.inflate(this, R.layout.listview_footer_view, null);
        // The footer is counted as a list row, which the scroll check below relies on.
        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer, so this fires when the footer is
                // the last visible row. With an empty list, the footer alone satisfies it.
                if (view.getLastVisiblePosition() == totalItemCount - 1 && !loading && !noMore && !loadFailed) {
                    // Raised before the request. A failure leaves it raised, and the retry handler
                    // reloads that same value.
                    pageIndex++;
                    loadPage(pageIndex);
                }
            }
        });


    }
}
