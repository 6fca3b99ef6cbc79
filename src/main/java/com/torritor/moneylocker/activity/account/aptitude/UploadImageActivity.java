/*
 * Drives the certificate-photo step for a merchant account. Five slots each hold one photo, which
 * the user picks from the gallery or camera; the photo is compressed into app storage and uploaded
 * on its own, with a result icon for that slot. On start, the merchant record gives the audit
 * status, which sets the status banner and, for statuses 1 to 3, triggers a query that fills the
 * slots with photos already on the server. A slot number from 1 to 5 links the views, files, names
 * and flags, and the server pic_type is derived from it. The next button lets the user leave only
 * after the required slots report a successful upload.
 */
package com.torritor.moneylocker.activity.account.aptitude;

import okhttp3.Request;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.password.SetSuccessActivity;
import com.torritor.moneylocker.activity.main.MainTabActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.bean.KeyValueBean;
import com.torritor.moneylocker.bean.Merchant;
import com.torritor.moneylocker.helper.MerchantInfoLoader;
import com.torritor.moneylocker.http.HttpManager;
import com.torritor.moneylocker.http.callback.ResponseCallback;
import com.torritor.moneylocker.http.callback.UploadCallback;
import com.torritor.moneylocker.util.AndroidUtil;
import com.torritor.moneylocker.util.BitmapUtils;
import com.torritor.moneylocker.util.LogUtil;
import com.torritor.moneylocker.util.Md5Util;
import com.torritor.moneylocker.util.StringUtil;
import com.torritor.moneylocker.util.ToastUtil;
import com.torritor.moneylocker.view.SingleSelectionPopupWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clicks from every registered view arrive in onViewClick, which tells them apart by comparing the
 * view with the stored fields, so a new clickable view needs both a field and a branch there.
 */
public class UploadImageActivity extends BaseActivity {
    /**
     * Inflated once in onCreate and kept as the anchor the option picker pops up over.
     */
    private View rootView;
    /**
     * Rows for slots 3, 4 and 5 are kept whole so that, for an approved merchant with no picture
     * in them, the entire row can be hidden.
     */
    private View businessLicenseView;
    private View openingLicenseView;
    private View shopPhotoView;
    /**
     * Read from the intent extra "type" in onCreate before initViews runs; 1 is the default. Value
     * 2 retitles the first two slots, hides the sample links, marks slots 3 and 4 as required, and
     * makes the first two upload buttons send pic_type 8 and 9 instead of 3 and 4.
     */
    private int uploadType = 1;

    /**
     * Each group of five fields below holds one view per slot, in order slot 1 to 5. All are found
     * inside the slot's row by the same child ids, so each row layout must keep the image, sample,
     * delete, result_iv and upload_btn ids.
     */
    private ImageView idCardImage;
    private ImageView bankCardImage;
    private ImageView businessLicenseImage;
    private ImageView openingLicenseImage;
    private ImageView shopPhotoImage;

    private TextView idCardSample;
    private TextView bankCardSample;
    private TextView businessLicenseSample;
    private TextView openingLicenseSample;
    private TextView shopPhotoSample;

    private ImageView idCardDelete;
    private ImageView bankCardDelete;
    private ImageView businessLicenseDelete;
    private ImageView openingLicenseDelete;
    private ImageView shopPhotoDelete;

    private ImageView idCardResult;
    private ImageView bankCardResult;
    private ImageView businessLicenseResult;
    private ImageView openingLicenseResult;
    private ImageView shopPhotoResult;

    private Button idCardUploadButton;
    private Button bankCardUploadButton;
    private Button businessLicenseUploadButton;
    private Button openingLicenseUploadButton;
    private Button shopPhotoUploadButton;

    private Button nextButton;
    private TextView statusText;
    private TextView checkButton;

    /**
     * Compressed copies in the app's files directory. Each is set when a pick returns and set to
     * null when the slot's delete button is clicked; uploadPicture refuses to send while the
     * slot's file is null.
     */
    private File idCardFile, bankCardFile, businessLicenseFile, openingLicenseFile, shopPhotoFile;
    /**
     * MD5 of each compressed file, computed right after compression; uploadPicture appends ".png"
     * to it to make the form's file_name.
     */
    private String idCardName, bankCardName, businessLicenseName, openingLicenseName, shopPhotoName;
    /**
     * Set by a successful upload or by a server record in loadUploadedPictures, and read only by
     * the next-button check; slot 5 has no flag, and that check never asks about it.
     */
    boolean businessLicenseUploaded, openingLicenseUploaded;
    private boolean idCardUploaded, bankCardUploaded;

    /**
     * Camera output directory on external storage, created in onCreate if missing; every file in
     * it is deleted in onDestroy.
     */
    private File photoDir;
    /**
     * Replaced on each camera launch. onActivityResult falls back to it when the result Intent
     * carries no data Uri, which is how a camera result is told apart from a gallery one.
     */
    private File captureFile;
    /**
     * Created lazily by initOptionPicker and reused; its item list is swapped per slot before each
     * show.
     */
    private SingleSelectionPopupWindow optionPicker;
    /**
     * Both lists are built once, together with the picker: galleryOptions offers keys 0, 1 and -1,
     * while cameraOptions offers only 1 and -1.
     */
    private List<KeyValueBean> galleryOptions, cameraOptions;

    /**
     * Keyed by slot pic_type as a string, "3" to "7" (the company ID sides "8"/"9" are kept under
     * "3"/"4"). The value is a remote URL, a local file URI after a pick, or "" after a delete.
     */
    private Map<String, String> uploadedPictures = new HashMap<>();
    /**
     * Stays -1 until the merchant callback in onCreate sets it, so until then onPhotoSlotClick
     * treats the page as not approved and allows picking.
     */
    private int certAuditStatus = -1;
    /**
     * Filled from the picture query and passed to the reason screen; it is still null if the check
     * button is clicked before that query answers.
     */
    private String rejectReason;
    /**
     * Set by onPhotoSlotClick just before the picker opens and read in onActivityResult to route
     * the returned image. The gallery and the camera both use request code 0, so this field is the
     * only record of which slot asked.
     */
    private int pendingPickSlot = -1;

    /**
     * Set in onCreate after initViews and before the merchant request, because the callbacks that
     * display server pictures use both of these fields.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * Decodes the source image, down-sampled toward a 720 by 1280 bound, and rotates it by the
     * angle BitmapUtils reads from the file. It then writes the result as JPEG at quality 90 under
     * a timestamp name in the app's private files directory. If any step throws, the original file
     * is returned instead, so the caller always gets a non-null File. The requestCode argument
     * does not affect the result.
     */
    private File saveCompressedImage(String sourceFilePath, int requestCode) {
        File imageFile;
        try {
            // The name comes from the current time in milliseconds, so picks for different slots
            // get different files unless they happen in the same millisecond.
            imageFile = new File(getFilesDir().getPath() + File.separator + System.currentTimeMillis() + ".png");

            int screenWidth = 720;
            int screenHeight = 1280;
            Bitmap bitmap = BitmapUtils.rotateBitmap(BitmapUtils.decodeSampledBitmap(sourceFilePath, screenWidth, screenHeight), BitmapUtils.readPictureDegree(sourceFilePath));

            FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
            // The .png suffix is only part of the name; compress writes JPEG data into the file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.close();
            // The bitmap is recycled once it has been written and the stream closed; from here on,
            // the file on disk is what gets displayed and uploaded.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (Exception ex) {
            // With this fallback, the image displayed and uploaded is the uncompressed original at
            // sourceFilePath.
            ex.printStackTrace();
            imageFile = new File(sourceFilePath);
        }

        return imageFile;
    }

    /**
     * Builds the popup and both option lists on first use only; later calls return at once, so
     * callers can invoke it before every show.
     */
    private void initOptionPicker() {
        if (optionPicker == null) {
            optionPicker = new SingleSelectionPopupWindow<>(this, new SingleSelectionPopupWindow.OnItemSelectListener<KeyValueBean>() {
                @Override
                public void onSelected(KeyValueBean selectedOption) {
                    // Keys come from the KeyValueBean lists below: 0 opens the gallery, 1 opens
                    // the camera, and any other key (-1 for the cancel item) dismisses the popup.
                    switch (selectedOption.getKey_int()) {
                        case 0:
                            checkPermissionAndPick();
                            break;
                        case 1:
                            // Runtime permission checks apply only above API 22; on older systems
                            // the camera is launched directly.
                            if (Build.VERSION.SDK_INT > 22) {
                                boolean permission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                                if (permission) {
                                    launchCamera();
                                } else {
                                    ToastUtil.showToast(UploadImageActivity.this, "请允许储存卡权限");
                                    // This request uses code 1, unlike the gallery's 200, and
                                    // onRequestPermissionsResult reopens only the gallery, so
                                    // after granting the user selects the camera option again.
                                    ActivityCompat.requestPermissions(UploadImageActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            } else {
                                launchCamera();
                            }
                            break;
                        default:
                            optionPicker.dismiss();
                    }
                }
            });
            // The popup's own buttons are hidden, so choosing an item is the only way to act on
            // it.
            optionPicker.setButtonsVisible(false);

            // Offered for every slot in uploadType 2, and for slots 3 to 5 in uploadType 1.
            galleryOptions = new ArrayList<>();
            galleryOptions.add(new KeyValueBean(0, "从相册选取"));
            galleryOptions.add(new KeyValueBean(1, "拍照"));
            galleryOptions.add(new KeyValueBean(-1, "取消"));

            // Offered for slots 1 and 2 in uploadType 1, so those slots can then be filled only by
            // taking a photo.
            cameraOptions = new ArrayList<>();
            cameraOptions.add(new KeyValueBean(1, "拍照"));
            cameraOptions.add(new KeyValueBean(-1, "取消"));
        }
    }

    /**
     * Posts a JSON query for the current merchant's stored pictures. On success it records each
     * one in uploadedPictures, shows it in its slot and marks the slot uploaded. The parameter
     * shadows the field of the same name; onCreate passes the value it has just stored, so both
     * agree. When the response has no pic_records array nothing changes, and the row hiding for
     * approved accounts is skipped too.
     */
    private void loadUploadedPictures(final int certAuditStatus) {
        HttpManager.postJson(this)
                .setTo("qg_user").setAction("profile_pic_query").putData("mch_id", AppConfig.currentAccount.getMch_id())
                .build().execute(new ResponseCallback() {
            @Override
            public void onSuccess(String responseContent, JSONObject jsonObject) {
                // The reason is read from the key "pic_rejuect" as spelled; optString yields an
                // empty string when the key is absent.
                rejectReason = jsonObject.optString("pic_rejuect");
                JSONArray picArray = jsonObject.optJSONArray("pic_records");
                if (picArray != null) {
                    for (int i = 0; i < picArray.length(); i++) {
                        JSONObject picEntry = picArray.optJSONObject(i);
                        String picType = picEntry.optString("pic_type");
                        String picUrl = picEntry.optString("pic_url");

                        // Folds the company ID types onto the first two slots: a record with
                        // pic_type "8" is stored under "3" and later found by onPhotoSlotClick for
                        // slot 1 (1 + 2 = 3). Any other type, including an unknown one, is stored
                        // under its own value.
                        uploadedPictures.put("8".equals(picType) ? "3" : "9".equals(picType) ? "4" : picType, picUrl);
                        // The switch uses the raw pic_type, so "3" and "8" land in the same slot
                        // whatever the current uploadType is.
                        switch (picType) {
                            case "3":
                            case "8":
                                imageLoader.displayImage(picUrl, idCardImage, displayOptions);
                                idCardUploaded = true;
                                // A delete button appears for each loaded picture unless the
                                // account is approved; with status 2 the pictures stay view-only.
                                if (2 != certAuditStatus) {
                                    showDeleteButtons(1);
                                }
                                break;
                            case "4":
                            case "9":
                                imageLoader.displayImage(picUrl, bankCardImage, displayOptions);
                                bankCardUploaded = true;
                                if (2 != certAuditStatus) {
                                    showDeleteButtons(2);
                                }
                                break;
                            case "5":
                                businessLicenseUploaded = true;
                                imageLoader.displayImage(picUrl, businessLicenseImage, displayOptions);
                                if (2 != certAuditStatus) {
                                    showDeleteButtons(3);
                                }
                                break;
                            case "6":
                                openingLicenseUploaded = true;
                                imageLoader.displayImage(picUrl, openingLicenseImage, displayOptions);
                                if (2 != certAuditStatus) {
                                    showDeleteButtons(4);
                                }
                                break;
                            case "7":
                                // Slot 5 gets no uploaded flag, in line with the next-button
                                // check, which never asks about it.
                                imageLoader.displayImage(picUrl, shopPhotoImage, displayOptions);
                                if (2 != certAuditStatus) {
                                    showDeleteButtons(5);
                                }
                                break;
                        }
                    }

                    // Only once approved are the optional slots 5, 6 and 7 hidden when they have
                    // no picture.
                    if (certAuditStatus == 2) {
                        if (StringUtil.isBlank(uploadedPictures.get("5"))) {
                            businessLicenseView.setVisibility(View.GONE);
                        }
                        if (StringUtil.isBlank(uploadedPictures.get("6"))) {
                            openingLicenseView.setVisibility(View.GONE);
                        }
                        if (StringUtil.isBlank(uploadedPictures.get("7"))) {
                            shopPhotoView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses request code 0, the same as openGallery; onActivityResult separates the two by whether
     * the result carries a data Uri.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each launch makes a fresh target file in photoDir through createCaptureUri, which stores
        // it in captureFile for onActivityResult to read.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, createCaptureUri());
        startActivityForResult(intent, 0);
    }

    /**
     * Argument 0 shows the delete buttons of all five slots, and 1 to 5 show one slot's button.
     * Any other value, such as -1 from onActivityResult when no slot is pending, changes nothing.
     * hideDeleteButtons follows the same mapping.
     */
    private void showDeleteButtons(int what) {
        switch (what) {
            case 0:
                idCardDelete.setVisibility(View.VISIBLE);
                bankCardDelete.setVisibility(View.VISIBLE);
                businessLicenseDelete.setVisibility(View.VISIBLE);
                openingLicenseDelete.setVisibility(View.VISIBLE);
                shopPhotoDelete.setVisibility(View.VISIBLE);
                break;
            case 1:
                idCardDelete.setVisibility(View.VISIBLE);
                break;
            case 2:
                bankCardDelete.setVisibility(View.VISIBLE);
                break;
            case 3:
                businessLicenseDelete.setVisibility(View.VISIBLE);
                break;
            case 4:
                openingLicenseDelete.setVisibility(View.VISIBLE);
                break;
            case 5:
                shopPhotoDelete.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Replaces captureFile as a side effect, so only the latest camera launch can be read back.
     */
    private Uri createCaptureUri() {
        captureFile = new File(photoDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".png");
        return Uri.fromFile(captureFile);
    }

    private void hideDeleteButtons(int what) {
        switch (what) {
            case 0:
                idCardDelete.setVisibility(View.GONE);
                bankCardDelete.setVisibility(View.GONE);
                businessLicenseDelete.setVisibility(View.GONE);
                openingLicenseDelete.setVisibility(View.GONE);
                shopPhotoDelete.setVisibility(View.GONE);
                break;
            case 1:
                idCardDelete.setVisibility(View.GONE);
                break;
            case 2:
                bankCardDelete.setVisibility(View.GONE);
                break;
            case 3:
                businessLicenseDelete.setVisibility(View.GONE);
                break;
            case 4:
                openingLicenseDelete.setVisibility(View.GONE);
                break;
            case 5:
                shopPhotoDelete.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Routes a tap on a slot image. An empty slot opens the option picker unless the account is
     * approved. A slot holding any stored value, whether a remote URL or a local file URI, opens
     * the full-size viewer. An empty slot on an approved account does nothing.
     */
    private void onPhotoSlotClick(int slotId) {
        // the server's pic_type is the slot number plus 2
        String picUrl = uploadedPictures.get("" + (slotId + 2));
        // Blank covers both a slot never filled and one cleared to "" by its delete button, so
        // deleting makes the slot pickable again.
        if (StringUtil.isBlank(picUrl) && certAuditStatus != 2) {
            switch (slotId) {
                case 1:
                    initOptionPicker();
                    // Example: slot 2 with uploadType 1 shows cameraOptions, so only the camera
                    // and cancel items appear; with uploadType 2 the gallery is offered as well.
                    if (uploadType == 2) {
                        optionPicker.setItems(galleryOptions);
                    } else {
                        optionPicker.setItems(cameraOptions);
                    }
                    // Must be set before the picker opens, because the gallery or camera result
                    // comes back later through onActivityResult and is routed by this value alone.
                    pendingPickSlot = 1;
                    optionPicker.show(rootView);
                    break;
                case 2:
                    initOptionPicker();
                    if (uploadType == 2) {
                        optionPicker.setItems(galleryOptions);
                    } else {
                        optionPicker.setItems(cameraOptions);
                    }
                    pendingPickSlot = 2;
                    optionPicker.show(rootView);
                    break;
                case 3:
                    initOptionPicker();
                    optionPicker.setItems(galleryOptions);
                    pendingPickSlot = 3;
                    optionPicker.show(rootView);
                    break;
                case 4:
                    initOptionPicker();
                    optionPicker.setItems(galleryOptions);
                    pendingPickSlot = 4;
                    optionPicker.show(rootView);
                    break;
                case 5:
                    initOptionPicker();
                    optionPicker.setItems(galleryOptions);
                    pendingPickSlot = 5;
                    optionPicker.show(rootView);
                    break;
            }
        } else if (StringUtil.isNotBlank(picUrl)) {
            Intent bigImageIntent = new Intent(this, ShowBigImageActivity.class);
            bigImageIntent.putExtra("img_uri", picUrl);
            startActivity(bigImageIntent);
        }
    }

    /**
     * Opens the gallery at once when read permission is held or the system is API 22 or lower.
     * Otherwise it asks for read and write storage permission with code 200, and
     * onRequestPermissionsResult opens the gallery after a grant.
     */
    private void checkPermissionAndPick() {
        if (Build.VERSION.SDK_INT > 22) {
            boolean permission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (permission) {
                openGallery();
            } else {
                LogUtil.error("没有相册的读权限");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
            }
        } else {
            openGallery();
        }
    }

    /**
     * Sends one slot's compressed file as a multipart form, where what is 1 to 5 for the slots, or
     * 6 and 7 for the first two slots in uploadType 2. The server pic_type is what + 2, so what =
     * 6 uploads idCardFile as type 8. The callback moves the slot's result icon from loading to
     * success or failure, and sets the uploaded flag only on success.
     */
    private void uploadPicture(int what) {
        File uploadedFile = null;
        String fileName = "";
        switch (what) {
            case 1:
            case 6:
                uploadedFile = idCardFile;
                fileName = idCardName + ".png";
                break;
            case 2:
            case 7:
                uploadedFile = bankCardFile;
                fileName = bankCardName + ".png";
                break;
            case 3:
                uploadedFile = businessLicenseFile;
                fileName = businessLicenseName + ".png";
                break;
            case 4:
                uploadedFile = openingLicenseFile;
                fileName = openingLicenseName + ".png";
                break;
            case 5:
                uploadedFile = shopPhotoFile;
                fileName = shopPhotoName + ".png";
                break;
        }
        // A null file means nothing has been picked since the page opened or since the last
        // delete. Pictures loaded from the server leave the file null, so their upload buttons
        // only show this toast.
        if (uploadedFile == null) {
            ToastUtil.showToast(this, "请先选择照片");
        } else {
            // The form carries the current account's mch_id, pic_type, file_name and the file part
            // named "upload_file", and is posted to AppConfig.uploadCertUrl.
            HttpManager.postForm(this)
                    .setUrl(AppConfig.uploadCertUrl)
                    .addParam("mch_id", AppConfig.currentAccount.getMch_id())
                    .addParam("pic_type", "" + (what + 2))
                    .addParam("file_name", fileName)
                    .addFile("upload_file", fileName, uploadedFile).build().execute(new UploadCallback() {
                // Assigned only in onBefore. onSuccess and showFailureIcon use it
                // without a null check.
                ImageView current = null;

                @Override
                public void onBefore(Request request) {
                    // Chooses the result icon with the same mapping as the file selection above,
                    // folding 6 onto slot 1 and 7 onto slot 2.
                    switch (what) {
                        case 1:
                        case 6:
                            current = idCardResult;
                            break;
                        case 2:
                        case 7:
                            current = bankCardResult;
                            break;
                        case 3:
                            current = businessLicenseResult;
                            break;
                        case 4:
                            current = openingLicenseResult;
                            break;
                        case 5:
                            current = shopPhotoResult;
                            break;
                    }
                    // The result icon shows a looping loading image while the request runs; both
                    // the success and the failure path clear the animation before changing the
                    // image.
                    current.setImageResource(R.mipmap.loading);
                    Animation animation = AnimationUtils.loadAnimation(UploadImageActivity.this, R.anim.loading);
                    current.startAnimation(animation);
                    current.setVisibility(View.VISIBLE);
                }

                @Override
                public void onException(Exception ex) {
                    showFailureIcon();
                }

                @Override
                public void onSuccess(String serverResponse) {
                    // Success is decided by finding the text "<err_code>0</err_code>" anywhere in
                    // the response body rather than by parsing it. Any other reply, including one
                    // with a different error code, shows the failure icon.
                    if (serverResponse.contains("<err_code>0</err_code>")) {
                        current.clearAnimation();
                        current.setImageResource(R.mipmap.ok);

                        // Only these flags count for the next button; a failed upload leaves the
                        // flag unchanged.
                        if (1 == what || 6 == what) {
                            idCardUploaded = true;
                        } else if (2 == what || 7 == what) {
                            bankCardUploaded = true;
                        } else if (3 == what) {
                            businessLicenseUploaded = true;
                        } else if (4 == what) {
                            openingLicenseUploaded = true;
                        }
                    } else {
                        showFailureIcon();
                    }
                }

                private void showFailureIcon() {
                    current.clearAnimation();
                    current.setImageResource(R.mipmap.safepay_verify_result_incorrect);
                }
            });
        }
    }

    /**
     * Asks for any image through ACTION_GET_CONTENT; the chosen content Uri comes back in the
     * result data, which onActivityResult then uses in place of captureFile.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 0);
    }

    /**
     * Finds every slot's child views inside its row and applies the titles and required markers
     * for the current uploadType. It also registers this activity as the click listener of every
     * interactive view and sets the initial visibility. It reads uploadType, so onCreate must set
     * that field first.
     */
    private void initViews() {
        statusText = (TextView) findViewById(R.id.tips);
        // The status banner starts invisible and is revealed only by the merchant callback, for
        // audit statuses 1 to 3.
        statusText.setVisibility(View.INVISIBLE);
        checkButton = (TextView) findViewById(R.id.btn_check);
        checkButton.setOnClickListener(this);
        // The reason button stays hidden unless the merchant callback reports status 3.
        checkButton.setVisibility(View.GONE);

        businessLicenseView = findViewById(R.id.businessLicense);
        openingLicenseView = findViewById(R.id.openingLicense);
        shopPhotoView = findViewById(R.id.shopPhoto);
        idCardImage = (ImageView) findViewById(R.id.idCard).findViewById(R.id.image);
        bankCardImage = (ImageView) findViewById(R.id.bankCard).findViewById(R.id.image);
        businessLicenseImage = (ImageView) findViewById(R.id.businessLicense).findViewById(R.id.image);
        openingLicenseImage = (ImageView) findViewById(R.id.openingLicense).findViewById(R.id.image);
        shopPhotoImage = (ImageView) findViewById(R.id.shopPhoto).findViewById(R.id.image);
        idCardDelete = (ImageView) findViewById(R.id.idCard).findViewById(R.id.delete);
        bankCardDelete = (ImageView) findViewById(R.id.bankCard).findViewById(R.id.delete);
        businessLicenseDelete = (ImageView) findViewById(R.id.businessLicense).findViewById(R.id.delete);
        openingLicenseDelete = (ImageView) findViewById(R.id.openingLicense).findViewById(R.id.delete);
        shopPhotoDelete = (ImageView) findViewById(R.id.shopPhoto).findViewById(R.id.delete);
        idCardResult = (ImageView) findViewById(R.id.idCard).findViewById(R.id.result_iv);
        bankCardResult = (ImageView) findViewById(R.id.bankCard).findViewById(R.id.result_iv);
        businessLicenseResult = (ImageView) findViewById(R.id.businessLicense).findViewById(R.id.result_iv);
        openingLicenseResult = (ImageView) findViewById(R.id.openingLicense).findViewById(R.id.result_iv);
        shopPhotoResult = (ImageView) findViewById(R.id.shopPhoto).findViewById(R.id.result_iv);
        idCardUploadButton = (Button) findViewById(R.id.idCard).findViewById(R.id.upload_btn);
        bankCardUploadButton = (Button) findViewById(R.id.bankCard).findViewById(R.id.upload_btn);
        businessLicenseUploadButton = (Button) findViewById(R.id.businessLicense).findViewById(R.id.upload_btn);
        openingLicenseUploadButton = (Button) findViewById(R.id.openingLicense).findViewById(R.id.upload_btn);
        shopPhotoUploadButton = (Button) findViewById(R.id.shopPhoto).findViewById(R.id.upload_btn);

        idCardSample = (TextView) findViewById(R.id.idCard).findViewById(R.id.sample);
        bankCardSample = (TextView) findViewById(R.id.bankCard).findViewById(R.id.sample);
        businessLicenseSample = (TextView) findViewById(R.id.businessLicense).findViewById(R.id.sample);
        openingLicenseSample = (TextView) findViewById(R.id.openingLicense).findViewById(R.id.sample);
        shopPhotoSample = (TextView) findViewById(R.id.shopPhoto).findViewById(R.id.sample);

        // uploadType 2 also hides all five sample links, so their click branches in onViewClick
        // can fire only in uploadType 1.
        if (uploadType == 2) {
            ((TextView) findViewById(R.id.idCard).findViewById(R.id.itemTitle)).setText("法人身份证正面照");
            ((TextView) findViewById(R.id.bankCard).findViewById(R.id.itemTitle)).setText("法人身份证反面照");
            findViewById(R.id.businessLicense).findViewById(R.id.requisite).setVisibility(View.VISIBLE);
            findViewById(R.id.openingLicense).findViewById(R.id.requisite).setVisibility(View.VISIBLE);
            idCardSample.setVisibility(View.GONE);
            bankCardSample.setVisibility(View.GONE);
            businessLicenseSample.setVisibility(View.GONE);
            openingLicenseSample.setVisibility(View.GONE);
            shopPhotoSample.setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.idCard).findViewById(R.id.itemTitle)).setText("手持身份证");
            ((TextView) findViewById(R.id.bankCard).findViewById(R.id.itemTitle)).setText("手持银行卡");
            findViewById(R.id.businessLicense).findViewById(R.id.requisite).setVisibility(View.GONE);
            findViewById(R.id.openingLicense).findViewById(R.id.requisite).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.businessLicense).findViewById(R.id.itemTitle)).setText("营业执照");
        ((TextView) findViewById(R.id.openingLicense).findViewById(R.id.itemTitle)).setText("开户许可证");
        ((TextView) findViewById(R.id.shopPhoto).findViewById(R.id.itemTitle)).setText("经营店面照片");
        // Slots 1 and 2 are marked required in both modes and slot 5 in neither, matching the
        // checks made by the next button.
        findViewById(R.id.idCard).findViewById(R.id.requisite).setVisibility(View.VISIBLE);
        findViewById(R.id.bankCard).findViewById(R.id.requisite).setVisibility(View.VISIBLE);
        findViewById(R.id.shopPhoto).findViewById(R.id.requisite).setVisibility(View.GONE);

        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        idCardImage.setOnClickListener(this);
        bankCardImage.setOnClickListener(this);
        businessLicenseImage.setOnClickListener(this);
        openingLicenseImage.setOnClickListener(this);
        shopPhotoImage.setOnClickListener(this);

        idCardDelete.setOnClickListener(this);
        bankCardDelete.setOnClickListener(this);
        businessLicenseDelete.setOnClickListener(this);
        openingLicenseDelete.setOnClickListener(this);
        shopPhotoDelete.setOnClickListener(this);

        // Delete buttons start hidden and appear only after a pick or when a server picture is
        // loaded.
        idCardDelete.setVisibility(View.GONE);
        bankCardDelete.setVisibility(View.GONE);
        businessLicenseDelete.setVisibility(View.GONE);
        openingLicenseDelete.setVisibility(View.GONE);
        shopPhotoDelete.setVisibility(View.GONE);

        // INVISIBLE, unlike GONE, keeps the icon's space reserved in the layout before any upload
        // starts.
        idCardResult.setVisibility(View.INVISIBLE);
        bankCardResult.setVisibility(View.INVISIBLE);
        businessLicenseResult.setVisibility(View.INVISIBLE);
        openingLicenseResult.setVisibility(View.INVISIBLE);
        shopPhotoResult.setVisibility(View.INVISIBLE);

        idCardUploadButton.setOnClickListener(this);
        bankCardUploadButton.setOnClickListener(this);
        businessLicenseUploadButton.setOnClickListener(this);
        openingLicenseUploadButton.setOnClickListener(this);
        shopPhotoUploadButton.setOnClickListener(this);

        idCardSample.setOnClickListener(this);
        bankCardSample.setOnClickListener(this);
        businessLicenseSample.setOnClickListener(this);
        openingLicenseSample.setOnClickListener(this);
        shopPhotoSample.setOnClickListener(this);
    }

    @Override
    protected void onViewClick(View clickedView) {
        if (clickedView.equals(idCardImage)) {
            onPhotoSlotClick(1);
        } else if (clickedView.equals(bankCardImage)) {
            onPhotoSlotClick(2);
        } else if (clickedView.equals(businessLicenseImage)) {
            onPhotoSlotClick(3);
        } else if (clickedView.equals(openingLicenseImage)) {
            onPhotoSlotClick(4);
        } else if (clickedView.equals(shopPhotoImage)) {
            onPhotoSlotClick(5);
        } else if (clickedView.equals(idCardDelete)) {
            // Deleting changes only local state: the map value becomes "" so the slot is pickable
            // again, the file reference is dropped, and the add placeholder returns. No request is
            // sent to the server.
            uploadedPictures.put("3", "");
            hideDeleteButtons(1);
            idCardFile = null;
            idCardImage.setImageResource(R.mipmap.add_image);
        } else if (clickedView.equals(bankCardDelete)) {
            uploadedPictures.put("4", "");
            hideDeleteButtons(2);
            bankCardFile = null;
            bankCardImage.setImageResource(R.mipmap.add_image);
        } else if (clickedView.equals(businessLicenseDelete)) {
            uploadedPictures.put("5", "");
            hideDeleteButtons(3);
            businessLicenseFile = null;
            businessLicenseImage.setImageResource(R.mipmap.add_image);
        } else if (clickedView.equals(openingLicenseDelete)) {
            uploadedPictures.put("6", "");
            hideDeleteButtons(4);
            openingLicenseFile = null;
            openingLicenseImage.setImageResource(R.mipmap.add_image);
        } else if (clickedView.equals(shopPhotoDelete)) {
            uploadedPictures.put("7", "");
            hideDeleteButtons(5);
            shopPhotoFile = null;
            shopPhotoImage.setImageResource(R.mipmap.add_image);
        } else if (clickedView.equals(idCardUploadButton)) {
            // In uploadType 2 the first two upload buttons pass what 6 and 7, so the server
            // receives pic_type 8 and 9.
            if (uploadType == 2) {
                uploadPicture(6);
            } else {
                uploadPicture(1);
            }
        } else if (clickedView.equals(bankCardUploadButton)) {
            if (uploadType == 2) {
                uploadPicture(7);
            } else {
                uploadPicture(2);
            }
        } else if (clickedView.equals(businessLicenseUploadButton)) {
            uploadPicture(3);
        } else if (clickedView.equals(openingLicenseUploadButton)) {
            uploadPicture(4);
        } else if (clickedView.equals(shopPhotoUploadButton)) {
            uploadPicture(5);
        } else if (clickedView.equals(idCardSample)) {
            // Sample screens get types 2 to 6 for slots 1 to 5, one more than the slot number.
            Intent samplePhotoIntent = new Intent(this, PhotoSampleActivity.class);
            samplePhotoIntent.putExtra("type", 2);
            startActivity(samplePhotoIntent);
        } else if (clickedView.equals(bankCardSample)) {
            Intent samplePhotoIntent = new Intent(this, PhotoSampleActivity.class);
            samplePhotoIntent.putExtra("type", 3);
            startActivity(samplePhotoIntent);
        } else if (clickedView.equals(businessLicenseSample)) {
            Intent samplePhotoIntent = new Intent(this, PhotoSampleActivity.class);
            samplePhotoIntent.putExtra("type", 4);
            startActivity(samplePhotoIntent);
        } else if (clickedView.equals(openingLicenseSample)) {
            Intent samplePhotoIntent = new Intent(this, PhotoSampleActivity.class);
            samplePhotoIntent.putExtra("type", 5);
            startActivity(samplePhotoIntent);
        } else if (clickedView.equals(shopPhotoSample)) {
            Intent samplePhotoIntent = new Intent(this, PhotoSampleActivity.class);
            samplePhotoIntent.putExtra("type", 6);
            startActivity(samplePhotoIntent);
        } else if (clickedView.equals(nextButton)) {
            // Checks run in a fixed order and stop at the first missing item, so only one toast
            // appears: slot 1, then slot 2, then, in uploadType 2, slots 3 and 4. Slot 5 is never
            // required.
            if (!idCardUploaded) {
                if (uploadType == 2) {
                    ToastUtil.showToast(this, "请上传法人身份证正面照");
                } else {
                    ToastUtil.showToast(this, "请上传手持身份证照片");
                }
            } else if (!bankCardUploaded) {
                if (uploadType == 2) {
                    ToastUtil.showToast(this, "请上传法人身份证反面照");
                } else {
                    ToastUtil.showToast(this, "请上传手持银行卡照片");
                }
            } else {
                if (uploadType == 2) {
                    if (!businessLicenseUploaded) {
                        ToastUtil.showToast(this, "请上传营业执照照片");
                        return;
                    }
                    if (!openingLicenseUploaded) {
                        ToastUtil.showToast(this, "请上传开户许可证照片");
                        return;
                    }
                }
                // Once every required slot reports success, the success screen opens with type "1"
                // and MainTabActivity as its next target, and this activity finishes.
                SetSuccessActivity.startWithType(this, "1", MainTabActivity.class);
                finish();
            }
        } else if (clickedView.equals(checkButton)) {
            // rejectReason comes from the picture query; this button is visible only for audit
            // status 3.
            Intent checkIntent = new Intent(this, CheckFailReasonActivity.class);
            checkIntent.putExtra("reason", rejectReason);
            startActivity(checkIntent);
        }
    }

    /**
     * Handles both gallery and camera results for the slot in pendingPickSlot. It resolves a file
     * path, stores a compressed copy, names it by MD5, shows it and records its file URI in
     * uploadedPictures. A cancelled result is ignored, leaving the slot as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Uri imageUri;
            // A gallery result carries the picked content Uri. A camera result started with
            // EXTRA_OUTPUT may come back without one, in which case the file from createCaptureUri
            // is used.
            if (data != null && data.getData() != null) {
                imageUri = data.getData();
            } else {
                imageUri = Uri.fromFile(captureFile);
            }

            String selectedImagePath;
            switch (pendingPickSlot) {
                case 1:
                    // AndroidUtil turns the Uri into a file system path so that
                    // saveCompressedImage can decode it.
                    selectedImagePath = AndroidUtil.getFilePath(this, imageUri);
                    idCardFile = saveCompressedImage(selectedImagePath, 1);
                    idCardName = Md5Util.md5File(idCardFile);
                    imageLoader.displayImage(Uri.fromFile(idCardFile).toString(), idCardImage, displayOptions);
                    // Storing the local file URI marks the slot as filled, so later taps open the
                    // viewer; the map key is the slot number plus 2, here "3" for slot 1.
                    uploadedPictures.put("3", Uri.fromFile(idCardFile).toString());
                    break;
                case 2:
                    selectedImagePath = AndroidUtil.getFilePath(this, imageUri);
                    bankCardFile = saveCompressedImage(selectedImagePath, 2);
                    bankCardName = Md5Util.md5File(bankCardFile);
                    imageLoader.displayImage(Uri.fromFile(bankCardFile).toString(), bankCardImage, displayOptions);
                    uploadedPictures.put("4", Uri.fromFile(bankCardFile).toString());
                    break;
                case 3:
                    selectedImagePath = AndroidUtil.getFilePath(this, imageUri);
                    businessLicenseFile = saveCompressedImage(selectedImagePath, 3);
                    businessLicenseName = Md5Util.md5File(businessLicenseFile);
                    imageLoader.displayImage(Uri.fromFile(businessLicenseFile).toString(), businessLicenseImage, displayOptions);
                    uploadedPictures.put("5", Uri.fromFile(businessLicenseFile).toString());
                    break;
                case 4:
                    selectedImagePath = AndroidUtil.getFilePath(this, imageUri);
                    openingLicenseFile = saveCompressedImage(selectedImagePath, 4);
                    openingLicenseName = Md5Util.md5File(openingLicenseFile);
                    imageLoader.displayImage(Uri.fromFile(openingLicenseFile).toString(), openingLicenseImage, displayOptions);
                    uploadedPictures.put("6", Uri.fromFile(openingLicenseFile).toString());
                    break;
                case 5:
                    selectedImagePath = AndroidUtil.getFilePath(this, imageUri);
                    shopPhotoFile = saveCompressedImage(selectedImagePath, 5);
                    shopPhotoName = Md5Util.md5File(shopPhotoFile);
                    imageLoader.displayImage(Uri.fromFile(shopPhotoFile).toString(), shopPhotoImage, displayOptions);
                    uploadedPictures.put("7", Uri.fromFile(shopPhotoFile).toString());
                    break;
                default:
                    break;
            }
            // Runs for every OK result, including when pendingPickSlot is -1, in which case
            // showDeleteButtons does nothing.
            showDeleteButtons(pendingPickSlot);
        }
    }

    /**
     * The order of steps matters here: the intent type is read before initViews because the views
     * depend on it, and the image loader is set up before the merchant request whose callbacks
     * display pictures.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in rootView because the option picker needs an anchor view to show over.
        rootView = View.inflate(this, R.layout.upload_image_layout, null);
        setContentView(rootView);

        setTitleText("证件上传");
        uploadType = getIntent().getIntExtra("type", 1);
        // Camera photos are written here through EXTRA_OUTPUT; mkdirs runs before the first
        // capture because createCaptureUri only builds a path.
        photoDir = new File(Environment.getExternalStorageDirectory().getPath() + "/moneylocker/img/");
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }
        initViews();
        imageLoader = ImageLoader.getInstance();
        // With null placeholders, the image view is left as it is while loading, for an empty URI
        // and on failure; decoded images are cached in memory.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(null).showImageForEmptyUri(null).showImageOnFail(null).cacheInMemory(true).build();
        MerchantInfoLoader.loadMerchant(this, new MerchantInfoLoader.MerchantCallback() {
            @Override
            public void onResult(Merchant merchant) {
                certAuditStatus = merchant.getCert_audit();
                // Only statuses 1, 2 and 3 show a banner and load the stored pictures; any other
                // value, such as -1, leaves the page empty for a first upload.
                switch (certAuditStatus) {
                    case 1:
                        Drawable drawable = getResources().getDrawable(R.mipmap.under_review);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        statusText.setCompoundDrawables(drawable, null, null, null);
                        statusText.setText("审核中");
                        statusText.setTextColor(getResources().getColor(R.color.blue3));
                        statusText.setVisibility(View.VISIBLE);
                        loadUploadedPictures(merchant.getCert_audit());
                        break;
                    // Status 2 hides every upload button and the next button, so an approved
                    // account can only view its pictures.
                    case 2:
                        drawable = getResources().getDrawable(R.mipmap.pass);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        statusText.setCompoundDrawables(drawable, null, null, null);
                        statusText.setText("审核通过");
                        statusText.setTextColor(getResources().getColor(R.color.green));
                        statusText.setVisibility(View.VISIBLE);
                        idCardUploadButton.setVisibility(View.INVISIBLE);
                        bankCardUploadButton.setVisibility(View.INVISIBLE);
                        businessLicenseUploadButton.setVisibility(View.INVISIBLE);
                        openingLicenseUploadButton.setVisibility(View.INVISIBLE);
                        shopPhotoUploadButton.setVisibility(View.INVISIBLE);
                        nextButton.setVisibility(View.GONE);
                        loadUploadedPictures(merchant.getCert_audit());
                        break;
                    // Status 3 also reveals the check button, which opens the rejection reason
                    // fetched by loadUploadedPictures.
                    case 3:
                        drawable = getResources().getDrawable(R.mipmap.fail);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        statusText.setCompoundDrawables(drawable, null, null, null);
                        statusText.setText("*您上传的手持身份证、手持银行卡照片未通过审核，请重新上传");
                        statusText.setTextColor(getResources().getColor(R.color.red1));
                        statusText.setVisibility(View.VISIBLE);
                        checkButton.setVisibility(View.VISIBLE);
                        loadUploadedPictures(merchant.getCert_audit());
                        break;
                }
            }
        });
    }

    /**
     * Removes every file left in photoDir, which holds the camera captures, then the compressed
     * copy of each slot that still holds one. deleteFile works by name inside the app's private
     * files directory, which is where saveCompressedImage writes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // listFiles returns null when the directory cannot be read, so the loop is guarded.
            // Exceptions are logged, and the per-slot cleanup below still runs.
            File[] photoFiles = photoDir.listFiles();
            if (photoFiles != null) {
                for (int i = 0; i < photoFiles.length; i++) {
                    photoFiles[i].delete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Only slots holding a file reference are cleaned, since that reference is the only record
        // of each compressed copy's name.
        if (idCardFile != null) {
            deleteFile(idCardFile.getName());
        }
        if (bankCardFile != null) {
            deleteFile(bankCardFile.getName());
        }
        if (businessLicenseFile != null) {
            deleteFile(businessLicenseFile.getName());
        }
        if (openingLicenseFile != null) {
            deleteFile(openingLicenseFile.getName());
        }
        if (shopPhotoFile != null) {
            deleteFile(shopPhotoFile.getName());
        }
    }

    /**
     * Only the first grant result is checked, which for both requests is read storage. A grant for
     * code 200 reopens the gallery, and a denial for any request code shows the same toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 200) {
                openGallery();
            }
        } else {
            ToastUtil.showToast(this, "权限被拒绝，无法读取相册");
        }
    }
}
