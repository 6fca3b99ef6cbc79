/*
 * Lets the merchant pick one photo, preview it and upload it. Tapping the photo opens
 * SelectPicActivity. Its result path is decoded into a bitmap and kept as photoFile. btn_next then
 * posts the file as a multipart form to the upload URL. Progress is shown in kilobytes in a dialog
 * opened in onBefore and dismissed in onFinish. When the XML reply has err_code "0", the account
 * status is set to 2 and saved, and the success screen opens. Otherwise a failure toast is shown.
 */
package com.torritor.moneylocker.activity.account.aptitude;

import okhttp3.Request;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.SelectPicActivity;
import com.torritor.moneylocker.activity.account.password.SetSuccessActivity;
import com.torritor.moneylocker.activity.main.MainTabActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.UploadCallback;
import com.torritor.moneylocker.util.PrefsStore;
import com.torritor.moneylocker.util.ToastUtil;
import com.torritor.moneylocker.util.XmlParser;
import com.torritor.moneylocker.view.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AptitudeActivity extends BaseActivity {
    private ImageView previewImage;

    /**
     * Set together with bitmap in onActivityResult. It is the file actually uploaded, while bitmap
     * only serves as the preview and the "photo chosen" check.
     */
    private File photoFile;
    private Bitmap bitmap;

    private ProgressDialog progressDialog;
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aptitude);
        setTitleText(getString(R.string.title_activity_aptitude));

        previewImage = (ImageView) findViewById(R.id.btn_photo);
        previewImage.setOnClickListener(this);
        findViewById(R.id.tv_demo).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_next)).setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
    }


    private void uploadPhoto(){
        // bitmap stays null until a photo has been decoded, so no upload can start without one.
        if(bitmap==null){
            ToastUtil.showToast(this, "还没有选择照片！");
            return;
        }

        // The merchant id is joined with a fixed suffix, for example mch_id "1001" gives
        // "1001_2_.png". The same name is sent both as the file_name field and as the file part's
        // name.
        fileName = AppConfig.currentAccount.getMch_id()+"_2_.png";

        HttpManager.postForm(this)
                .setUrl(AppConfig.uploadFilesUrl)
                .addParam("file_name", fileName)
                .addParam("mch_id", AppConfig.currentAccount.getMch_id())
                .addFile("upload_file", fileName, photoFile)
                .showLoading(true)
                .build()
                .execute(new UploadCallback() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onProgress(long loadedBytes, long totalBytes) {
                        // The maximum is set only while getMax() returns 0, so the first callback
                        // fixes it. Integer division turns bytes into kilobytes, for example
                        // 2,500,000 bytes becomes 2441.
                        if(progressDialog.getMax()==0){
                            progressDialog.setMax(totalBytes/1024);
                        }
                        progressDialog.setProgress(loadedBytes/1024);
                    }

                    @Override
                    public void onBefore(Request request) {
                        super.onBefore(request);
                        // Shown here and dismissed in onFinish.
                        progressDialog.show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        // Any other err_code, or a missing one, counts as a failure.
                        if("0".equals(XmlParser.parseXml(response).get("err_code"))){
                            // The status is changed locally and saved before the screen switches.
                            AppConfig.currentAccount.setStatus(2);
                            PrefsStore.saveCurrentAccount(AptitudeActivity.this);

                            SetSuccessActivity.startWithType(AptitudeActivity.this, "1", MainTabActivity.class);
                        }else{
                            ToastUtil.showToast(AptitudeActivity.this, "文件上传失败");
                        }
                    }
                });
    }

    @Override
    protected void onViewClick(View view){
        switch(view.getId()){
            case R.id.tv_demo:
                startActivity(new Intent(this, AptitudeDemoActivity.class));
                break;
            case R.id.btn_photo:
                Intent intent = new Intent();
                intent.setClass(this, SelectPicActivity.class);
                // The result handler below checks only resultCode, so request code 1 is not used
                // to tell results apart.
                startActivityForResult(intent, 1);
                overridePendingTransition(0, 0);
                break;
            case R.id.btn_next:
                uploadPhoto();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only a successful pick is handled. A cancelled pick keeps any earlier photo.
        if(resultCode==RESULT_OK){
            String path=data.getStringExtra("photo_path");
            try {
                photoFile = new File(path);
                FileInputStream in = new FileInputStream(photoFile);
                // decodeStream returns null for data it cannot decode. That leaves bitmap null, so
                // uploadPhoto refuses to run.
                bitmap = BitmapFactory.decodeStream(in);
                // The stream is closed right after decoding, because the bitmap no longer needs
                // it.
                in.close();
                previewImage.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
