/*
 * Lists the user's safe-pay purchase records for one month, paging them in through
 * RealnameApi.loadPayRecordPage. The month starts as the current one. Picking another month in the
 * bottom date picker, or pulling to refresh, clears the list and reloads page 1. Every request
 * shares requestCallback, which appends each response's records to recordList, toggles the
 * empty-data view and stops the refresh and load-more indicators. The pull-up listener is attached
 * only when the first page arrives full, and the fields page, loadingMore and currentMonth carry
 * the state these handlers share.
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
import com.torritor.moneylocker.util.StringUtil;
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

public class BuyRecordActivity extends BaseActivity {

	/**********************************
	 * 成员变量
	 **********************************/
	private JSONArray records;	//购买记录
	/**
	 * Kept so the date picker can anchor itself at the bottom of this layout.
	 */
	private View rootView;		//主布局
	/* 分页 */
	private int page = 1;
	/**
	 * True while a load-more request is pending; its response or its failure clears it and stops
	 * the footer indicator.
	 */
	private boolean loadingMore;
	// 列表数据
	private List<JSONObject> recordList = new ArrayList<JSONObject>();	
	// 底部日期选择
	private DatePopupWindow datePicker;
	// 当前收款月份
	private String currentMonth; 

	/**
	 * Handles every page request: first load, refresh, month change and load-more. Failures are
	 * routed into onException so both failure paths share one cleanup.
	 */
	private ResponseCallback requestCallback = new ResponseCallback() {
		
		@Override
		public void onFailure(int code, String errorMsg, JSONObject jsonResult) {
			super.onFailure(code, errorMsg, jsonResult);
			// null is passed because onException never reads the exception.
			onException(null);
		}

		// A failed request ends both indicators, and a failed load-more gives its page back, so
		// the next load asks for that page again.
		@Override
		public void onException(Exception e) {
			if (loadingMore) {
				// For example, onLoad raised page from 1 to 2. On failure it drops back to 1, so
				// the next pull-up asks for page 2 again.
				page--;
				swipeLayout.setLoading(false);
				loadingMore = false;
			}
			swipeLayout.setRefreshing(false);
		}

		@Override
		public void onSuccess(String msg, JSONObject jsonResult) {
			// A zero total shows the empty-data view and ends a refresh.
			if (jsonResult.optInt("total") == 0) {
				// The list is not cleared here, because refresh and month change have already
				// emptied it before sending the request.
				findViewById(R.id.tv_null_data).setVisibility(View.VISIBLE);
				swipeLayout.setRefreshing(false);
			} else {
				// 是否注册滑动加载事件
				if (1 == page && 20 <= jsonResult.optInt("limit")) {
					// Only the first page decides whether pull-up loading is attached. A first
					// response with limit 20 attaches it, while one with limit 15 never does.
					swipeLayout.setOnLoadListener(loadListener);
					swipeLayout.setLoadEnabled(true);
				}
				// 有效数据
				if (jsonResult.optInt("limit") != 0) {
					// Records are appended rather than replaced, so pages accumulate in
					// recordList. The records field holds only the latest page.
					records = jsonResult.optJSONArray("records");
					if (records != null) {
						for (int i = 0; i < records.length(); i++) {
							JSONObject value = (JSONObject) records.opt(i);
							recordList.add(value);
						}
						adapter.notifyDataSetChanged();
						findViewById(R.id.tv_null_data).setVisibility(View.GONE);
					}
				}
				// 是否禁用滑动加载事件
				if (20 > jsonResult.optInt("limit")) {
					// A page shorter than 20 is taken as the last one. For example, pages 1 and 2
					// with limit 20 keep loading on, and page 3 with limit 7 switches it off.
					swipeLayout.setLoadEnabled(false);
				}
				// 加载更多
				if (loadingMore) {
					swipeLayout.setLoading(false);
					loadingMore = false;
				}
				if (swipeLayout.isRefreshing()) {
					swipeLayout.setRefreshing(false);
				}
			}
		}
	};

	// 上拉加载
	private MySwipeRefreshLayout.OnLoadListener loadListener = new MySwipeRefreshLayout.OnLoadListener() {
		@Override
		public void onLoad() {
			// This is set before the request so the callback knows to stop the footer indicator
			// and, on failure, to roll page back.
			loadingMore = true;
			// Pre-increment: the request asks for the next page, and page keeps that number for
			// the following load unless the request fails.
			RealnameApi.loadPayRecordPage(BuyRecordActivity.this, ++page, currentMonth, requestCallback);
		}
	};
	
	
	@Override
	protected void onViewClick(View view) {
		switch (view.getId()) {
		case R.id.btn_date:
			datePicker.showAtBottom(rootView);
			break;
		default:
			break;
		}
	}
	
	
	/**********************************
	 * List数据适配器
	 **********************************/
	private class RecordAdapter extends BaseAdapter {

		public RecordAdapter() {
		}

		@Override
		public int getCount() {
			// The row count comes straight from recordList. Any change to the list must be
			// followed by notifyDataSetChanged, as every handler here does.
			return recordList.size();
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
			ViewHolder holder;
			// Rows are recycled. A new view is inflated and its holder stored as the tag only when
			// convertView is null; otherwise the cached holder is reused.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(BuyRecordActivity.this).inflate(R.layout.list_item_safepay_buy_record, null);
				holder.dateText = (TextView) convertView.findViewById(R.id.tv_pay_date);
				holder.timeText = (TextView) convertView.findViewById(R.id.tv_pay_time);
				holder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);
				holder.feeText = (TextView) convertView.findViewById(R.id.tv_fee);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			try {
				JSONObject jsonItem = recordList.get(position);
				// Expects pay_time to hold a date and a time separated by a single space.
				String[] dateTime = jsonItem.getString("pay_time").split(" ");
				holder.dateText.setText(dateTime[0]);
				holder.timeText.setText(dateTime[1]);
				holder.descriptionText.setText(jsonItem.getString("remarks"));
				holder.feeText.setText(StringUtil.formatAmountString(jsonItem.getString("amount")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}

		/**
		 * Caches the four row views so that recycled rows skip findViewById.
		 */
		public class ViewHolder {
			TextView dateText;	// 支付日期
			TextView timeText;	// 支付时间
			TextView descriptionText;	// 描述
			TextView feeText;	// 费用
		}
	}
	
	
	/**********************************
	 * 组件
	 **********************************/
	// 适配器
	private RecordAdapter adapter; 
	// List
	private ListView listView; 
	// 下拉刷新控件
	private MySwipeRefreshLayout swipeLayout; 	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated by hand instead of by id so that the same root view can be handed
		// to the date picker.
		rootView = View.inflate(this, R.layout.activity_safepay_buy_record, null);
		setContentView(rootView);
		setTitleText(getString(R.string.title_activity_safepay_buy_record));
		
		// 初始化日期
		GregorianCalendar calendar = new GregorianCalendar();
		// currentMonth starts in yyyy-MM form and is replaced later by the picker's selected date
		// string.
		currentMonth = new SimpleDateFormat("yyyy-MM").format(calendar.getTime());
		calendar.add(Calendar.DAY_OF_MONTH, -30);
		final TextView receiveDateView = (TextView) findViewById(R.id.tv_receive_date);
		receiveDateView.setText(currentMonth);
		
		// 添加日期选择控件
		datePicker = new DatePopupWindow(this, true, new DatePopupWindow.DateSelectListener() {
			
			@Override
			public void onDateSelected(String date) {
				receiveDateView.setText(date);
				currentMonth = date;
				recordList.clear();
				adapter.notifyDataSetChanged();
				// page is reset to 1 inside the argument itself. This uses the overload with an
				// extra true flag, as the first load does, while refresh uses the one without it.
				RealnameApi.loadPayRecordPage(BuyRecordActivity.this, page = 1, date, true, requestCallback);
			}
		});
		findViewById(R.id.btn_date).setOnClickListener(this);

		// 初始化List组件
		adapter = new RecordAdapter();
		listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
		
		// 初始化下拉刷新组件
		swipeLayout = (MySwipeRefreshLayout) findViewById(R.id.swipe_layout);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing before the request leaves the list empty while page 1 loads again.
				recordList.clear();
				adapter.notifyDataSetChanged();
				RealnameApi.loadPayRecordPage(BuyRecordActivity.this, page = 1, currentMonth, requestCallback);
			}
		});
		
		// 进入后自动加载
		page = 1;
		// This is the initial load of the current month. page is already 1, so its response also
		// decides whether pull-up loading is attached.
		RealnameApi.loadPayRecordPage(BuyRecordActivity.this, 1, currentMonth, true, requestCallback);
	}
	
}
