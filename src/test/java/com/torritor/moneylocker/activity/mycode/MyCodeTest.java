/*
 * Checks that the receiving-code screen draws a QR code for the logged-in merchant and saves it in
 * the app's files, and that its next button copies the picture to the public Pictures folder.
 * TerminalJobsTest also uses the decode helper to read back registration codes, so it has to stay
 * public and static.
 */
package com.torritor.moneylocker.activity.mycode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import gateway.Gateway;

/** My receiving code: drawn from the stand-in's code for this merchant and saved as a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCodeTest {
    private Gateway g;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
        AppTestSupport.login(g, "100001");
    }

    @After
    public void tearDown() {
        g.stop();
    }

    /** The text of the QR code drawn in the file. */
    public static String decode(File f) throws Exception {
        // decodeFile returns null for a missing or unreadable file, and the next line then fails
        // with a NullPointerException.
        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
        int[] px = new int[b.getWidth() * b.getHeight()];
        // The pixels are copied row by row into one ARGB array with a stride equal to the width,
        // so no gap is left between rows.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
        // HybridBinarizer turns the luminance into black and white, and QRCodeReader throws
        // NotFoundException when it finds no code, so a blank picture fails the calling test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void receivingCodeIsDrawnAndSaved() throws Exception {
        // The storage permission is granted first, so the save started by next is allowed to write
        // to public Pictures.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyCodeActivity a = Robolectric.buildActivity(MyCodeActivity.class).setup().get();
        File qr = new File(a.getFilesDir(), "twoDimenCode.png");
        // The picture is written after a wait, so the test waits for a non-empty file before
        // decoding it.
        assertTrue(AppTestSupport.waitFor(() -> qr.length() > 0));
        // The code holds the gateway's pay URL with this merchant's id.
        assertEquals(g.base() + "/pay/qr?mch_id=100001", decode(qr));
        assertEquals("收款遇到问题请拨打客服电话 400-000-0000", ((TextView) a.findViewById(R.id.tv_service_tip)).getText().toString());

        a.findViewById(R.id.next).performClick();
        // next saves a copy named after the merchant id and confirms it with a toast.
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "100001.png").length() > 0);
    }
}
