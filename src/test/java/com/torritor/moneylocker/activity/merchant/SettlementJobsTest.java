/*
 * Tests the settlement screens: the overview of card, type and rates; the rate description pages;
 * a settle card change guarded by the pay password; a switch from T1 to D0 with an ID card picture
 * and back; and a failed upload. Each step asserts the class of the intent the last screen started
 * with next(), then builds that intent into the following activity, so screens run in the order a
 * user would reach them. takePhoto plays the camera by writing a real PNG to the file the intent
 * names and returning RESULT_OK. Alongside it, MediaScanner is registered under
 * MediaStore.AUTHORITY to answer the platform's call. The ImageLoader singleton is initialised
 * once in setUp, because these tests never open the home screen.
 */
package com.torritor.moneylocker.activity.merchant;

import static com.torritor.moneylocker.activity.merchant.MerchantInfoJobsTest.text;
import static com.torritor.moneylocker.activity.merchant.MerchantInfoJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import gateway.Gateway;

/** Jobs 4-6 of the merchant issue: settlement overview and rates, settle card change, settlement type and D0. */
@RunWith(RobolectricTestRunner.class)
public class SettlementJobsTest {
    /**
     * One gateway per test; its state (g.merchant, g.uploads) is where the tests check what the
     * screens sent.
     */
    private Gateway g;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
        AppTestSupport.login(g, "100001");
        // the app initialises the image loader when home opens
        if (!ImageLoader.getInstance().isInited()) {
            // The isInited guard means only the first test in the process initialises the loader;
            // later tests reuse it.
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        }
    }

    @After
    public void tearDown() {
        g.stop();
    }

    private static Intent next(Activity a, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so each started intent can be
        // checked only once. Tests that must wait for an intent use peekNextStartedActivity first.
        Intent i = shadowOf(a).getNextStartedActivity();
        // If nothing was started the intent is null and this line fails with a
        // NullPointerException rather than an assertion message.
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private static void clickTitleButton(Activity a) {
        ViewGroup title = a.findViewById(R.id.title_layout);
        // The right-hand title button is taken to be the last child of title_layout, so adding a
        // child after it would change what gets clicked.
        title.getChildAt(title.getChildCount() - 1).performClick();
    }

    @Test
    public void overviewShowsCardLogoTypeAndRates() {
        Activity a = Robolectric.setupActivity(MerchantSettlementActivity.class);
        assertTrue(AppTestSupport.waitFor(() -> "T1结算".equals(text(a, R.id.settlementType))));
        assertTrue(AppTestSupport.waitFor(() -> "6225****1234".equals(text(a, R.id.bankCardNum))));
        assertEquals("*三", text(a, R.id.name));
        assertEquals("招商银行", text(a, R.id.bankName));
        // The bank logo is checked through the address the image loader is fetching for that view.
        // startsWith allows anything to follow the file name.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) a.findViewById(R.id.bankLogo)).startsWith(g.base() + "/bank/b308.png"));

        a.findViewById(R.id.rateExplain_layout).performClick();
        Activity d = Robolectric.buildActivity(SettlementDescriptionActivity.class, next(a, SettlementDescriptionActivity.class)).setup().get();
        View transfer = d.findViewById(R.id.transferRate);
        View floor = d.findViewById(R.id.floorRate);
        assertTrue(AppTestSupport.waitFor(() -> "0.28".equals(text(transfer, R.id.rate_wx_t1))));
        assertEquals("0.38", text(transfer, R.id.rate_wx_d0));
        assertEquals("0.25", text(floor, R.id.rate_wx_t1));
        // The rate panels act as tabs: floor starts hidden, and clicking floorRateLayout shows it
        // and hides the transfer panel.
        assertEquals(View.GONE, floor.getVisibility());
        d.findViewById(R.id.floorRateLayout).performClick();
        assertEquals(View.VISIBLE, floor.getVisibility());
        assertEquals(View.GONE, transfer.getVisibility());

        // Started directly with type 2, which gives the VIP title. Its rates carry a % sign,
        // unlike the description page's plain numbers.
        Activity vip = Robolectric.buildActivity(SettlementDescription2Activity.class,
                new Intent().putExtra("type", 2)).setup().get();
        assertEquals("VIP会员费率", text(vip, R.id.title_text));
        View wx = vip.findViewById(R.id.rate_wx);
        assertTrue(AppTestSupport.waitFor(() -> "0.3%".equals(text(wx, R.id.rate_t1))));
        assertEquals("0.4%", text(wx, R.id.rate_d0));
        assertEquals("0.38%", text(vip.findViewById(R.id.rate_tfb), R.id.rate_d0));
    }

    @Test
    public void settleCardChangesAfterThePayPasswordAndAWrongOneIsRefused() throws Exception {
        Activity card = Robolectric.setupActivity(SettlementCardActivity.class);
        assertTrue(AppTestSupport.waitFor(() -> "6225****1234".equals(text(card, R.id.cardNum))));
        clickTitleButton(card);
        Intent validate = next(card, ValidateWithdrawPwdActivity.class);
        Activity v = Robolectric.buildActivity(ValidateWithdrawPwdActivity.class, validate).setup().get();

        // The wrong password is tried first. It must produce the refusal toast and start no
        // activity, as the null check below proves.
        type(v, R.id.pwd, "654321");
        v.findViewById(R.id.next).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(shadowOf(v).getNextStartedActivity() == null);

        type(v, R.id.pwd, "123456");
        v.findViewById(R.id.next).performClick();
        // With the right password the validation screen finishes itself and starts the card change
        // screen, checked on the next line.
        assertTrue(AppTestSupport.waitFor(() -> v.isFinishing()));
        Activity c = Robolectric.buildActivity(SettlementCardChangeActivity.class, next(v, SettlementCardChangeActivity.class)).setup().get();
        // The change screen opens with the current card masked in cardNum; typing then replaces it
        // with the full new number.
        assertTrue(AppTestSupport.waitFor(() -> "6225****1234".equals(text(c, R.id.cardNum))));
        type(c, R.id.cardNum, "6222020000009999");
        type(c, R.id.mobile, "13800000001");
        c.findViewById(R.id.next).performClick();
        // peek waits without consuming the intent, so next() on the following line can still
        // assert its class.
        assertTrue(AppTestSupport.waitFor(() -> shadowOf(c).peekNextStartedActivity() != null));
        next(c, SettlementCardActivity.class);
        // The gateway keeps the full new card number, while the reloaded screen shows it masked as
        // the first four and last four digits.
        assertEquals("6222020000009999", g.merchant("100001").path("card").path("cardid").asText());

        Activity reloaded = Robolectric.setupActivity(SettlementCardActivity.class);
        assertTrue(AppTestSupport.waitFor(() -> "6222****9999".equals(text(reloaded, R.id.cardNum))));
        assertEquals("中国工商银行", text(reloaded, R.id.bankName));
    }

    @Test
    public void t1ToD0WithTheIdCardPictureThenBackToT1() throws Exception {
        Activity s = Robolectric.setupActivity(MerchantSettlementActivity.class);
        // The change button becomes visible only after the settlement reply arrives, so the click
        // has to wait for it.
        assertTrue(AppTestSupport.waitFor(() -> s.findViewById(R.id.changeSettlementType).getVisibility() == View.VISIBLE));
        s.findViewById(R.id.changeSettlementType).performClick();
        Activity change = Robolectric.buildActivity(ChangeSettlementTypeActivity.class, next(s, ChangeSettlementTypeActivity.class)).setup().get();
        // The current type is T1, so the option to open T1 is hidden.
        assertEquals(View.INVISIBLE, change.findViewById(R.id.openT1).getVisibility());

        // no safe pay yet (rns_flag 0): D0 to balance goes through the ID card picture
        change.findViewById(R.id.openD0_balance).performClick();
        Intent upload = next(change, UploadIdCardImageActivity.class);
        // opt 2 is the value this upload path is started with; the failed upload test starts the
        // screen the same way.
        assertEquals(2, upload.getIntExtra("opt", 0));
        Activity u = Robolectric.buildActivity(UploadIdCardImageActivity.class, upload).setup().get();
        u.findViewById(R.id.next).performClick();
        // Pressing next without a picture is refused at once with a toast, which is why it is
        // checked without waiting.
        assertEquals("请先选择照片", ShadowToast.getTextOfLatestToast());
        takePhoto(u);
        u.findViewById(R.id.next).performClick();

        assertTrue(AppTestSupport.waitFor(() -> u.isFinishing()));
        Intent done = next(u, ChangeSettlementTypeCompleteActivity.class);
        // Exactly one upload reaches the gateway; its file_name is the merchant id followed by
        // _1.png.
        assertEquals(1, g.uploads.size());
        assertEquals("100001_1.png", g.uploads.get(0).fields.get("file_name"));
        // The application leaves d0_flag at 2; the later part of the test shows this state offers
        // only T1.
        assertEquals("2", g.merchant("100001").path("d0_flag").asText());
        Activity complete = Robolectric.buildActivity(ChangeSettlementTypeCompleteActivity.class, done).setup().get();
        assertEquals("D0结算申请", text(complete, R.id.title_text));

        // under review the overview shows T1 and offers only T1
        Activity s2 = Robolectric.setupActivity(MerchantSettlementActivity.class);
        assertTrue(AppTestSupport.waitFor(() -> "T1结算".equals(text(s2, R.id.settlementType))));
        s2.findViewById(R.id.changeSettlementType).performClick();
        Activity c2 = Robolectric.buildActivity(ChangeSettlementTypeActivity.class, next(s2, ChangeSettlementTypeActivity.class)).setup().get();
        // While d0_flag is 2 the D0 to balance option is removed, not just disabled.
        assertEquals(View.GONE, c2.findViewById(R.id.openD0_balance_layout).getVisibility());
        c2.findViewById(R.id.openT1).performClick();
        ((android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_positive_btn).performClick();
        assertTrue(AppTestSupport.waitFor(() -> c2.isFinishing()));
        // The completion screen is started with opt 1 for the T1 change, and d0_flag returns to 0.
        assertEquals(1, next(c2, ChangeSettlementTypeCompleteActivity.class).getIntExtra("opt", 0));
        assertEquals("0", g.merchant("100001").path("d0_flag").asText());
    }

    @Test
    public void failedUploadIsReported() throws Exception {
        // The upload handler is replaced with a reply that holds only an error code, so the screen
        // must report failure.
        g.onUpload("/upload", up -> {
            Map<String, String> reply = new LinkedHashMap<>();
            reply.put("err_code", "2201");
            return reply;
        });
        Activity u = Robolectric.buildActivity(UploadIdCardImageActivity.class, new Intent().putExtra("opt", 2)).setup().get();
        takePhoto(u);
        u.findViewById(R.id.next).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "文件上传失败".equals(ShadowToast.getTextOfLatestToast())));
        // A failed upload must leave d0_flag untouched at 0, so no settlement change is applied.
        assertEquals("0", g.merchant("100001").path("d0_flag").asText());
    }

    /** Picks 拍照 and answers the camera with a picture written to the file the screen asked for. */
    private static void takePhoto(Activity u) throws Exception {
        // The storage permission is granted up front, so that permission check passes before the
        // camera is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers MediaScanner under the media authority so the platform's call about the output
        // file gets an answer.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        u.findViewById(R.id.addImage).performClick();
        ListView items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
        items.performItemClick(null, 0, 0);
        Intent camera = shadowOf(u).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The screen chose the output file itself; its path comes from the EXTRA_OUTPUT Uri in the
        // camera intent.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40x60 PNG is written, so anything that decodes the picture gets a valid
            // image.
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data, since a camera writing to EXTRA_OUTPUT puts the picture in
        // that file.
        shadowOf(u).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, u.findViewById(R.id.idCardImage).getVisibility());
        assertNotNull(ImageLoader.getInstance().getLoadingUriForView((ImageView) u.findViewById(R.id.idCardImage)));
    }

    /** Stands in for the device's media scanner, which the platform asks about the camera's file:// output address. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers any call by returning a file Uri, under EXTRA_STREAM, for the path passed as
         * arg.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returning true marks the provider as loaded; the other operations return null or 0,
         * answering no queries or writes.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
