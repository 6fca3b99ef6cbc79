/*
 * Renders a string as a QR code with ZXing, using UTF-8, high error correction and no margin. The
 * black and white modules are copied into an ARGB bitmap of the requested size. When a logo is
 * given, it is drawn at the center at one fifth of the code's width. The result is written to the
 * file as JPEG. saveQrCode returns false for empty input or when any step throws.
 */
package com.torritor.moneylocker.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description:二维码工具类
 *  包含生成并保存二维码功能
 */
public class QrCodeUtil {

    /**
     * A null QR gives null; a null or zero-size logo gives the QR unchanged; a zero-size QR gives
     * null. Otherwise a new bitmap is returned.
     */
    private static Bitmap overlayLogo(final Bitmap aQrCode, final Bitmap aLogo) {
        if (null == aQrCode) return null;
        if (null == aLogo) return aQrCode;
        int logoWidth, logoHeight;
        final int qrCodeWidth = aQrCode.getWidth();
        final int qrCodeHeight = aQrCode.getHeight();
        logoWidth = aLogo.getWidth();
        logoHeight = aLogo.getHeight();
        if (0 == qrCodeWidth || 0 == qrCodeHeight) return null;
        if (0 == logoWidth || 0 == logoHeight) return aQrCode;
        // Makes the logo one fifth of the QR width, e.g. a 500 px code and a 200 px logo give
        // 500/5/200 = 0.5, so the logo is drawn 100 px wide.
        float scaleFactor = qrCodeWidth * 1.0f / 5 / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(qrCodeWidth, qrCodeHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(aQrCode, 0, 0, null);
            // Scaling about the center keeps the centered logo centered: a 200 px logo placed at
            // 150 on a 500 px canvas maps to 200..300 at scale 0.5.
            canvas.scale(scaleFactor, scaleFactor, qrCodeWidth / 2, qrCodeHeight / 2);
            canvas.drawBitmap(aLogo, (qrCodeWidth - logoWidth) / 2, (qrCodeHeight - logoHeight) / 2, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Empty urlString returns false without opening or writing the file.
     */
    public static boolean saveQrCode(String urlString, int width, int height, Bitmap logoBitmap, File file) {
        boolean flag = false;
        try {
            BitMatrix bitMatrix = null;
            if (!TextUtils.isEmpty(urlString)) {
                //配置参数
                Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                //设置字符集编码类型
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                //设置图片的误差值
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                // Zero margin drops the quiet zone around the code.
                hints.put(EncodeHintType.MARGIN, 0);
                QRCodeWriter writer = new QRCodeWriter();
                bitMatrix = writer.encode(urlString, BarcodeFormat.QR_CODE, width, height, hints);

                // Pixels are laid out row by row, so index y*width+x holds column x of row y.
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        pixels[y * width + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }

                Bitmap qrCodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                qrCodeBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

                if (logoBitmap != null) {
                    qrCodeBitmap = overlayLogo(qrCodeBitmap, logoBitmap);
                }
                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    // JPEG at quality 100; the finally block closes the stream even when compress
                    // or flush throws.
                    qrCodeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
                // true is set only after the image has been written and the stream closed.
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
}
