/*
 * Stores any Serializable object in SharedPreferences as Base64 text of its Java serialization,
 * and loadObject reverses that. saveCurrentAccount stores AppConfig.currentAccount under
 * "current_account" in default preferences, the key the push receivers check before recording a
 * trade. Failures are logged and returned as null or false instead of being thrown.
 */
package com.torritor.moneylocker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.torritor.moneylocker.base.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * @Description:利用对象流将对象持久化到sharedPreferences
 */
public class PrefsStore {

    /**
     * Returns null when the key is absent or empty or when decoding or deserialising fails; the
     * caller casts the result.
     */
    public static Object loadObject(SharedPreferences preferences, String key) {
        Object object = null;
        try {
            String encoded = preferences.getString(key, "");
            if (!TextUtils.isEmpty(encoded)) {
                //读取字节
                byte[] base64 = Base64.decode(encoded.getBytes("UTF-8"), Base64.DEFAULT);
                //封装到字节流
                ByteArrayInputStream bais = new ByteArrayInputStream(base64);
                //再次封装
                ObjectInputStream ois = new ObjectInputStream(bais);
                //读取对象
                object = ois.readObject();
            }
        } catch (Exception e) {
            LogUtil.error("读取失败：" + e.getMessage());
        }
        return object;
    }

    public static boolean saveCurrentAccount(Context context) {
        return PrefsStore.saveObject(PreferenceManager.getDefaultSharedPreferences(context),"current_account",AppConfig.currentAccount);
    }
    /**
     * An object that is not Serializable makes writeObject throw, so false is returned and nothing
     * is stored; null is written as a null reference and loads back as null.
     */
    public static boolean saveObject(SharedPreferences preferences, String key, Object object) {
        boolean flag = false;
        try {
            SharedPreferences.Editor editor = preferences.edit();
            //创建字节输出流
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            //创建对象输出流，并封装字节流
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            //将对象写入字节流
            oos.writeObject(object);
            //将字节流转换为字节数组,此处用到了base64
            byte[] base64 = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
            //将字节流返回为字符串
            String value = new String(base64, "UTF-8");
            editor.putString(key, value);
            // apply writes to disk asynchronously, so true means the value is in memory, not that
            // the disk write succeeded.
            editor.apply();
            flag = true;
        } catch (Exception e) {
            LogUtil.error("保存失败：" + e.getMessage());
        }
        return flag;
    }

}
