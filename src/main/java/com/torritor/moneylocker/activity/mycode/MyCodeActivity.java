/*
 * Shows the merchant's payment QR code and lets the user save an image of it to the gallery.
 * onResume requests generate_recvcode until a code image has been produced. The response sets the
 * service tip, and a worker thread renders the returned code URL to a PNG in app storage, then
 * posts message 1 to a handler that loads that file into the image view on the main thread. The
 * save button checks for storage permission on Android 6.0 and later, and a grant resumes the save
 * in onRequestPermissionsResult. saveQrToGallery crops part of the window's drawing cache, writes
 * it to the public Pictures folder and asks the media scanner to index it.
 */
package com.torritor.moneylocker.activity.mycode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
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
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.util.DisplayUtil;
import com.torritor.moneylocker.util.LogUtil;
import com.torritor.moneylocker.util.QrCodeUtil;
import com.torritor.moneylocker.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class MyCodeActivity extends BaseActivity {

    private ImageView qrImageView;
    private Button saveButton;
    private Handler handler;
    /**
     * The path shared by the worker thread, which writes the file, and the handler, which reads
     * it.
     */
    private File qrFile;
    private TextView serviceTipView;
    private String serviceTip;
    private final int requestCode = 1;
    /**
     * Set on the worker thread only after a successful render; until then every onResume fetches
     * again.
     */
    private boolean qrGenerated = false;

    private void loadQrCode(){
        HttpManager.postJson(this).setTo("qg_user").setAction("generate_recvcode")
                .putData("mch_id", AppConfig.currentAccount.getMch_id())
                .showLoading(true).build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(String msg, JSONObject jsonObject) {
                final String codeUrl = jsonObject.optString("recvcode");
                serviceTip = jsonObject.optString("service_tip");
                if(serviceTip != null){
                    serviceTipView.setText(serviceTip);
                }
                // Rendering runs off the main thread, sized to the image view's layout params, and
                // the result only reaches the UI through the handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean generated = QrCodeUtil.saveQrCode(
                                codeUrl, qrImageView.getLayoutParams().width, qrImageView.getLayoutParams().height, null, qrFile);
                        // On failure nothing is posted and qrGenerated stays false, so the next
                        // onResume retries the request.
                        if(generated){
                            qrGenerated = true;
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    }
                }).start();
            }
        });
    }

    private void saveQrToGallery(){
        // The whole window is drawn into a cache bitmap so the code, its surroundings and the tip
        // can be saved as one image.
        View decorView = getWindow().getDecorView();
        decorView.setDrawingCacheEnabled(true);
        decorView.buildDrawingCache();
        Bitmap bmp = decorView.getDrawingCache();
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        // Crops a region that starts 48dp from the top, spans the full screen width and is 405dp
        // tall.
        Bitmap qrBmp = Bitmap.createBitmap(bmp, 0, DisplayUtil.dpToPx(this, 48), AppConfig.screenWidth, DisplayUtil.dpToPx(this, 405));
        decorView.destroyDrawingCache();
        try {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    , AppConfig.currentAccount.getMch_id()+ ".png");
            FileOutputStream fos = new FileOutputStream(file);
            // The finally block closes the stream even when compress or flush throws.
            try {
                qrBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            // The scan broadcast makes the new file show up in gallery apps without a rescan.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+file.getAbsolutePath())));
            ToastUtil.showToast(this, "图片保存成功");
        }catch (Exception ex){
            LogUtil.error(ex.getMessage());
            ToastUtil.showToast(this, "图片保存失败");
        }
    }

    public void saveQrCode(){
        //Android6.0问题：要动态获取存储卡的写权限
        if (Build.VERSION.SDK_INT > 22) {
            int perWriteExStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (perWriteExStorage != PackageManager.PERMISSION_GRANTED) {
                LogUtil.error("没有存储卡的写权限");
                // The save does not happen here; request code 200 resumes it in
                // onRequestPermissionsResult once the permission is granted.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
            }else{
                saveQrToGallery();
            }
        }else {
            saveQrToGallery();
        }
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()){
            case R.id.next:
                saveQrCode();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycode_layout);
        setTitleText("我的收款码");
        qrImageView = (ImageView) findViewById(R.id.twoDimenCode);
        saveButton = (Button) findViewById(R.id.next);
        saveButton.setOnClickListener(this);
        serviceTipView = (TextView)findViewById(R.id.tv_service_tip);
        qrFile = new File(getFilesDir()+ File.separator+"twoDimenCode.png");
        // Created on the main thread, so handleMessage runs there and can safely update the image
        // view.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        qrImageView.setImageBitmap(BitmapFactory.decodeFile(qrFile.getAbsolutePath()));
                        break;
                }
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 200:
                // Empty results count as a denial, and only the first result is checked.
                if (grantResults == null || grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.showToast(this, "权限被拒绝，无法保存图片");
                } else {
                    saveQrToGallery();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the request comes from onResume, returning to this screen retries it until a
        // code image has been produced.
        if(!qrGenerated){
            loadQrCode();
        }
    }
}
