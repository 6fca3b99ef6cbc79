/*
 * Shows a bottom sheet with a grid of share targets, and sends a web page link to WeChat or QQ
 * through their SDKs. setItems fills the grid. setShareInfo stores the url, title and description
 * that shareToWeixin and shareToQQ read, so it must be called before either share. The caller's
 * item click listener decides which share to run. show dims the activity window to 0.7 alpha and
 * dismiss restores 1.0, so the two always come as a pair.
 */
package com.torritor.moneylocker.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.util.BitmapUtil;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SharePopupWindow extends PopupWindow {
    /**
     * Null until setShareInfo runs; both share methods send whatever is stored here.
     */
    private String url;
    private String title;
    private String description;
    private Activity activity;
    private View contentView;
    private GridView gridView;
    private TextView cancelView;
    private SimpleAdapter adapter;
    /**
     * The SimpleAdapter uses this same list, so rows added by setItems appear once
     * notifyDataSetChanged is called.
     */
    private List<Map<String, Object>> items;

    public SharePopupWindow(final Activity activity, AdapterView.OnItemClickListener listener) {
        super(activity);

        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();

        contentView = inflater.inflate(R.layout.share_dlg_view, null);

        gridView = (GridView) contentView.findViewById(R.id.share_gridview);

        cancelView = (TextView) contentView.findViewById(R.id.cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        super.setContentView(contentView);
        super.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        super.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        super.setFocusable(true);
        super.setOutsideTouchable(true);
        super.setAnimationStyle(R.style.shareAnimationStyle);
        super.setBackgroundDrawable(new ColorDrawable(0xb0000000));

        // In each map, the "logo" value goes to the share_iv image and the "name" value goes to
        // the share_tv text, matched by position in the two arrays.
        adapter = new SimpleAdapter(activity, items, R.layout.share_dlg_item,
                                    new String[] { "logo", "name" }, new int[] { R.id.share_iv, R.id.share_tv });
        gridView.setAdapter(adapter);
        // Grid taps go straight to the caller's listener, and the popup does not dismiss itself
        // when an item is picked.
        gridView.setOnItemClickListener(listener);
    }

    public void show(final View anchorView) {
        // Dims the whole activity window behind the popup; dismiss restores it.
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 0.7f;
        activity.getWindow().setAttributes(params);

        super.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public void shareToWeixin(IWXAPI api, int type) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.logo);
        msg.thumbData = BitmapUtil.toPngBytes(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds, as text, serves as the request's transaction id.
        req.transaction = System.currentTimeMillis() + "";
        req.message = msg;
        // A type of 1 sends to a chat session; any other value posts to the timeline.
        req.scene = 1 == type ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    public void shareToQQ(Tencent mTencent) {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, description);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        // The title is also used as the app name that QQ shows.
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, title);
        params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN);

        // All three callbacks are empty, so the result of the QQ share is never reported back.
        mTencent.shareToQQ(activity, params, new IUiListener() {
            @Override
            public void onComplete(Object object) {
            }

            @Override
            public void onError(UiError error) {}

            @Override
            public void onCancel() {}
        });
    }

    public void setShareInfo(String url, String title, String description) {
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /**
     * Adds to the existing items instead of replacing them, so calling this twice lists every
     * target twice. The loop runs over names and reads logos[i], so logos must be at least as long
     * as names.
     */
    public void setItems(int[] logos, String[] names) {
        for (int i = 0; i < names.length; i++) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("logo", logos[i]);
            map.put("name", names[i]);
            items.add(map);
        }

        // Caps the grid at four columns. For example, 6 logos give 4 columns in 2 rows, and 3
        // logos give 3 columns in one row.
        gridView.setNumColumns(logos.length >= 4 ? 4 : logos.length);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Undoes the dimming from show. This runs on every path that calls dismiss, including the
        // cancel button.
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 1.0f;
        activity.getWindow().setAttributes(params);
    }
}
