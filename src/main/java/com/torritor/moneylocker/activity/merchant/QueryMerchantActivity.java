/*
 * Lists a merchant account's subordinate agents or terminal merchants in a paged ListView, with a
 * keyword search that replaces the paged list. The integer intent extra "type" picks the header
 * labels and the server actions. It also decides what a row does: rows open a detail screen for 2
 * and 3, and a tapped row is returned to the caller for 1. The scroll listener drives paging: when
 * the footer is the last visible row and none of loading, noMore and loadFailed is set, page is
 * bumped and loadPage posts it. The footer's retry click resets the flags and posts the same page
 * again.
 */
package com.torritor.moneylocker.activity.merchant;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.helper.GenericListAdapter;
import com.torritor.moneylocker.helper.ItemViewHolder;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.StringUtil;
import com.torritor.moneylocker.util.ToastUtil;
import com.torritor.moneylocker.view.CustomSearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 查询下级代理商或终端商户
 */
public class QueryMerchantActivity extends BaseActivity {
    
    private TextView amountView;
    private TextView detailView;
    private TextView nameView;
    private TextView mobileView;
    private ListView listView;
    private View footerView;
    private GenericListAdapter<MerchantBean> adapter;
    private CustomSearchView searchView;

    private int type = -1; // 标记是选择下级代理商（type=1），下级代理查询（type=2），还是终端查询（type=3） 
    
    /**
     * Backing list shared by paging, search and the type-1 item click; the adapter gets this same
     * list after every change, so a row position indexes straight into it.
     */
    private List<MerchantBean> merchants = new ArrayList<>();

    /**
     * These three flags gate the scroll trigger: loading spans an in-flight page request, noMore
     * is set after a short or empty page or a search, and loadFailed holds paging until the
     * footer's retry click clears it.
     */
    private boolean loading = false;
    private boolean noMore = false;
    private boolean loadFailed = false;

    /**
     * Number of the last page asked for; it starts at 0 and is incremented before each
     * scroll-triggered request, so the first request asks for page 1.
     */
    private int page = 0;
    /**
     * Sent as "limit", and also used to detect the end: a page with fewer rows than this means
     * there are no further pages.
     */
    private int pageSize = 20;

    @Override
    protected void onViewClick(View v) {
        
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.query_agent_merchant_layout);
        type = getIntent().getIntExtra("type", -1);
        amountView = (TextView) findViewById(R.id.amount);
        detailView = (TextView) findViewById(R.id.detail);
        nameView = (TextView) findViewById(R.id.name);
        mobileView = (TextView) findViewById(R.id.mobile);
        listView = (ListView) findViewById(R.id.listview);
        searchView = (CustomSearchView) findViewById(R.id.customSearchView);
        searchView.setSearchBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        // With no merchants yet the footer is the list's only row, so it is both the last visible
        // row and the last row in total, which lets the scroll check start the load of page 1.
        footerView = View.inflate(this, R.layout.listview_footer_view, null);
        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 20 merchants plus the footer give totalItemCount 21, so the next page
                // is asked for once position 20, the footer, becomes visible.
                if ((view.getLastVisiblePosition() == totalItemCount - 1)
                        && !loading && !noMore && !loadFailed) {
                    page++;
                    loadPage(page);
                }
            }
        });

        if (1 == type) {
            setTitleText("选择下级代理商");
            detailView.setVisibility(View.GONE);
            nameView.setText("代理姓名");
            mobileView.setText("代理手机号");
        } else if (2 == type) {
            setTitleText("下级代理商查询");
            detailView.setVisibility(View.VISIBLE);
            nameView.setText("代理姓名");
            mobileView.setText("代理手机号");
        } else if (3 == type) {
            setTitleText("终端商户查询");
            detailView.setVisibility(View.VISIBLE);
            nameView.setText("终端姓名");
            mobileView.setText("终端手机号");
        }

        adapter = new GenericListAdapter<MerchantBean>(this) {
            @Override
            public int getLayoutRes() {
                return R.layout.item_agent_merchant;
            }

            @Override
            public ItemViewHolder createHolder() {
                return new ItemViewHolder<MerchantBean>() {
                    TextView mchIdView;
                    TextView nameView;
                    TextView mobileView;
                    TextView detailView;

                    @Override
                    public void initView(View convertView) {
                        mchIdView = (TextView) convertView.findViewById(R.id.mch_id);
                        nameView = (TextView) convertView.findViewById(R.id.name);
                        mobileView = (TextView) convertView.findViewById(R.id.mobile);
                        detailView = (TextView) convertView.findViewById(R.id.detail);
                        if (1 == type) {
                            detailView.setVisibility(View.GONE);
                        } else if (2 == type || 3 == type) {
                            detailView.setVisibility(View.VISIBLE);
                            // The mch_id is read from the row's text at click time, so it follows
                            // whichever merchant the recycled row currently shows.
                            detailView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(QueryMerchantActivity.this, MerchantDetailActivity.class);
                                    intent.putExtra("mch_id", mchIdView.getText().toString());
                                    intent.putExtra("type", type);
                                    QueryMerchantActivity.this.startActivity(intent);
                                }
                            });
                        }
                    }

                    @Override
                    public void bindData(MerchantBean data) {
                        mchIdView.setText(data.getMch_id());
                        nameView.setText(data.getName());
                        mobileView.setText(data.getMobile());
                    }
                };
            }
        };
        listView.setAdapter(adapter);

        if (1 == type) {
            // 选择下级代理商时需要返回到上一个页面
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The footer row is past the merchants.
                    if (position >= merchants.size()) {
                        return;
                    }
                    // The chosen merchant goes back under "agentMerchant" with result code
                    // RESULT_CANCELED, and finish returns to the starting activity.
                    Intent intent = new Intent();
                    intent.putExtra("agentMerchant", merchants.get(position));
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            });
        }
    }

    /**
     * Runs a one-off search on the typed name or mobile: types 1 and 2 search agents, type 3
     * searches terminals. On success the footer is removed and noMore is set, so the scroll
     * listener stops asking for pages and the list holds only the search hits.
     */
    private void search() {
        if (StringUtil.isBlank(searchView.getContent())) {
            ToastUtil.showToast(this, "请输入姓名或手机号");
            return;
        }

        String query = null;
        switch (type) {
            case 1:
            case 2:
                query = "agent_search";
                break;
            case 3:
                query = "terminal_search";
                break;
        }
        HttpManager.postJson(this).setTo("qg_user").setAction(query)
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .putData("condition", searchView.getContent())
                .build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(String message, JSONObject response) {
                listView.removeFooterView(footerView);
                noMore = true;
                // Clearing the list and pushing it to the adapter first leaves the list empty when
                // records is blank, "null" or cannot be parsed.
                merchants.clear();
                adapter.setItems(merchants);
                String records = response.optString("records");
                // optString gives the text "null" for a JSON null, so that text counts as no
                // records, the same as a blank string.
                if (StringUtil.isNotBlank(records) && !"null".equalsIgnoreCase(records)) {
                    try {
                        MerchantBean[] beans = AppConfig.objectMapper.readValue(records, MerchantBean[].class);
                        if (beans != null && beans.length > 0) {
                            Collections.addAll(merchants, beans);
                            adapter.setItems(merchants);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Posts one page for the current type, with the page number and pageSize sent as strings. The
     * loading flag brackets the request through onBefore and onFinish. A network exception and a
     * server failure both put the footer into its retry state.
     */
    private void loadPage(int page) {
        String query = null;
        switch (type) {
            case 1:
            case 2:
                query = "next_agent_query";
                break;
            case 3:
                query = "terminal_query";
                break;
        }
        HttpManager.postJson(this).setTo("qg_user").setAction(query)
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .putData("page", "" + page)
                .putData("limit", "" + pageSize)
                .build().execute(new ResponseCallback() {
            @Override
            public void onFinish() {
                super.onFinish();
                loading = false;
            }

            @Override
            public void onException(Exception e) {
                super.onException(e);
                showLoadFailed();
            }

            @Override
            public void onBefore(Request request) {
                super.onBefore(request);
                // Set only when the request starts and cleared in onFinish, so the scroll guard
                // covers the whole request and not the time before it.
                loading = true;
            }

            @Override
            public void onFailure(int code, String message, JSONObject response) {
                super.onFailure(code, message, response);
                showLoadFailed();
            }

            @Override
            public void onSuccess(String message, JSONObject response) {
                // The server's total count is shown again on every page, labelled as terminals for
                // type 3 and as agents otherwise.
                if (type == 3) {
                    amountView.setText("终端商户总数：" + response.optString("total"));
                } else {
                    amountView.setText("代理总数：" + response.optString("total"));
                }
                String records = response.optString("records");
                if (StringUtil.isNotBlank(records) && !"null".equalsIgnoreCase(records)) {
                    try {
                        MerchantBean[] beans = AppConfig.objectMapper.readValue(records, MerchantBean[].class);
                        // Example with pageSize 20 and 45 records: pages 1 and 2 return 20 each
                        // and page 3 returns 5, so page 3 sets noMore and scrolling asks for
                        // nothing more.
                        if (beans == null || beans.length < pageSize) {
                            showNoMore();
                        }
                        // This checks the field page, not the parameter: page 1 replaces whatever
                        // the list held before instead of appending to it.
                        if (QueryMerchantActivity.this.page == 1) {
                            merchants.clear();
                        }
                        if (beans != null) {
                            Collections.addAll(merchants, beans);
                        }
                        adapter.setItems(merchants);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showLoadFailed();
                    }
                } else {
                    showNoMore();
                }
            }
        });
    }

    /**
     * Ends paging: the spinner is hidden, the footer shows the no-more text and its click is
     * removed.
     */
    private void showNoMore() {
        noMore = true;
        footerView.findViewById(R.id.loadMore_pb).setVisibility(View.GONE);
        ((TextView) footerView.findViewById(R.id.loadMore_tv)).setText(getString(R.string.noMore));
        footerView.setOnClickListener(null);
    }

    /**
     * Runs before a retry: it clears both stop flags, shows the spinner and the loading text, and
     * drops the retry click so a second tap does nothing.
     */
    private void showLoadMore() {
        noMore = false;
        loadFailed = false;
        footerView.findViewById(R.id.loadMore_pb).setVisibility(View.VISIBLE);
        ((TextView) footerView.findViewById(R.id.loadMore_tv)).setText(getString(R.string.loadMore));
        footerView.setOnClickListener(null);
    }

    /**
     * Stops scroll paging until the footer is tapped. The tap posts the same page number again,
     * because page was already advanced before the request that failed.
     */
    private void showLoadFailed() {
        loadFailed = true;
        footerView.findViewById(R.id.loadMore_pb).setVisibility(View.GONE);
        ((TextView) footerView.findViewById(R.id.loadMore_tv)).setText(getString(R.string.loadFail));
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadMore();
                loadPage(page);
            }
        });
    }
}
