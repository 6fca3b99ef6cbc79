/*
 * Lets the user take a photo or pick one from the gallery. It then decodes the image down-sampled,
 * rotates it upright and writes it as a JPEG into app-private storage for the caller. A camera
 * capture writes to captureFile in the external cache, which onActivityResult reads back. A
 * gallery pick on API 23+ first asks for READ_EXTERNAL_STORAGE and opens the picker from
 * onRequestPermissionsResult. Any other button just finishes.
 */
package com.torritor.moneylocker.activity.account;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.util.AndroidUtil;
import com.torritor.moneylocker.util.BitmapUtils;
import com.torritor.moneylocker.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 选择照片：拍照或从相册选取。Returns RESULT_OK with the String extra "photo_path", the absolute path
 * of a copy scaled down toward 720x1280 and turned upright; any other way out returns RESULT_CANCELED.
 */
public class SelectPicActivity extends BaseActivity {
    /**
     * REQUEST_GALLERY serves both as the picker's request code and as the permission request code.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    /**
     * This is set only on the camera path, and onActivityResult reads it for REQUEST_CAMERA
     * results.
     */
    private File captureFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pic);
        findViewById(R.id.btn_take_photo).setOnClickListener(this);
        findViewById(R.id.btn_pick_photo).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.btn_take_photo:
                // The timestamped name gives each capture its own file.
                captureFile = new File(getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With EXTRA_OUTPUT the camera app writes the full image to this file instead of
                // returning it in the result intent.
                camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
                startActivityForResult(camera, REQUEST_CAMERA);
                break;
            case R.id.btn_pick_photo:
                // SDK_INT > 22 means API 23 and later, where permissions are granted at runtime.
                if (Build.VERSION.SDK_INT > 22 && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_GALLERY);
                } else {
                    openGallery();
                }
                break;
            default:
                // btn_cancel and any other click close the screen with no result set, so the
                // caller receives RESULT_CANCELED.
                finish();
                break;
        }
    }

    private void openGallery() {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        startActivityForResult(gallery, REQUEST_GALLERY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so grantResults[0] is its answer; an empty array from
        // an interrupted request counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            ToastUtil.showToast(this, "权限被拒绝，无法读取相册");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker returns here and leaves this screen open for another try.
        if (resultCode != RESULT_OK) {
            return;
        }
        // For a picked Uri that getFilePath cannot map to a file, source is null and the code ends
        // in the toast below.
        String source = requestCode == REQUEST_CAMERA ? captureFile.getAbsolutePath() : AndroidUtil.getFilePath(this, data.getData());
        // If decodeSampledBitmap returns null for an unreadable file, it is handled the same way
        // as a missing path.
        Bitmap bitmap = source == null ? null : BitmapUtils.decodeSampledBitmap(source, 720, 1280);
        if (bitmap == null) {
            ToastUtil.showToast(this, "无法读取照片");
            return;
        }
        // Each result gets a new timestamped file in the private files dir; nothing here removes
        // earlier copies.
        File photo = new File(getFilesDir(), "aptitude_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(photo);
            // The bitmap is turned by the degree readPictureDegree reports for the source file,
            // then saved at JPEG quality 90.
            BitmapUtils.rotateBitmap(bitmap, BitmapUtils.readPictureDegree(source)).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            ToastUtil.showToast(this, "无法读取照片");
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("photo_path", photo.getAbsolutePath()));
        finish();
    }
}
