/*
 * Runs the merchant home screen: a title bar with two message entries, an auto-rotating banner
 * pager filled from the server, summary amounts with withdraw buttons, and a four-column shortcut
 * grid whose items depend on the account's agent type. AppConfig.currentAccount is the shared
 * state read throughout; a status of 5 makes most clicks open an activation dialog instead.
 * onCreate builds the views and runs one-time work: push notices, the gesture tip and the city
 * file check. onResume restarts the banner timer, refreshes the summary and risk hint, and repeats
 * the version, banner and merchant requests until each has once succeeded. New push notices are
 * stored in SQLite, and their highest stored id is sent with the next request.
 */
package com.torritor.moneylocker.activity.main;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.helper.MerchantInfoLoader;
import com.torritor.moneylocker.activity.account.aptitude.AptitudeActivity;
import com.torritor.moneylocker.activity.account.member.MemberApplyActivity;
import com.torritor.moneylocker.activity.account.password.PwdSetActivity;
import com.torritor.moneylocker.activity.datareport.DataReportHomeActivity;
import com.torritor.moneylocker.activity.detail.DetailListMonthActivity;
import com.torritor.moneylocker.activity.gesture.GestureEditActivity;
import com.torritor.moneylocker.activity.gesture.GestureSettings;
import com.torritor.moneylocker.activity.merchant.BindCardActivity;
import com.torritor.moneylocker.activity.merchant.H5Activity;
import com.torritor.moneylocker.activity.merchant.MerchantSettlementActivity;
import com.torritor.moneylocker.activity.merchant.SubordinateMerchantActivity;
import com.torritor.moneylocker.activity.merchant.UnsettleActivity;
import com.torritor.moneylocker.activity.merchant.agent.ManageAgentMerchantActivity;
import com.torritor.moneylocker.activity.merchant.terminal.ManageTerminalMerchantActivity;
import com.torritor.moneylocker.activity.profit.ProfitActivity;
import com.torritor.moneylocker.activity.safepay.OpenActivity;
import com.torritor.moneylocker.activity.safepay.SafepayUseActivity;
import com.torritor.moneylocker.activity.share.ShareActivity;
import com.torritor.moneylocker.activity.withdraw.WithdrawActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.bean.HomeGridItem;
import com.torritor.moneylocker.bean.Merchant;
import com.torritor.moneylocker.database.DbHelper;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.FileDownloadCallback;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.ActivityStack;
import com.torritor.moneylocker.util.AndroidUtil;
import com.torritor.moneylocker.util.DisplayUtil;
import com.torritor.moneylocker.util.LogUtil;
import com.torritor.moneylocker.util.Md5Util;
import com.torritor.moneylocker.util.PrefsStore;
import com.torritor.moneylocker.util.StringUtil;
import com.torritor.moneylocker.view.AlwaysMarqueeTextView;
import com.torritor.moneylocker.view.CustomGridView;
import com.torritor.moneylocker.view.MessageDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own page-change and grid item listener. Title entries, buttons and banner
 * dots are registered with setOnClickListener(this).
 */
@SuppressWarnings("ConstantConditions")
public class HomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {
    /**********WIDGETS********************/
    private ViewPager adPager;
    /**
     * Container for the banner indicator dots, rebuilt by refreshDots whenever the banner data
     * changes.
     */
    private LinearLayout dotLayout;
    /**
     * One dot per banner, or null until more than one banner has been loaded; setDotSelected
     * relies on that null.
     */
    private ImageView[] dotViews;
    /**
     * Shortcut grid, shown for every agent type except "0".
     */
    private CustomGridView gridView;
    /*******************FLAG********************/
    private boolean bannerIdle = true;
    /**
     * Set only inside a successful response, so a failed or unanswered request is retried on the
     * next onResume.
     */
    private boolean versionChecked = false;
    /**
     * Same rule as versionChecked, for loadBanners.
     */
    private boolean bannerLoaded = false;
    /**
     * Same rule as versionChecked, for loadMerchantInfo.
     */
    private boolean merchantLoaded = false;
    /******************STATE*****************/
    private int currentDotIndex;
    /**
     * Last balance from loadSummary, kept as the raw integer and passed unchanged to the withdraw
     * screens; it stays 0 until the first summary arrives.
     */
    private int balanceAmount;
    /**
     * Last profit sum from loadSummary, used by the profit withdraw button in the same way as
     * balanceAmount.
     */
    private int profitAmount;
    /****************BANNER*******************/
    private Timer bannerTimer;
    /**
     * Receives the timer ticks on the main looper, because the Timer runs its task on its own
     * thread and the pager may only be moved on the main thread.
     */
    private Handler bannerHandler;
    /**
     * Image addresses from the banner response; index i matches bannerJumps[i], as both are filled
     * from the same JSON object.
     */
    private String[] bannerUrls;
    /**
     * Jump target of each banner: either an address starting with "http" or a key looked up in
     * pageClassMap.
     */
    private String[] bannerJumps;
    /**
     * Maps banner jump keys to the activity they open; filled once in initViews.
     */
    private Map<String, Class> pageClassMap;
    /**********DIALOG********************/
    private final ArrayList<Notice> urgentNotices = new ArrayList<>();
    /**
     * Recreated on every showUrgentNotice call; its button listeners page through urgentNotices.
     */
    private MessageDialog urgentNoticeDialog;
    /**
     * Created lazily and reused, so repeated calls to showActivationDialog only reset its message
     * and buttons.
     */
    private MessageDialog activationDialog;

    /******************NOTICE************/
    private TextView tradeNoticeText;
    /**
     * Notice entry inflated into the left side of the title bar; its red dot is hidden again when
     * it is clicked.
     */
    private View noticeView;
    /**
     * The next five views show the amounts from loadSummary.
     */
    private TextView tradeAmountText;
    private TextView settledText;
    private TextView unsettleText;
    private TextView balanceText;
    private TextView profitText;
    /**
     * Risk hint bar; hidden until loadHintMessage returns a non-blank message.
     */
    private View riskTipsView;
    private View dividerView;
    /**
     * Layout shown instead of the grid when the agent type is "0"; profitButton and dividerView
     * are hidden in that case.
     */
    private View agentLayout;
    private View profitButton;
    /**************HOME_ITEM*****************/
    private List<HomeGridItem> gridItems = new ArrayList<>();
    /**
     * Item ids stored in each HomeGridItem. They are final with constant values, which is what
     * lets onItemClick use them as switch case labels.
     */
    private final int itemGathering = 1;
    private final int itemSettle = 2;
    private final int itemProfit = 3;
    private final int itemProxy = 4;
    private final int itemTerminal = 5;
    private final int itemDataReport = 6;
    private final int itemTfb = 7;
    /************IMAGE_LOADER******************/
    private ImageLoader imageLoader;
    /**
     * Shared display options for banner images: no placeholder images and an in-memory cache.
     */
    private DisplayImageOptions imageOptions;
    /*************VERSION*********************/
    private String downloadUrl;
    /**
     * Created at most once; a non-null value stops checkVersion from building a second dialog.
     */
    private MessageDialog versionDialog;
    /*************DATABASE*********************/
    private DbHelper dbHelper;

    /**
     * Order matters: the two title entries open for any account, then an unactivated account
     * (status 5) gets the activation dialog for every other click. Only after that is the view id
     * checked. Banner dots and other views with no matching case do nothing.
     */
    @Override
    protected void onViewClick(View v) {
        if (v.equals(tradeNoticeText)) {
            startActivity(new Intent(HomeActivity.this, MessageActivity.class));
        } else if (v.equals(noticeView)) {
            startActivity(new Intent(HomeActivity.this, NoticeActivity.class));
            // Hides the unread dot as soon as the notice list is opened.
            noticeView.findViewById(R.id.redDot).setVisibility(View.INVISIBLE);
        } else if (AppConfig.currentAccount.getStatus() == 5) {
            // Blocks withdrawals, detail lists and other actions until the account is activated.
            showActivationDialog();
        } else {
            switch (v.getId()) {
                case R.id.notSettleLayout: { //待结算
                    startActivity(new Intent(HomeActivity.this, UnsettleActivity.class));
                    break;
                }
                case R.id.risk_tips: { //更新风控
                    startActivity(new Intent(HomeActivity.this, AptitudeActivity.class));
                    break;
                }
                case R.id.btn_withdraw: { //提现
                    // Without a payment password the user is sent to set one first and is then
                    // forwarded to WithdrawActivity with the same extras. The first argument to
                    // WithdrawActivity.start picks the balance (1) or the profit (2) amount.
                    if (1 != AppConfig.currentAccount.getHasPayPass()) {
                        PwdSetActivity.start(this, 2, 3, WithdrawActivity.class,
                                new Intent().putExtra("extra_withdraw_type", 1).putExtra("extra_balance", balanceAmount));
                    } else {
                        WithdrawActivity.start(this, 1, balanceAmount);
                    }
                    break;
                }
                // Same flow as the balance withdraw, with type 2 and the profit amount.
                case R.id.btn_profit: { //提现
                    if (1 != AppConfig.currentAccount.getHasPayPass()) {
                        PwdSetActivity.start(this, 2, 3, WithdrawActivity.class,
                                new Intent().putExtra("extra_withdraw_type", 2).putExtra("extra_balance", profitAmount));
                    } else {
                        WithdrawActivity.start(this, 2, profitAmount);
                    }
                    break;
                }
                case R.id.btn_gathering_detail2: { //收款明细
                    DetailListMonthActivity.start(this, 1);
                    break;
                }
                case R.id.btn_settle_detail2: { //结算明细
                    DetailListMonthActivity.start(this, 2);
                    break;
                }
                case R.id.btn_tfb: { //天付宝
                    this.openTfb();
                    break;
                }
                case R.id.btn_safepay2: { //安全支付
                    // rns_flag 1 means the service is open and 0 means it is not; any other value
                    // does nothing.
                    if (1 == AppConfig.currentAccount.getRns_flag()) {
                        startActivity(new Intent(HomeActivity.this, SafepayUseActivity.class));
                    } else if (0 == AppConfig.currentAccount.getRns_flag()) {
                        startActivity(new Intent(HomeActivity.this, OpenActivity.class));
                    }
                    break;
                }
            }
        }
    }


    /**
     * The image loader must be ready before initViews, because building the pager adapter can
     * display images. Everything called here runs once per creation; values that change over time
     * are refreshed in onResume instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_home);
        setTitleText(getString(R.string.title_activity_home));
        initImageLoader();
        initViews();
        loadPushMessages();
        // Skipped for unactivated accounts; see checkGesture.
        checkGesture(); //check if A/C has set GESTURE CODE
        checkCityFileMd5();
    }


    /**
     * The position indexes gridItems, the same list given to the grid adapter. Matching on the
     * stored item id rather than on the position keeps the mapping right when the proxy item is
     * left out (agent type "3"), which shifts all later positions by one.
     */
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != gridItems.get(position)) {
            switch (gridItems.get(position).getItemId()) {
                case itemGathering: { //收款明细
                    DetailListMonthActivity.start(this, 1);
                    break;
                }
                case itemSettle: { //结算明细
                    DetailListMonthActivity.start(this, 2);
                    break;
                }
                case itemProfit: { //分润明细
                    startActivity(new Intent(HomeActivity.this, ProfitActivity.class));
                    break;
                }
                case itemProxy: { //代理商户管理
                    startActivity(new Intent(HomeActivity.this, ManageAgentMerchantActivity.class));
                    break;
                }
                case itemTerminal: { //终端商户管理
                    startActivity(new Intent(HomeActivity.this, ManageTerminalMerchantActivity.class));
                    break;
                }
                case itemDataReport: { //数据报表
                    startActivity(new Intent(HomeActivity.this, DataReportHomeActivity.class));
                    break;
                }
                case itemTfb: { //天付宝
                    this.openTfb();
                    break;
                }
            }
        }
    }


    /**
     * While the activation dialog is showing, any key closes the activity and is reported as
     * handled. Otherwise the event goes to the default handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (null != activationDialog && activationDialog.isShowing()) {
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }


    /**
     * Wraps the pager around after a manual drag. A drag that the pager has to animate goes
     * DRAGGING, SETTLING, IDLE and ends with bannerIdle true, so nothing happens. A drag that ends
     * straight in IDLE, as when pulling against either end, leaves it false. Then the last page
     * jumps to 0 and page 0 jumps to the last.
     */
    @Override public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE: { //空闲状态
                /*拖动后停在最后一页时定位到第一页，停在第一页时定位到最后一页*/
                if (bannerIdle) {
                    break;
                }
                // Example with 3 banners: a drag that stops on index 2 moves to 0, and one that
                // stops on index 0 moves to 2.
                if (adPager.getCurrentItem() == adPager.getAdapter().getCount() - 1) {
                    adPager.setCurrentItem(0);
                } else {
                    if (adPager.getCurrentItem() == 0) {
                        adPager.setCurrentItem(adPager.getAdapter().getCount() - 1);
                    }
                }
                break;
            }
            case ViewPager.SCROLL_STATE_DRAGGING: {
                bannerIdle = false;
                break;
            }
            case ViewPager.SCROLL_STATE_SETTLING: {
                // Timer-driven page changes also pass through SETTLING, so they leave this flag
                // true and never trigger the wrap.
                bannerIdle = true;
                break;
            }
        }
    }


    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }


    /**
     * Keeps the indicator dots in step with the page, whether it was changed by a drag, the timer
     * or the wrap.
     */
    @Override public void onPageSelected(int position) {
        setDotSelected(position);
    }


    /**
     * Builds one ImageView per banner. Constructing it, or calling notifyDataSetChanged, rebuilds
     * the indicator dots from the current bannerUrls.
     */
    private class HomePagerAdapter extends PagerAdapter {
        HomePagerAdapter() {
            refreshDots();
        }


        @Override public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            refreshDots();
        }


        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }


        /**
         * With no banners loaded yet, or an empty list, one blank page is reported so the pager is
         * never empty. Example: null gives 1, three addresses give 3.
         */
        @Override public int getCount() {
            return null == bannerUrls || 0 == bannerUrls.length ? 1 : bannerUrls.length;
        }


        /**
         * POSITION_NONE makes the pager drop and re-create every page after notifyDataSetChanged,
         * so the blank placeholder page is replaced by real images once banners arrive.
         */
        @Override public int getItemPosition(Object object) {
            return POSITION_NONE;
        }


        /**
         * The position captured here indexes both bannerUrls and bannerJumps, so a click opens the
         * target of the banner shown on that page.
         */
        @Override public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(HomeActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (null == bannerUrls || 0 == bannerUrls.length) {
                // Placeholder page: no image and no click listener.
                imageView.setImageResource(0);
            } else {
                imageLoader.displayImage(bannerUrls[position], imageView, imageOptions);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        try {
                            String targetPage = bannerJumps[position];
                            // Web targets open in H5Activity with the app name as the title.
                            if (targetPage.startsWith("http")) {
                                Intent i = new Intent(HomeActivity.this, H5Activity.class);
                                i.putExtra("title", getString(R.string.app_name));
                                i.putExtra("page", targetPage);
                                startActivity(i);
                            } else {
                                // This key is resolved by rns_flag instead of through
                                // pageClassMap, so an account whose service is already open
                                // reaches SafepayUseActivity. Other flag values do nothing.
                                if ("txjg.SafetyService".equals(targetPage)) { //安全支付
                                    if (0 == AppConfig.currentAccount.getRns_flag()) { //未开通安全支付
                                        startActivity(new Intent(HomeActivity.this, OpenActivity.class));
                                    } else if (1 == AppConfig.currentAccount.getRns_flag()) { //已开通安全支付
                                        startActivity(new Intent(HomeActivity.this, SafepayUseActivity.class));
                                    }
                                } else {
                                    // Exceptions raised while resolving or starting the target are
                                    // caught below and only printed, so a failing banner click
                                    // does not end the activity.
                                    startActivity(new Intent(HomeActivity.this, pageClassMap.get(targetPage)));
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            // The view itself is the page key; isViewFromObject compares by identity, and
            // destroyItem removes the same view.
            container.addView(imageView);
            return imageView;
        }


        @Override public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

    }


    /**
     * A cancelled java.util.Timer cannot be scheduled again, which is why startBannerTimer creates
     * a fresh one on every resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        bannerTimer.cancel(); // 停止轮播
    }


    /**
     * Runs on every return to the screen. The summary and risk hint are always reloaded, and the
     * version, banner and merchant requests repeat until their flags show one success. The
     * activation dialog is shown again here while the status is still 5.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startBannerTimer(); //开启自动轮播
        loadSummary();
        loadHintMessage();
        // Resets both global login flags once the home screen is reached.
        AppConfig.offlineMode = false;
        AppConfig.autoLogin = false;
        if (AppConfig.currentAccount.getStatus() == 5) {
            showActivationDialog();
        }
        if (!versionChecked) {
            checkVersion();
        }
        if (!bannerLoaded) {
            loadBanners();
        }
        if (!merchantLoaded) {
            loadMerchantInfo();
        }
    }


    /**
     * Wires the title bar, the click targets, the grid and the banner pager. The grid contents
     * depend on the agent type read from the current account at creation time.
     */
    private void initViews() {
        initTitleBar();
        riskTipsView = findViewById(R.id.risk_tips);
        riskTipsView.setVisibility(View.GONE);
        // Keys banner jump values to activities; keys not listed here fail at click time and are
        // caught in the pager adapter.
        pageClassMap = new HashMap<String, Class>();
        pageClassMap.put("txjg.Share", ShareActivity.class);
        pageClassMap.put("txjg.Notice", NoticeActivity.class);
        pageClassMap.put("txjg.SafetyService", OpenActivity.class);
        pageClassMap.put("txjg.MerchantSettlement", MerchantSettlementActivity.class);
        pageClassMap.put("txjg.Gesture", GestureEditActivity.class);
        pageClassMap.put("txjg.MemberApply", MemberApplyActivity.class);
        pageClassMap.put("txjg.SubordinateMerchant", SubordinateMerchantActivity.class);
        findViewById(R.id.notSettleLayout).setOnClickListener(this);
        findViewById(R.id.btn_withdraw).setOnClickListener(this);
        profitButton = findViewById(R.id.btn_profit);
        profitButton.setOnClickListener(this);
        dividerView = findViewById(R.id.layout_divider1);
        agentLayout = findViewById(R.id.layout2);
        tradeAmountText = (TextView) findViewById(R.id.tv_sum_traded);
        unsettleText = (TextView) findViewById(R.id.tv_sum_unsettle);
        settledText = (TextView) findViewById(R.id.sum_settled);
        balanceText = (TextView) findViewById(R.id.tv_balance_amount);
        profitText = (TextView) findViewById(R.id.tv_sum_profit);
        gridView = (CustomGridView) findViewById(R.id.layout1);
        // Grid composition by agent type. For "3" there are 6 items: gathering, settle, profit,
        // terminal, data report and the external app. Other types except "0" also get the proxy
        // item as the fourth entry, 7 in all. For "0" the list is still built, but the grid is
        // hidden.
        gridItems.add(new HomeGridItem(itemGathering, R.drawable.home_button_receive_selector, "收款明细"));
        gridItems.add(new HomeGridItem(itemSettle, R.drawable.home_button_message_selector, "结算明细"));
        gridItems.add(new HomeGridItem(itemProfit, R.drawable.home_button_description_selector, "分润明细"));
        if ("0".equals(AppConfig.currentAccount.getAgentType())) {
            gridView.setVisibility(View.GONE);
            agentLayout.setVisibility(View.VISIBLE);
            profitButton.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        } else {
            agentLayout.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            if (!"3".equals(AppConfig.currentAccount.getAgentType())) {
                gridItems.add(new HomeGridItem(itemProxy, R.drawable.home_button_proxy_selector, "代理商户管理"));
            }
        }
        gridItems.add(new HomeGridItem(itemTerminal, R.drawable.home_button_terminal_selector, "终端商户管理"));
        gridItems.add(new HomeGridItem(itemDataReport, R.drawable.home_button_datareport_selector, "数据报表"));
        gridItems.add(new HomeGridItem(itemTfb, R.mipmap.tfb, "天付宝", 1));
        // The adapter's column count matches setNumColumns(4) on the next line.
        HomeGridAdapter adapter = new HomeGridAdapter(this, 4, gridItems);
        gridView.setNumColumns(4);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        findViewById(R.id.btn_gathering_detail2).setOnClickListener(this);
        findViewById(R.id.btn_settle_detail2).setOnClickListener(this);
        findViewById(R.id.btn_tfb).setOnClickListener(this);
        findViewById(R.id.btn_safepay2).setOnClickListener(this);
        // Runs last, because the adapter constructor calls refreshDots, which uses dotLayout and
        // adPager.
        initBannerPager();
    }


    /**
     * A disabled dot marks the current page: the new dot is disabled and the previous one enabled
     * again. With one banner or none, dotViews is null and nothing changes.
     */
    private void setDotSelected(int pos) {
        if (dotViews != null) {
            dotViews[pos].setEnabled(false);
            dotViews[currentDotIndex].setEnabled(true);
            currentDotIndex = pos;
        }
    }


    /**
     * Places the notice entry on the left of the title bar, filling its height, with the red dot
     * hidden at start.
     */
    private void addNoticeView(ViewGroup titleLayout) {
        // 添加左侧公告按钮
        noticeView = View.inflate(this, R.layout.notice, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        titleLayout.addView(noticeView, params);
        noticeView.setOnClickListener(this);
        noticeView.findViewById(R.id.redDot).setVisibility(View.INVISIBLE);
    }


    /**
     * The download is written as temp.json and only renamed to cities.json in onDownloaded, so the
     * name checkCityFileMd5 hashes is given to the file only after onDownloaded runs.
     */
    @SuppressWarnings("ConstantConditions") private void downloadCities(String url) {
        HttpManager.get(HomeActivity.this)
                .setUrl(url)
                .build().execute(
                new FileDownloadCallback(getFilesDir().getPath(), "temp.json", false) {
                    @Override
                    public void onDownloaded(File file) {
                        //重命名
                        file.renameTo(new File(getFilesDir().getPath() + "/cities.json"));
                    }
                });
    }


    /**
     * Inserts each notice as one row tagged with the current mch_id and its server id.
     * loadPushMessages later reads the highest serverId from these rows. A failed insert is only
     * logged and the loop goes on; the database is closed after the last row. A null or empty
     * array returns before the database is opened.
     */
    private void saveNotices(Notice[] notices) {
        if (null == notices || notices.length == 0) {
            return;
        }
        if (null == dbHelper) {
            dbHelper = new DbHelper(this);
        }
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        long rowId;
        for (Notice notice : notices) {
            ContentValues values = new ContentValues();
            values.put("mch_id", AppConfig.currentAccount.getMch_id());
            values.put("title", notice.getTitle());
            values.put("content", notice.getContent());
            values.put("publisher", notice.getPublisher());
            values.put("publish_time", notice.getPublish_time());
            values.put("create_time", notice.getCreate_time());
            values.put("serverId", notice.getId());
            rowId = sqLiteDatabase.insert(DbHelper.NOTICE_TABLE, null, values);
            if (rowId == -1) {
                LogUtil.error("数据插入失败");
            } else {
                LogUtil.info("数据插入成功");
            }
        }
        sqLiteDatabase.close();
    }


    /**
     * Home is the first screen, so the back button is hidden. The trade notice text goes on the
     * right and the notice entry on the left.
     */
    private void initTitleBar() {
        findViewById(R.id.title_layout).setBackgroundResource(R.color.white1);
        ((TextView) findViewById(R.id.title_text)).setTextColor(getResources().getColor(R.color.black1));
        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        findViewById(R.id.title_back).setVisibility(View.GONE);
        addTradeNoticeEntry(titleLayout); //添加交易通知文字按钮
        addNoticeView(titleLayout);
    }


    /**
     * Text entry for trade messages; 15 dp of side padding widens its touch area. Aligned to the
     * right of the title bar.
     */
    private void addTradeNoticeEntry(ViewGroup titleLayout) {
        tradeNoticeText = new TextView(this);
        tradeNoticeText.setText(R.string.tradeNotice);
        tradeNoticeText.setTextColor(getResources().getColorStateList(R.color.gray2));
        tradeNoticeText.setPadding(DisplayUtil.dpToPx(this, 15), 0, DisplayUtil.dpToPx(this, 15), 0);
        tradeNoticeText.setGravity(Gravity.CENTER);
        tradeNoticeText.setOnClickListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        titleLayout.addView(tradeNoticeText, params);
    }


    /**
     * Initializes the shared ImageLoader singleton with default settings. The null placeholders
     * leave a banner blank while it loads, for an empty address and on failure.
     */
    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(null).showImageForEmptyUri(null).showImageOnFail(null).cacheInMemory(true).build();
    }


    /**
     * Copies the server's merchant fields into the current account and saves it, so status,
     * password flags and rns_flag checks elsewhere see fresh values. A non-numeric status becomes
     * -1, which is not 5, so it does not trigger the activation dialog. merchantLoaded is set
     * first, so later resumes skip the request.
     */
    private void loadMerchantInfo() {
        MerchantInfoLoader.loadMerchant(this, new MerchantInfoLoader.MerchantCallback()
        {
            @Override public void onResult(Merchant merchant) {
                merchantLoaded = true;
                try {
                    AppConfig.currentAccount.setStatus(Integer.parseInt(merchant.getStatus()));
                } catch (NumberFormatException nfe) {
                    AppConfig.currentAccount.setStatus(-1);
                }
                AppConfig.currentAccount.setHasLoginPass(merchant.getHas_login_pass());
                AppConfig.currentAccount.setHasPayPass(merchant.getHas_pay_pass());
                AppConfig.currentAccount.setMch_name(merchant.getMch_abbr());
                AppConfig.currentAccount.setRns_flag(merchant.getRns_flag());
                PrefsStore.saveCurrentAccount(HomeActivity.this);
            }
        });
    }


    /**
     * Expects data.banner_url as an array of objects with url and jump. Example: two entries give
     * two-element arrays, and notifyDataSetChanged then rebuilds two pages and two dots. An empty
     * array gives the single blank page and no dots. Failures and exceptions are ignored, leaving
     * bannerLoaded false so the next resume retries.
     */
    @SuppressWarnings("ConstantConditions") private void loadBanners() {
        HttpManager.postJson(this)
                .setTo("qg_user").setAction("query_banner_info")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .build().execute(
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String msg, JSONObject data) {
                        bannerLoaded = true;
                        JSONArray array = data.optJSONArray("banner_url");
                        bannerUrls = new String[array.length()];
                        bannerJumps = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            bannerUrls[i] = array.optJSONObject(i).optString("url");
                            bannerJumps[i] = array.optJSONObject(i).optString("jump");
                        }
                        adPager.getAdapter().notifyDataSetChanged();
                    }


                    @Override
                    public void onFailure(int code, String msg, JSONObject data) {
                    }


                    @Override
                    public void onException(Exception e) {

                    }
                });
    }


    /**
     * The first tick comes 3000 ms after each resume and then every 3000 ms; each tick only posts
     * an empty message to bannerHandler.
     */
    private void startBannerTimer() {
        bannerTimer = new Timer();
        bannerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                bannerHandler.sendEmptyMessage(0);
            }
        }, 3000, 3000);
    }


    /**
     * A blank message hides the hint bar. For type "4" the bar becomes clickable, leading through
     * onViewClick to the aptitude screen, and the frozen-account dialog is shown. As this runs on
     * every resume, that dialog appears again each time. Other types show the text with no click
     * action.
     */
    private void loadHintMessage() {
        HttpManager.postJson(this)
                .setTo("qg_user").setAction("hint_msg_query")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .build().execute(
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String msg, JSONObject data) {
                        String type = data.optString("type");
                        String riskMsg = data.optString("msg");
                        if (StringUtil.isBlank(riskMsg)) {
                            riskTipsView.setVisibility(View.GONE);
                        } else {
                            ((AlwaysMarqueeTextView) riskTipsView.findViewById(R.id.msg)).setText(riskMsg);
                            riskTipsView.setVisibility(View.VISIBLE);
                            if ("4".equals(type)) { //被冻结
                                riskTipsView.setOnClickListener(HomeActivity.this);
                                showFrozenDialog();
                            } else {
                                riskTipsView.setOnClickListener(null);
                            }
                        }
                    }


                    @Override
                    public void onFailure(int code, String msg, JSONObject data) {
                    }
                });
    }


    /**
     * Sets up the pager and its auto-advance handler. Each tick moves one page forward and wraps
     * from the last page to 0. Example with 3 pages: 0 goes to 1, 1 to 2, and 2 back to 0. With a
     * single page, 0 stays at 0.
     */
    @SuppressWarnings("deprecation") private void initBannerPager() {
        adPager = (ViewPager) findViewById(R.id.ad_viewPager);
        dotLayout = (LinearLayout) findViewById(R.id.ad_dot_layout);
        adPager.setAdapter(new HomePagerAdapter());
        adPager.addOnPageChangeListener(this);
        bannerHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                int nextPage = adPager.getCurrentItem() == adPager.getAdapter().getCount() - 1
                        ? 0 : adPager.getCurrentItem() + 1;
                adPager.setCurrentItem(nextPage);
            }
        };
    }


    /**
     * Opens the installed app for the named package if one has a launch intent. Otherwise it shows
     * the download page from AppConfig.adUrl in H5Activity.
     */
    private void openTfb() {
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.gcpay.tfb");
        if (intent != null) {
            startActivity(intent);
        } else {
            Intent i = new Intent(HomeActivity.this, H5Activity.class);
            i.putExtra("title", "天付宝下载");
            i.putExtra("page", AppConfig.adUrl);
            startActivity(i);
        }
    }


    /**
     * The message and first button depend on whether a login password exists. Without one, the
     * user goes to the password screen, which then leads to card binding. With one, they go
     * straight to BindCardActivity. The second button logs out. Both buttons dismiss the dialog
     * first.
     */
    private void showActivationDialog() {
        if (null == activationDialog) {
            activationDialog = new MessageDialog(this);
        }
        if (AppConfig.currentAccount.getHasLoginPass() != 1) {
            activationDialog.setMessage("您的账户为未激活状态，请先设置登录密码并绑定结算银行卡！");
            activationDialog.setPositiveButton("去激活", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    activationDialog.dismiss();
                    PwdSetActivity.startWithFlag(HomeActivity.this, 1,
                            3, BindCardActivity.class, "1");
                }
            });
        } else {
            activationDialog.setMessage("您的账户为未激活状态，请绑定结算银行卡。");
            activationDialog.setPositiveButton("去激活", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    activationDialog.dismiss();
                    startActivity(new Intent(HomeActivity.this, BindCardActivity.class));
                }
            });
        }

        activationDialog.setNegativeButton("退出登录", new View.OnClickListener() {
            @Override public void onClick(View v) {
                activationDialog.dismiss();
                AndroidUtil.logout(HomeActivity.this);
            }
        });
        activationDialog.show();
    }


    /**
     * Refreshes the amounts without a loading indicator, on every resume. optInt gives 0 for a
     * missing field, so absent amounts show as formatted zero. balanceAmount and profitAmount are
     * kept for the withdraw buttons.
     */
    private void loadSummary() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("mch_id", AppConfig.currentAccount.getMch_id());
        HttpManager.postJson(this).setTo("qg_user").setAction("settle_sum_qry")
                .setData(params).showLoading(false).build().execute(new ResponseCallback() {
            @Override public void onSuccess(String msg, JSONObject data) {
                tradeAmountText.setText(StringUtil.formatAmount(data.optInt("sum_trade")));
                unsettleText.setText("待结算:" + StringUtil.formatAmount(data.optInt("sum_unsettle")));
                settledText.setText(StringUtil.formatAmount(data.optInt("sum_settled")));
                balanceAmount = data.optInt("balance_amount");
                balanceText.setText(StringUtil.formatAmount(balanceAmount));
                profitAmount = data.optInt("sum_profit");
                profitText.setText(StringUtil.formatAmount(profitAmount));
            }
        });
    }


    /**
     * Reads the highest stored serverId for the current merchant and sends it as id, or 0 when no
     * notice is stored. The response field msg holds a JSON array of notices. Those with
     * publish_place "1" are queued as urgent and shown, and all are then saved. Any parse error is
     * caught and only printed.
     */
    private void loadPushMessages() {
        if (null == dbHelper) {
            dbHelper = new DbHelper(this);
        }
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        String[] columns = new String[]{"_id", "serverId"};
        // Ordered by serverId descending with a limit of "1", so at most the newest row comes
        // back.
        Cursor cursor = sqLiteDatabase.query(DbHelper.NOTICE_TABLE, columns, "mch_id=?", new String[]{AppConfig.currentAccount.getMch_id()}, null, null, "serverId desc", "1");
        cursor.moveToFirst();
        int lastNoticeId = 0;
        // With no stored notices the cursor is empty and lastNoticeId stays 0.
        if (cursor.getCount() == 1) {
            lastNoticeId = cursor.getInt(cursor.getColumnIndex("serverId"));
        }
        cursor.close();
        sqLiteDatabase.close();
        HttpManager
                .postJson(this)
                .setTo("qg_user")
                .setAction("query_push_msg")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .putData("id", "" + lastNoticeId).build().execute(new ResponseCallback() {
            @Override public void onSuccess(String msg, JSONObject data) {
                String pushMsg = data.optString("msg");
                try {
                    Notice[] notices = AppConfig.objectMapper.readValue(pushMsg, Notice[].class);
                    if (null == notices) {
                        return;
                    }
                    for (Notice notice : notices) {
                        if ("1".equals(notice.getPublish_place())) {//请求到的消息中含有紧急消息
                            urgentNotices.add(notice);
                        }
                    }
                    if (!urgentNotices.isEmpty()) {
                        showUrgentNotice();
                    }
                    //插入数据库
                    if (null != notices && notices.length > 0) {
                        saveNotices(notices);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Only for activated accounts: GestureSettings decides whether to show the tip. The dialog
     * offers setting up the gesture code now or closing it until next time.
     */
    private void checkGesture() {
        if (AppConfig.currentAccount.getStatus() != 5) {
            GestureSettings gestureSettings = new GestureSettings(this);
            if (gestureSettings.shouldShowTips()) { //显示提示
                final MessageDialog dialog = new MessageDialog(this);
                dialog.setMessage(this.getString(R.string.no_gesture_tips));
                dialog.setPositiveButton(this.getString(R.string.setup_gesture_code), new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dialog.dismiss();
                        GestureEditActivity.start(HomeActivity.this);
                    }
                });
                dialog.setNegativeButton(this.getString(R.string.nextTime), new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }


    /**
     * Tells the user the account is frozen. The confirm button has an empty listener, so pressing
     * it just closes the dialog.
     */
    private void showFrozenDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                .setMessage("您的账号已被冻结，如有疑问请咨询客服！\n客服电话：4000000000")
                .setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }


    /**
     * Dots appear only for two or more banners; one banner or none just clears the layout. Every
     * dot after the first shares one params object with a 10 dp left margin, and each has 5 dp of
     * padding and its index as tag. Example: 3 banners give 3 dots, with margins on dots 1 and 2.
     * The pager is reset to page 0, and the dot at currentDotIndex is marked selected.
     */
    private void refreshDots() {
        if (null != bannerUrls && bannerUrls.length > 1) { // 多张图片时显示指示点
            dotViews = new ImageView[bannerUrls.length];
            int dotMarginWidth = DisplayUtil.dpToPx(this, 10);
            int padding = DisplayUtil.dpToPx(this, 5);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(dotMarginWidth, 0, 0, 0);
            dotLayout.removeAllViews();
            for (int i = 0; i < bannerUrls.length; i++) {
                ImageView imageView = new ImageView(this);
                imageView.setBackgroundResource(R.drawable.guide_dot);
                imageView.setPadding(padding, padding, padding, padding);
                imageView.setOnClickListener(this);
                imageView.setEnabled(true);
                imageView.setTag(i);
                if (i > 0) {
                    imageView.setLayoutParams(lp);
                }
                dotViews[i] = imageView;
                dotLayout.addView(imageView);
            }
            adPager.setCurrentItem(0);
            dotViews[currentDotIndex].setEnabled(false);
        } else {
            dotLayout.removeAllViews();
        }
    }


    /**
     * Reports platform "0" and a fixed version string. A result of 0 or less shows nothing. A
     * result of 1 gives an optional dialog with a dismiss button. A result of 2 gives a
     * non-cancelable dialog whose second button exits the whole app via ActivityStack. The upgrade
     * button opens download_url in a viewer and leaves the dialog open.
     */
    private void checkVersion() {
        HttpManager.postJson(this).setTo("qg_user").setAction("app_version_upgrade")
                .putData("plateform", "0").putData("cur_version", "010206").build().execute(new ResponseCallback() {
            @Override public void onSuccess(String msg, JSONObject data) {
                versionChecked = true;
                int result = data.optInt("result");
                String newVersion = data.optString("new_version");
                downloadUrl = data.optString("download_url");
                if (result > 0 && null == versionDialog) {
                    versionDialog = new MessageDialog(HomeActivity.this);
                    versionDialog.setMessage("当前版本号：" + AppConfig.versionName + "\n有新版本更新：" + newVersion);
                    versionDialog.setPositiveButton("立即升级", new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                            startActivity(intent);
                        }
                    });
                    switch (result) {
                        case 1: {
                            versionDialog.setNegativeButton("下次吧", new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    versionDialog.dismiss();
                                }
                            });
                            break;
                        }
                        case 2: {
                            // Together with the exit button, this leaves upgrading or quitting as
                            // the only choices.
                            versionDialog.setCancelable(false);
                            versionDialog.setNegativeButton("退出", new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    versionDialog.dismiss();
                                    ActivityStack.getInstance().exit();
                                }
                            });
                            break;
                        }
                    }
                    versionDialog.show();
                }
            }
        });
    }


    /**
     * Hashes the downloaded cities.json if one exists, else the copy bundled in assets. It
     * compares that hash with the server's, ignoring case, and downloads a new file on any
     * mismatch. If the asset cannot be read, md5 stays empty and the file is downloaded unless the
     * server value is empty too.
     */
    @SuppressWarnings("ConstantConditions") private void checkCityFileMd5() {
        HttpManager.postJson(this)
                .setTo("qg_user").setAction("addr_file_md5_query")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .build().execute(
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String msg, JSONObject data) {
                        String remoteMd5 = data.optString("file_md5");
                        String downloadUrl = data.optString("download_url");
                        String md5 = "";
                        File cityFile = new File(getFilesDir().getPath() + "/cities.json");
                        if (cityFile.exists()) {
                            md5 = Md5Util.md5File(cityFile);
                        } else { //取本地文件的MD5
                            try {
                                md5 = Md5Util.md5(StringUtil.readStream(getAssets().open("cities.json")));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        LogUtil.debug("localMd5=" + md5);
                        // emptyIfBlank means a blank local hash is compared as an empty string.
                        if (!StringUtil.emptyIfBlank(md5).equalsIgnoreCase(remoteMd5)) {
                            downloadCities(downloadUrl);
                        }
                    }


                    @Override
                    public void onFailure(int code, String msg, JSONObject data) {
                    }

                    @Override public void onException(Exception e) {

                    }
                });
    }


    /**
     * Shows the first queued notice as "title：content". A single notice gets a close button.
     * Several get a next button that pages through them. Example with 3: the first click removes
     * one and shows the second. The second click removes another, relabels the button to
     * completion and shows the third. The third click dismisses the dialog.
     */
    private void showUrgentNotice() {
        urgentNoticeDialog = new MessageDialog(this);
        urgentNoticeDialog.setTitle(getString(R.string.urgent_notice_title));
        urgentNoticeDialog.setMessage(urgentNotices.get(0).getTitle() + "：" + urgentNotices.get(0).getContent());
        if (urgentNotices.size() == 1) { //需要直接显示关闭按钮
            urgentNoticeDialog.setPositiveButton(getString(R.string.completion), new View.OnClickListener() {
                @Override public void onClick(View v) {
                    urgentNoticeDialog.dismiss();
                }
            });
        } else {
            urgentNoticeDialog.setPositiveButton(getString(R.string.urgent_notice_next_page), new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (urgentNotices.size() > 2) {
                        urgentNotices.remove(0);
                    } else if (urgentNotices.size() == 2) {
                        urgentNotices.remove(0);
                        urgentNoticeDialog.setPositiveButtonText(getString(R.string.completion));
                    } else if (urgentNotices.size() == 1) {
                        urgentNoticeDialog.dismiss();
                    }
                    // Runs after every branch, including the dismiss branch, and always shows the
                    // notice now at the head of the list.
                    urgentNoticeDialog.setMessage(urgentNotices.get(0).getTitle() + "：" + urgentNotices.get(0).getContent());
                }
            });
        }
        urgentNoticeDialog.show();
    }
}
