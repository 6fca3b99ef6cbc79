/*
 * Lists the registration codes generated for the current merchant, page by page, with a status
 * filter and a reclaim action for unused codes. Scrolling to the list end, choosing a filter,
 * tapping the footer after a failure and a successful reclaim all lead to loadPage, which posts
 * the page, size and status and merges the returned records into historyList for the adapter. The
 * loading, noMore and loadFailed flags, shown to the user through the footer view, gate paging:
 * scrolling asks for the next page only while all three are false. Tapping a code opens its QR
 * screen with the stored URL, id and raw fee JSON.
 */
package com.torritor.moneylocker.activity.merchant.terminal;

import okhttp3.Request;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.SettlementRate;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.bean.KeyValueBean;
import com.torritor.moneylocker.helper.GenericListAdapter;
import com.torritor.moneylocker.helper.ItemViewHolder;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.DisplayUtil;
import com.torritor.moneylocker.view.KeyValuePopupWindow;
import com.torritor.moneylocker.view.MessageDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 注册码生成历史
 *
 */
public class QrCodeHistoryActivity extends BaseActivity {

	private TextView statusText;
	private ListView listView ;
	
	private KeyValuePopupWindow filterPopup ;
	
	private GenericListAdapter<TerminalQrCodeHistory> adapter ;

	private View footerView ;

	private List<KeyValueBean> statusOptions = new ArrayList<KeyValueBean>();

	private List<TerminalQrCodeHistory> historyList = new ArrayList<>();
	
	/**
	 * Set in onBefore and cleared in onFinish, so the scroll listener does not start a second
	 * request while one is in flight.
	 */
	private boolean loading = false ;
	private boolean noMore = false ;
	private boolean loadFailed = false ;
	/**
	 * Starts at 0 so the first scroll callback, which sees only the footer (last visible position
	 * 0 of total 1), raises it to 1 and loads the first page.
	 */
	private int page = 0 ;
	private int pageSize = 20 ;
	/**
	 * Holds the key of the chosen filter option and is sent as status with every page request; it
	 * starts equal to the key of the first (全部) option.
	 */
	private String status = "";
	
	/**
	 * Marks the list exhausted and removes any retry click. Scrolling then requests nothing more
	 * until a filter change or a reclaim clears noMore.
	 */
	private void showNoMoreFooter(){
		noMore = true ;
		footerView.findViewById(R.id.loadMore_pb).setVisibility(View.GONE);
		((TextView)footerView.findViewById(R.id.loadMore_tv)).setText(getString(R.string.noMore));
		footerView.setOnClickListener(null);
	}
	
	/**
	 * The argument is sent as the page number, while the clear-on-first-page check in onSuccess
	 * reads the field page; every caller passes that field, so the two agree.
	 */
	private void loadPage(int page){
		HttpManager.postJson(this).setTo("qg_user")
				.setAction("terminal_reg_code_set_list")
				.putData("mch_id", AppConfig.currentAccount.getMch_id())
				.putData("page", page+"")
				.putData("limit",pageSize+"")
				.putData("status",status)
				.showLoading(true)
				.build().execute(new ResponseCallback() {
			@Override
			public void onFinish() {
				super.onFinish();
				loading = false;
			}

			@Override
			public void onFailure(int respCode, String message, JSONObject resp) {
				super.onFailure(respCode, message, resp);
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
			public void onSuccess(String message, JSONObject data) {


				// Page 1 replaces the list, as after a filter change or a reclaim; later pages
				// append to it.
				if( QrCodeHistoryActivity.this.page == 1 ){
					QrCodeHistoryActivity.this.historyList.clear();
				}

				JSONArray records = data.optJSONArray("records");
				if( records != null && records.length() > 0 ){
					// A short page ends paging: with pageSize 20, a reply of 7 records is appended
					// and the footer switches to no-more, while exactly 20 leaves scrolling free
					// to ask for the next page.
					if( records.length() < pageSize ){
						showNoMoreFooter();
					}
					for( int i = 0 ; i < records.length() ; i++ ){
						JSONObject subData = records.optJSONObject(i);

						TerminalQrCodeHistory qrCodeHistory = new TerminalQrCodeHistory();
						qrCodeHistory.setCreate_time(subData.optString("create_time"));
						qrCodeHistory.setCode_id(subData.optString("code_id"));
						qrCodeHistory.setStatus(subData.optString("status"));
						qrCodeHistory.setQrcode(subData.optString("qrcode"));
						qrCodeHistory.setFeeInfoJsonStr(subData.optString("fee_info"));

						// fee_info is read as a JSON array of SettlementRate; if parsing fails
						// only the parsed rates are lost, and the raw string is still kept for the
						// QR screen.
						try {
							SettlementRate[] rates = AppConfig.objectMapper.readValue(qrCodeHistory.getFeeInfoJsonStr(),SettlementRate[].class);
							if( rates != null ){
								Collections.addAll(qrCodeHistory.getFee_info(),rates);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

						historyList.add(qrCodeHistory);
					}

				}else{
					showNoMoreFooter();
				}
				// The adapter is refreshed even when nothing was added, so a filter with no
				// results on page 1 shows the cleared, empty list.
				adapter.setItems(historyList);
			}
		});
	}
	
	/**
	 * Asks for confirmation, then reclaims the code on the server and, on success, reloads from
	 * page 1 so the item's new status appears.
	 */
	private void showReclaimDialog( final String codeId ){
		final MessageDialog dialog = new MessageDialog( this );
		dialog.setMessage("回收此注册码？");
		dialog.setNegativeButton("取消", new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton("确定", new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				HttpManager.postJson(QrCodeHistoryActivity.this).setTo("qg_user").showLoading(true)
						.setAction("terminal_reg_code_reclaim")
						.putData("mch_id", AppConfig.currentAccount.getMch_id())
						.putData("code_id",codeId)
						.build().execute(new ResponseCallback() {
					@Override
					public void onSuccess(String message, JSONObject data) {
						// Resetting page and the footer flags before loading makes the reply clear
						// the list and reopens paging if it had already reached the end.
						QrCodeHistoryActivity.this.page = 1 ;
						showLoadingFooter();
						loadPage(QrCodeHistoryActivity.this.page);
					}
				});
			}
		});
		dialog.show();

	}
	
	/**
	 * Clears both the end and failure flags so scrolling may request again, and shows the spinner;
	 * the footer takes no clicks in this state.
	 */
	private void showLoadingFooter(){
		noMore = false ;
		loadFailed = false ;
		footerView.findViewById(R.id.loadMore_pb).setVisibility(View.VISIBLE);
		((TextView)footerView.findViewById(R.id.loadMore_tv)).setText(getString(R.string.loadMore));
		footerView.setOnClickListener(null);
	}
	
	/**
	 * Blocks scroll paging until the footer is tapped; the retry reloads the same page number
	 * instead of advancing it.
	 */
	private void showLoadFailedFooter(){
		loadFailed = true ;
		footerView.findViewById(R.id.loadMore_pb).setVisibility(View.GONE);
		((TextView)footerView.findViewById(R.id.loadMore_tv)).setText(getString(R.string.loadFail));
		footerView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showLoadingFooter();
				loadPage(page);
			}});
	}
	
	@Override
	protected void onViewClick(View v) {
		switch (v.getId()) {
			case R.id.status:
				filterPopup.showDropDown(statusText, 40,
						0-DisplayUtil.dpToPx(this, 10),0);
				break;
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_history_layout);
		setTitleText("注册码历史记录");

		statusText = (TextView) findViewById(R.id.status);
		statusText.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listView);

		footerView = View.inflate(this, R.layout.listview_footer_view, null);
		listView.addFooterView(footerView);

		listView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The footer counts in totalItemCount, so this holds whenever the footer row
				// becomes visible; the three flags decide whether a request is made.
				if( view.getLastVisiblePosition() == totalItemCount - 1 ){
					if( !loading && !noMore && !loadFailed ){
						page++ ;
						loadPage(page);
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}});
		
		adapter = new GenericListAdapter<TerminalQrCodeHistory>(this) {

			@Override
			public int getLayoutRes() {
				return R.layout.item_terminal_qrcode_history ;
			}

			@Override
			public ItemViewHolder<TerminalQrCodeHistory> createHolder() {
				return new ItemViewHolder<TerminalQrCodeHistory>(){

					TextView createTimeText;
					TextView codeIdText;
					TextView statusItemText;
					TextView recycleText ;

					// Holder views are reused across rows, so the click listeners set once in
					// initView act on whichever item bindData stored last.
					TerminalQrCodeHistory history ;

					@Override
					public void initView(View convertView) {
						createTimeText = (TextView) convertView.findViewById(R.id.create_time);
						codeIdText = (TextView) convertView.findViewById(R.id.code_id);
						codeIdText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(QrCodeHistoryActivity.this,TerminalMerchantQrCodeActivity.class);
								intent.putExtra("reg_url",history.getQrcode());
								intent.putExtra("term_id",history.getCode_id());
								intent.putExtra("fee_records",history.getFeeInfoJsonStr());
								startActivity(intent);
							}
						});


						statusItemText = (TextView) convertView.findViewById(R.id.status);
						recycleText = (TextView) convertView.findViewById(R.id.recycle);
						recycleText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showReclaimDialog(history.getCode_id());
							}
						});

					}
					
					@Override
					public void bindData(TerminalQrCodeHistory item) {
						history = item ;

						createTimeText.setText(item.getCreate_time());
						codeIdText.setText(item.getCode_id());
						statusItemText.setText(item.getStatusStr());


						// Only codes with status 0 offer reclaim; INVISIBLE rather than GONE keeps
						// the row layout the same for the other statuses.
						if( "0".equals(item.getStatus()) ){
							recycleText.setVisibility(View.VISIBLE);
						}else{
							recycleText.setVisibility(View.INVISIBLE);
						}

						
					}
				};
			}

		};
		
		listView.setAdapter(adapter);
		
		statusOptions.add(new KeyValueBean("","全部"));
		statusOptions.add(new KeyValueBean("0","未注册"));
		statusOptions.add(new KeyValueBean("1","注册未激活"));
		statusOptions.add(new KeyValueBean("2","注册已激活"));

		filterPopup = new KeyValuePopupWindow( this, statusOptions, new KeyValuePopupWindow.OnKeyValueSelectListener() {

			@Override
			public void onSelected(KeyValueBean keyval) {
				statusText.setText(keyval.getValue().toString()+"▼");
				// A new filter restarts from page 1 and clears noMore and loadFailed so paging can continue.
				page = 1;
				showLoadingFooter();
				status = keyval.getKey_str() ;
				loadPage(page);
			}
		});

	}
	

}
