/*
 * Shows a terminal merchant's registration QR code and lets the user share the registration link.
 * onCreate takes the link from the "reg_url" extra, renders it with QrCodeUtil into a PNG on a
 * background thread, and signals a main-thread Handler to display the file. The share button
 * lazily builds a SharePopupWindow, and onItemClick sends the link through the WeChat or QQ SDK
 * instance made in onCreate. Tapping the rate label opens RateDetailActivity with this screen's
 * own extras.
 */
package com.torritor.moneylocker.activity.merchant.terminal;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import com.torritor.moneylocker.util.QrCodeUtil;
import com.torritor.moneylocker.view.SharePopupWindow;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;

public class TerminalMerchantQrCodeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ImageView qrCodeImage;
    private File qrCodeFile;
    private TextView superiorMerchantText;
    private TextView rateText;
    private Button shareButton;
    private TextView termIdText;
    private View rootView;

    private SharePopupWindow shareDialog;
    /**
     * Serves as both the QR code content and the shared link.
     */
    private String regUrl;

    private IWXAPI wxApi;
    private Tencent tencentApi;
    private String shareUrl;
    private String shareTitle;
    private String shareDescription;

    /**
     * Created in onCreate on the main thread, so handleMessage can touch the ImageView after the
     * worker thread finishes writing the file.
     */
    private Handler imageHandler;

    @Override
    protected void onViewClick(View v) {
        Intent intent ;
        switch (v.getId()){
            // Passes "term_id" and "fee_records" through from this activity's intent unchanged.
            case R.id.rate:
                intent = new Intent(this, RateDetailActivity.class);
                intent.putExtra("term_id", getIntent().getStringExtra("term_id"));
                intent.putExtra("fee_records", getIntent().getStringExtra("fee_records"));
                startActivity(intent);
                break;
            case R.id.share:
                // Built only on the first tap, so the share info and items are fixed when it is
                // created and later taps reuse the same popup.
                if (shareDialog == null) {
                    shareDialog = new SharePopupWindow(this, this);
                    shareDialog.setShareInfo(shareUrl, shareTitle, shareDescription);
                    shareDialog.setItems(new int[] { R.mipmap.wx, R.mipmap.pyq,
                                    R.mipmap.qq },
                            new String[] {"微信好友","朋友圈","QQ"});
                }
                shareDialog.show(rootView);

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results to the Tencent SDK so a QQ share can report its outcome,
        // before normal handling.
        if(tencentApi != null) {
            tencentApi.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = View.inflate(this, R.layout.terminal_merchant_qrcode_layout, null);
        setContentView(rootView);
        setTitleText("终端商户注册码");
        regUrl = getIntent().getStringExtra("reg_url");
        shareUrl = regUrl;
        shareTitle = getString(R.string.app_name);
        shareDescription = getString(R.string.shareDescription);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

        superiorMerchantText = (TextView) findViewById(R.id.superiorMerchant);
        termIdText = (TextView) findViewById(R.id.qrcode_tv);
        rateText = (TextView) findViewById(R.id.rate);
        qrCodeImage = (ImageView) findViewById(R.id.twoDimenCode);
        shareButton = (Button) findViewById(R.id.share);

        termIdText.setText(getIntent().getStringExtra("term_id"));
        // Appends the logged-in merchant's name to the layout's label text, so
        // AppConfig.currentAccount must already be set.
        superiorMerchantText.setText(superiorMerchantText.getText().toString() + AppConfig.currentAccount.getMch_name());
        rateText.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        imageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The message content is not read; any message reloads the image from qrCodeFile.
                qrCodeImage.setImageURI(Uri.fromFile(qrCodeFile));
            }
        };

        // The file name is fixed, so each time the screen opens it overwrites the same file in the
        // app's files directory.
        qrCodeFile = new File(getFilesDir() + File.separator + "twoDimenCode.png");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The bitmap is sized from the ImageView's layout params with the logo drawn in.
                // The handler is notified only when saveQrCode returns true, so on failure the
                // image stays empty.
                if (QrCodeUtil.saveQrCode(regUrl, qrCodeImage.getLayoutParams().width, qrCodeImage.getLayoutParams().height,
                        BitmapFactory.decodeResource(getResources(), R.mipmap.logo), qrCodeFile)) {
                    imageHandler.sendEmptyMessage(0);
                }
            }
        }).start();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the setItems order: 0 and 1 are the two Weixin items, told apart by the
        // int argument, and 2 is QQ.
        shareDialog.dismiss();
        switch(position) {
            case 0:
                shareDialog.shareToWeixin(wxApi, 1);
                break;
            case 1:
                shareDialog.shareToWeixin(wxApi, 2);
                break;
            case 2:
                shareDialog.shareToQQ(tencentApi);
                break;
            default:
                break;
        }
    }
}
