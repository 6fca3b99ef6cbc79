/*
 * Compresses a bitmap to PNG bytes in memory; when isNeedRecycle is true the bitmap is recycled
 * and unusable afterwards.
 */
package com.torritor.moneylocker.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {
    public static byte[] toPngBytes(Bitmap image, boolean isNeedRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect.
        image.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (isNeedRecycle) {
            image.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
