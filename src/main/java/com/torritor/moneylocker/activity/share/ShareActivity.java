/*
 * Builds the share-rewards screen. It holds a registration link carrying the current merchant's id
 * and URL-encoded name, a QR code, and a popup for sharing to WeChat friends, WeChat Moments or
 * QQ. onCreate asks the server for a share code. That code is used, or the built link when the
 * reply is blank or the request fails, and it is drawn into a PNG in app storage on a background
 * thread. qrHandler then loads that file into the image view on the main thread. When a popup item
 * is tapped, the WeChat and Tencent SDK objects created in onCreate do the sharing.
 */
package com.torritor.moneylocker.activity.share;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.QrCodeUtil;
import com.torritor.moneylocker.util.StringUtil;
import com.torritor.moneylocker.view.SharePopupWindow;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ShareActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private IWXAPI wxApi;
    private Tencent tencent;
    private TextView rebateView;
    private View contentView;
    private SharePopupWindow shareDialog;
    private ImageView qrImageView;
    private Button shareButton;
    private String shareUrl;
    private String appName, shareDescription;
    private File qrFile;
    private Handler qrHandler;
    /**
     * This message code tells qrHandler that the QR file has been written.
     */
    private final int qrReadyMessage = 1;

    private void generateQrCode(final String content) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The image is sized from the image view's layout params. If saving fails, no
                // message is sent and the view stays as it was.
                boolean success = QrCodeUtil.saveQrCode(content,
                        qrImageView.getLayoutParams().width, qrImageView.getLayoutParams().height, null, qrFile);
                if (success) {
                    Message message = new Message();
                    message.what = qrReadyMessage;
                    qrHandler.sendMessage(message);
                }
            }
        }).start();
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.rebate_regulation:
                startActivity(new Intent(this, ShareDescriptionActivity.class));
                break;
            case R.id.share:
                // The popup is built once and then reused, so its share info is whatever shareUrl
                // held at the first tap.
                if (null == shareDialog) {
                    shareDialog = new SharePopupWindow(this, this);
                    shareDialog.setShareInfo(shareUrl, appName, shareDescription);
                    shareDialog.setItems(
                            new int[]{R.mipmap.wx, R.mipmap.pyq, R.mipmap.qq},
                            new String[]{"微信好友", "朋友圈", "QQ"}
                    );
                }
                shareDialog.show(contentView);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != tencent) {
            // The Tencent SDK receives the activity result before the base class handles it.
            tencent.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentView = View.inflate(this, R.layout.share_layout, null);
        setContentView(contentView);
        setTitleText("分享奖励");

        try {
            // The merchant name is encoded as UTF-8 so it can be sent in the query string.
            this.shareUrl = AppConfig.baseUrl + "/registe/share.html" +
                    "?referrer=" + AppConfig.currentAccount.getMch_id() +
                    "&name=" + URLEncoder.encode(AppConfig.currentAccount.getMch_name(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        appName = getString(R.string.app_name);
        shareDescription = getString(R.string.shareDescription);

        qrImageView = findViewById(R.id.twoDimenCode);
        rebateView = findViewById(R.id.rebate_regulation);
        rebateView.setOnClickListener(this);

        shareButton = findViewById(R.id.share);
        shareButton.setOnClickListener(this);

        // Each QR generation writes to this same file in the app's files directory, replacing the
        // last one.
        qrFile = new File(getFilesDir() + File.separator + "twoDimenCode.png");
        // The Handler is created in onCreate, so handleMessage runs on the main thread and can
        // update the image view.
        qrHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case qrReadyMessage:    // 显示二维码
                        qrImageView.setImageBitmap(BitmapFactory.decodeFile(qrFile.getAbsolutePath()));
                        break;
                    default:
                        break;
                }
            }
        };

        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        tencent = Tencent.createInstance(QQ_APP_ID, getApplicationContext());

        HttpManager.postJson(this)
                .setTo("qg_user")
                .setAction("generate_sharecode")
                .showLoading(true)
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onFailure(int code, String error, JSONObject data) {
                        // Even when the request fails, a QR code is still built, from the link
                        // assembled above.
                        generateQrCode(shareUrl);
                    }

                    @Override
                    public void onException(Exception error) {
                        generateQrCode(shareUrl);
                    }

                    @Override
                    public void onSuccess(String msg, JSONObject data) {
                        // The server's share code takes priority; the locally built link is used
                        // only when the code is blank.
                        String url = data.optString("sharecode");
                        if (StringUtil.isBlank(url)) {
                            url = shareUrl;
                        }

                        generateQrCode(url);
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order passed to setItems: 0 and 1 are the two WeChat entries, told
        // apart by the second argument to shareToWeixin, and 2 is QQ.
        shareDialog.dismiss();
        switch (position) {
            case 0:
                shareDialog.shareToWeixin(wxApi, 1);
                break;
            case 1:
                shareDialog.shareToWeixin(wxApi, 2);
                break;
            case 2:
                shareDialog.shareToQQ(tencent);
                break;
        }
    }
}
