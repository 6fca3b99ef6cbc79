/*
 * Captures an ID-card photo with the camera, downsizes and rotates it, uploads it as a form file,
 * then confirms with the server by the file's MD5. A tap on either image view opens a picker
 * popup, and "take photo" starts the camera writing into imageFile. onActivityResult then
 * compresses that file, hashes it and shows a preview. "Next" uploads imageFile, and only an
 * err_code of "0" leads to submitIdCard, which sends fileMd5 and opens the completion screen with
 * the incoming "opt". imageFile and fileMd5 carry state between these steps, and imageDir is
 * created in onCreate and emptied in onDestroy.
 */
package com.torritor.moneylocker.activity.merchant;

import okhttp3.Request;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.aptitude.PhotoSampleActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.bean.KeyValueBean;
import com.torritor.moneylocker.helper.MerchantInfoLoader;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.http.callback.UploadCallback;
import com.torritor.moneylocker.util.AndroidUtil;
import com.torritor.moneylocker.util.BitmapUtils;
import com.torritor.moneylocker.util.Md5Util;
import com.torritor.moneylocker.util.ToastUtil;
import com.torritor.moneylocker.util.XmlParser;
import com.torritor.moneylocker.view.ProgressDialog;
import com.torritor.moneylocker.view.SingleSelectionPopupWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UploadIdCardImageActivity extends BaseActivity {

    private View contentView;
    private ImageView idCardImageView;
    private ImageView addImageView;
    private Button nextButton;
    private ProgressDialog loadingDialog;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Working folder for both camera output and compressed copies. Every file in it is deleted
     * when the activity is destroyed.
     */
    private File imageDir;
    /**
     * First the camera's target file, then replaced by the compressed copy. It is null until the
     * camera has been launched, which is what "next" checks.
     */
    private File imageFile;
    /**
     * Hash of the compressed file sent in the confirm step. It is computed from the same imageFile
     * that gets uploaded, so the two match.
     */
    private String fileMd5;
    private SingleSelectionPopupWindow pickerDialog;

    /**
     * Builds a timestamp-named file in imageDir and, as a side effect, stores it in imageFile so
     * onActivityResult can find the photo when the camera returns no data URI.
     */
    private Uri createImageUri() {
        imageFile = new File(imageDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".png");
        return Uri.fromFile(imageFile);
    }

    /**
     * Decodes the image with 720 and 1280 passed as size bounds, rotates it by the angle read from
     * the source, and writes JPEG data at quality 90 to a new timestamped file. The rotated bitmap
     * is recycled after writing.
     */
    private File compressImage(String imagePath) {
        File dest_imageFile;
        try {
            dest_imageFile = new File(imageDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".png");
            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(imagePath, 720, 1280);
            int degree = BitmapUtils.readPictureDegree(imagePath);
            Bitmap rotated = BitmapUtils.rotateBitmap(bitmap, degree);
            FileOutputStream fos = new FileOutputStream(dest_imageFile);
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            if (!rotated.isRecycled()) {
                rotated.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, the original file is returned, so the caller always gets a file to
            // hash and upload.
            dest_imageFile = new File(imagePath);
        }
        return dest_imageFile;
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, createImageUri());
        // Request code 0, which onActivityResult does not check.
        startActivityForResult(intent, 0);
    }

    /**
     * Second step, run only after a successful upload. It sets MerchantInfoLoader.needRefresh so
     * merchant data is reloaded, and forwards "opt" (-1 if absent) to the completion screen.
     */
    private void submitIdCard() {
        HttpManager.postJson(this).setTo("qg_user").setAction("D0_open_confirm").putData("mch_id", AppConfig.currentAccount.getMch_id()).
                putData("file_md5", fileMd5).build()
                .execute(new ResponseCallback() {
                    @Override
                    public void onSuccess(String msg, JSONObject data) {
                        MerchantInfoLoader.needRefresh = true;
                        Intent intent = new Intent(UploadIdCardImageActivity.this, ChangeSettlementTypeCompleteActivity.class);
                        intent.putExtra("opt", getIntent().getIntExtra("opt", -1));
                        startActivity(intent);
                        finish();
                    }
                });
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.sample:
                Intent intent = new Intent(UploadIdCardImageActivity.this, PhotoSampleActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            case R.id.idCardImage:
            case R.id.addImage: {
                // The popup is built once on first tap and reused afterwards.
                if (pickerDialog == null) {
                    pickerDialog = new SingleSelectionPopupWindow<>(this, new SingleSelectionPopupWindow.OnItemSelectListener<KeyValueBean>() {
                        @Override
                        public void onSelected(KeyValueBean item) {
                            // Key 1 is "take photo". The cancel item has key -1 and falls to
                            // default, which only dismisses the popup.
                            switch (item.getKey_int()) {
                                case 1:
                                    // Runtime permission checks apply only above API 22. If
                                    // storage read permission is missing, read and write are
                                    // requested with request code 1 and the camera is not opened
                                    // in this pass, so the user taps again after granting.
                                    if (Build.VERSION.SDK_INT > 22){
                                        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            ToastUtil.showToast(UploadIdCardImageActivity.this, "请允许储存卡权限");
                                            ArrayList<String> permissions = new ArrayList<>();
                                            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                            ActivityCompat.requestPermissions(UploadIdCardImageActivity.this, permissions.toArray(new String[permissions.size()]), 1);
                                        } else {
                                            openCamera();
                                        }
                                    } else {
                                        openCamera();
                                    }
                                    break;
                                default:
                                    pickerDialog.dismiss();
                            }
                        }
                    });
                    pickerDialog.setButtonsVisible(false);
                    List<KeyValueBean> items = new ArrayList<>();
                    items.add(new KeyValueBean(1, "拍照"));
                    items.add(new KeyValueBean(-1, "取消"));
                    pickerDialog.setItems(items);
                }
                pickerDialog.show(contentView);
                break;
            }
            case R.id.next: {
                // Blocks the upload until a camera target file exists.
                if (imageFile == null) {
                    ToastUtil.showToast(this, "请先选择照片");
                    return;
                }
                // The same merchant-based name is used both as the file_name field and as the
                // multipart file name.
                final String fileName = AppConfig.currentAccount.getMch_id() + "_1.png";
                HttpManager.postForm(UploadIdCardImageActivity.this).setUrl(AppConfig.uploadFilesUrl)
                        .addParam("file_name", fileName)
                        .addFile("upload_file", fileName, imageFile)
                        .setNeedsSession(true)
                        .build()
                        .execute(new UploadCallback() {
                            @Override
                            public void onFinish() {
                                super.onFinish();
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onProgress(long curr, long total) {
                                // The maximum is set once, from the first callback, in KB.
                                // Example: total 2,097,152 bytes gives a max of 2048, and curr
                                // 1,048,576 shows progress 1024.
                                if (loadingDialog.getMax() == 0) {
                                    loadingDialog.setMax(total / 1024);
                                }
                                loadingDialog.setProgress(curr / 1024);
                            }

                            @Override
                            public void onBefore(Request request) {
                                super.onBefore(request);
                                loadingDialog.show();
                            }

                            @Override
                            public void onSuccess(String xml) {
                                // The upload reply is XML, and only err_code "0" moves on to the
                                // confirm request. Anything else shows a failure toast.
                                Map<String, String> result = XmlParser.parseXml(xml);
                                String errCode = result.get("err_code");
                                if ("0".equals(errCode)) {
                                    submitIdCard();
                                } else {
                                    ToastUtil.showToast(UploadIdCardImageActivity.this, "文件上传失败");
                                }
                            }
                        });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Prefers the URI returned by the picker or camera, falling back to the file the camera
        // was told to write into.
        if (resultCode == RESULT_OK) {
            Uri imageUri = null;
            if (data != null && data.getData() != null) {
                imageUri = data.getData();
            } else {
                imageUri = Uri.fromFile(imageFile);
            }
            addImageView.setVisibility(View.GONE);
            idCardImageView.setVisibility(View.VISIBLE);
            // Replaces imageFile with the compressed copy so both the upload and the MD5 use the
            // smaller image.
            imageFile = compressImage(AndroidUtil.getFilePath(this, imageUri));
            fileMd5 = Md5Util.md5File(imageFile);
            imageLoader.displayImage(Uri.fromFile(imageFile).toString(), idCardImageView, displayOptions);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = View.inflate(this, R.layout.activity_aptitude_upload_idcard_image, null);
        setContentView(contentView);
        setTitleText(getString(R.string.title_activity_aptitude_upload));
        idCardImageView = (ImageView) findViewById(R.id.idCardImage);
        addImageView = (ImageView) findViewById(R.id.addImage);
        nextButton = (Button) findViewById(R.id.next);
        findViewById(R.id.sample).setOnClickListener(this);
        idCardImageView.setOnClickListener(this);
        addImageView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        loadingDialog = new ProgressDialog(this);
        // The folder lives on external storage, and the result of mkdirs is not checked.
        imageDir = new File(Environment.getExternalStorageDirectory().getPath() + "/moneylocker/img/");
        if (!imageDir.exists())
            imageDir.mkdirs();
        imageLoader = ImageLoader.getInstance();
        // Null placeholders and no memory cache, so the preview always loads from the local file.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .showImageForEmptyUri(null).showImageOnFail(null).cacheInMemory(false);
        displayOptions = builder.build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // listFiles can return null. The resulting exception is caught, so destroy still
            // completes.
            File files[] = imageDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
