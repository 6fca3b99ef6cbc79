/*
 * Lets the user pick Alipay or WeChat to pay for a membership upgrade (business 1) or the safe-pay
 * service (business 2), then turns the server's payment code into a branded QR picture saved to
 * the public Pictures folder. A button click themes an off-screen layout and sends the request.
 * payCallback writes the QR image file on a worker thread and signals the handler, which puts it
 * into that layout and moves on to the permission check and save. Once saving succeeds the
 * confirmation dialog opens and this screen closes; payType, qrFile and the logo bitmaps are the
 * state these steps share.
 */
package com.torritor.moneylocker.activity.twocodepay;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.member.VipUpgradeRequest;
import com.torritor.moneylocker.activity.safepay.RealnameApi;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.util.LogUtil;
import com.torritor.moneylocker.util.QrCodeUtil;
import com.torritor.moneylocker.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class TwoCodePayDialogActivity extends Activity implements View.OnClickListener{

    /**
     * Read once in onCreate from the intent; only 1 and 2 select a QR file name, caption text and
     * request.
     */
    private int business;
    private ImageView qrImage;
    /**
     * Inflated with no parent and not added to the activity's content, so it is only ever seen
     * through viewToBitmap.
     */
    private View qrView;
    /**
     * Set in onClick before the request and read later by the worker thread and by
     * saveImageToGallery.
     */
    private int payType;//0：微信，1：支付宝

    private Bitmap wxLogoBitmap;
    private Bitmap aliLogoBitmap;
    /**
     * Internal-storage file the worker writes the QR code to and the handler decodes back; its
     * name depends on business, and it stays null for any other business code.
     */
    private File qrFile;
    /**
     * Created on the UI thread, so the worker in payCallback posts here to touch views and start
     * activities. what 1 carries a WeChat code and 2 an Alipay code; once the picture is saved the
     * confirmation dialog opens with pay type 0 or 1.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 1:
                    qrImage.setImageBitmap(BitmapFactory.decodeFile(qrFile.getAbsolutePath()));
                    saveWithPermission();
                    break;
                case 2:
                    qrImage.setImageBitmap(BitmapFactory.decodeFile(qrFile.getAbsolutePath()));
                    saveWithPermission();
                    break;
            }
        }
    };

    /**
     * Measures with UNSPECIFIED specs so a view that was never laid out on screen takes its
     * natural size, lays it out at that size, and returns its drawing cache as the picture.
     */
    public static Bitmap viewToBitmap(View view)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * Type 0 gives the green background and WeChat logo, any other value the blue background and
     * Alipay logo; the caption text follows business.
     */
    private void applyPayTheme(int type){
        if(type==0){
            qrView.findViewById(R.id.twocode_file_layout_background).setBackgroundColor(getResources().getColor(R.color.green));
            ((ImageView)qrView.findViewById(R.id.twocode_file_type_logo)).setImageResource(R.mipmap.twocode_wx_logo);
        }else{
            qrView.findViewById(R.id.twocode_file_layout_background).setBackgroundColor(getResources().getColor(R.color.blue2));
            ((ImageView)qrView.findViewById(R.id.twocode_file_type_logo)).setImageResource(R.mipmap.twocode_ali_logo);
        }
        if(business==2){
            ((TextView)qrView.findViewById(R.id.tv_business_type)).setText("安全服务·扫码付款");
        }else if(business==1){
            ((TextView)qrView.findViewById(R.id.tv_business_type)).setText("会员升级·扫码付款");
        }
    }

    public static void start(Activity activity,int business){
        Intent intent = new Intent();
        intent.putExtra("param_business",business);
        intent.setClass(activity,TwoCodePayDialogActivity.class);
        activity.startActivity(intent);
        // Replaces the default activity transition with a fade in and out.
        activity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_ali_pay:

                // The theme is applied before the request so the layout already looks right when
                // the handler later saves it.
                applyPayTheme(1);

                if(business==1) {
                    // payType must be set before the request starts, since payCallback's worker
                    // reads it to pick the logo and the handler message.
                    payType = 1;
                    VipUpgradeRequest.requestUpgrade(TwoCodePayDialogActivity.this, 1, payCallback);
                }else if(business==2){
                    payType = 1;
                    // For safe pay the current login status is sent along with the pay type.
                    RealnameApi.buyService(this,1, AppConfig.loginStatus,payCallback);
                }
                break;

            case R.id.btn_wx_pay:

                applyPayTheme(0);

                if(business==1){
                    payType = 0;
                    VipUpgradeRequest.requestUpgrade(TwoCodePayDialogActivity.this,0,payCallback);
                }else if(business==2){
                    payType = 0;
                    RealnameApi.buyService(this,0, AppConfig.loginStatus,payCallback);
                }

                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvitity_member_apply_dialog);
        Intent intent = getIntent();
        business = intent.getIntExtra("param_business",0);

        Button button = (Button)findViewById(R.id.btn_close);
        button.setOnClickListener(this);
        button = (Button)findViewById(R.id.btn_ali_pay);
        button.setOnClickListener(this);
        button = (Button)findViewById(R.id.btn_wx_pay);
        button.setOnClickListener(this);

        if(business==1) {
            qrFile = new File(getFilesDir() + File.separator + "vipTwoDimenCode.png");
        }else if(business==2){
            qrFile = new File(getFilesDir() + File.separator + "safepay.png");
        }

        qrView = this.getLayoutInflater().inflate(R.layout.view_twocode_file,null);
        // qrImage sits inside the off-screen qrView, so the decoded code ends up in the saved
        // picture rather than on this screen.
        qrImage = (ImageView) qrView.findViewById(R.id.twoDimenCode);
        // Both logos are decoded once here and reused for every request, whichever button is
        // pressed.
        aliLogoBitmap = BitmapFactory.decodeResource(this.getResources(),R.mipmap.twocode_ailpay_logo);
        wxLogoBitmap = BitmapFactory.decodeResource(this.getResources(),R.mipmap.twocode_wxpay_logo);
    }

    ResponseCallback payCallback = new ResponseCallback(){
        @Override
        public void onSuccess(String msg, JSONObject data) {
            // optString returns an empty string when qr_code is absent, and that empty value is
            // still passed on to QrCodeUtil.
            final String qrCode = data.optString("qr_code");

            new Thread(new Runnable() {
                @Override
                public void run() {

                    boolean qr_ok = false;
                    if(payType==0)
                    {
                        // The code is sized from qrImage's layout params, so the generated image
                        // matches the slot it is shown in.
                        qr_ok = QrCodeUtil.saveQrCode(qrCode,
                                            qrImage.getLayoutParams().width,
                                            qrImage.getLayoutParams().height,
                                            wxLogoBitmap,qrFile);
                    }else{
                        qr_ok = QrCodeUtil.saveQrCode(qrCode,
                                            qrImage.getLayoutParams().width,
                                            qrImage.getLayoutParams().height,
                                            aliLogoBitmap,qrFile);
                    }

                    // Only a successful save reaches the UI thread; when qr_ok is false no message
                    // is sent and the user sees no change.
                    if (qr_ok&&payType==0) {
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else if (qr_ok && 1 == payType) {
                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                }
            }).start();
        }

    };

    private void saveImageToGallery() {

        // Renders qrView, which by now holds the theme, caption and QR code, into a bitmap.
        Bitmap bit = viewToBitmap(qrView);
        try {
            File file = null;
            // The public file name is the merchant id plus a business suffix, so a later save for
            // the same account and business overwrites the earlier picture.
            if(business==1) {
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppConfig.currentAccount.getMch_id() + "vip.png");
            }else if(business==2){
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppConfig.currentAccount.getMch_id() + "safepay.png");
            }
            FileOutputStream out = new FileOutputStream(file);
            // Written as JPEG at full quality into the file opened above.
            bit.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // The media-scan broadcast makes the new picture show up in gallery apps.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));

            ToastUtil.showToast(this,"图片保存成功");
            // The dialog gets payType as its type, so 0 shows WeChat wording and 1 Alipay wording.
            TwoCodePayCommitDialogActivity.start(this,payType,business);
            finish();
        }
        catch (Exception e)
        {
            // Any failure only logs and shows a toast; this screen stays open so the user can pick
            // a payment method again.
            LogUtil.error(e.getMessage());
            ToastUtil.showToast(this,"图片保存失败");
        }
    }

    public void saveWithPermission() {

        // Runtime permissions apply from API 23; on 22 and below the install-time grant is enough
        // and the save goes ahead directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            boolean hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            if (hasWriteStoragePermission)
            {
                saveImageToGallery();
            }
            else
            {
                LogUtil.error("没有存储卡的写权限");
                // Request code 200 routes the user's answer to onRequestPermissionsResult, which
                // retries the save.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},200);
            }
        }
        else
        {
            saveImageToGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 200:
                // A grant resumes the save using the qrView already prepared; a denial or an empty
                // result only shows a toast and leaves the picture unsaved.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveImageToGallery();
                }
                else
                {
                    ToastUtil.showToast(this,"权限被拒绝，无法保存图片");
                }
                break;
        }
    }

}
