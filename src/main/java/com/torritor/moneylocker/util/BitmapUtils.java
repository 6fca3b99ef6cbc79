/*
 * Decodes picture files at a reduced power-of-two size, reads the rotation stored in their EXIF
 * data, and turns a bitmap by a given angle. readPictureDegree returns an angle in the form
 * rotateBitmap takes.
 */
package com.torritor.moneylocker.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * 图片解码与旋转（拍照的图片按 EXIF 方向摆正）
 */
public class BitmapUtils {

    /**
     * Decodes the file scaled down by a power of two so that it is no larger than needed for
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills in outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // Doubles while the next halving would still be at least the requested size in both
        // directions. A 4000x3000 file asked for at 1000x1000 stops at 2, because 3000/4 = 750 is
        // below 1000, so it is decoded at 2000x1500.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The clockwise rotation (0, 90, 180 or 270) recorded in the picture's EXIF data; 0 when there
     * is none or it cannot be read.
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // Mirrored and other orientations fall to the default and count as 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            LogUtil.error("readPictureDegree: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Returns the bitmap turned clockwise by degree; 0 returns the same bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (degree == 0 || bitmap == null) {
            // Returns the input itself for 0 or null, so callers can't assume they get a new
            // bitmap; recycling the original would also destroy the result.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // filter=true smooths the result; for 90 and 270 the new bitmap has width and height
        // swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
