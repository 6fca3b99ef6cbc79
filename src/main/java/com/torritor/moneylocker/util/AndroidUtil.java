/*
 * Android helpers for screen size, for turning a picked image URI into a local file path, and for
 * logging out. getFilePath tries the URI's own path first, then the media DATA column, and finally
 * copies the content into the cache directory. logout stops both push services, resets the stored
 * and in-memory account, and starts the login screen.
 */
package com.torritor.moneylocker.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.baidu.android.pushservice.PushManager;
import com.torritor.moneylocker.activity.account.LoginActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.bean.Account;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Android 相关工具
 */
public class AndroidUtil {

    /**
     * 屏幕尺寸 in pixels: {width, height}.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Read from the current display metrics, so the values follow the current orientation.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * The file path behind a picked or captured image: the path of a file:// URI, or the DATA
     * column of a content:// URI (gallery). A content URI without that path (a document from the
     * system picker) is copied into the cache directory. null when its content can't be read.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // The projection asks only for the DATA column; a null cursor skips straight to the copy.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if the provider has no such column; a null value in
                // the column falls through to the copy below.
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        if (path == null) {
            // The timestamp in the name keeps successive picks from overwriting each other's
            // copies.
            File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
            try {
                InputStream in = context.getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(copy);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.close();
                // Set only after the whole copy has been written, so a failed copy leaves path
                // null.
                path = copy.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * 退出登录: stops push (LoginController resumes it at the next login), forgets the saved
     * account and its session, and opens the login screen as a new task.
     */
    public static void logout(Activity activity) {
        JPushInterface.stopPush(activity);
        PushManager.stopWork(activity);
        // Both the saved preference and AppConfig.currentAccount are reset, so neither still holds
        // the old session.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("current_account").apply();
        AppConfig.currentAccount = new Account();
        Intent intent = new Intent(activity, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK drops every screen in the task, so Back from the login
        // screen cannot return to a logged-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
