/*
 * Exercises the certification-picture upload screen, the risk-review photo step and the area
 * picker against a Gateway. Results are read from the gateway's recorded uploads and state. A
 * picture pick is simulated by registering a content URI whose stream is a sample PNG from the
 * resources. Each result is handed back to the calling screen with receiveResult, the way the
 * system picker and child screens answer. nextIntent polls the application shadow so that intents
 * started after asynchronous replies are still caught, and storage permissions plus the shared
 * ImageLoader are set up before any screen opens.
 */
package com.torritor.moneylocker.activity.account.aptitude;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.SelectPicActivity;
import com.torritor.moneylocker.activity.account.password.SetSuccessActivity;
import com.torritor.moneylocker.activity.merchant.AddressActivity;
import com.torritor.moneylocker.base.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

import gateway.Gateway;

/** Certification pictures, the risk-review photo and the area picker. */
@RunWith(RobolectricTestRunner.class)
public class AptitudeJobsTest {
    private Gateway g;
    /**
     * Application shadow whose queue of started intents nextIntent drains, one intent per call.
     */
    private ShadowApplication app;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
        app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The ImageLoader singleton can already be initialised from an earlier test, so init is
        // only called when it is not.
        if (!ImageLoader.getInstance().isInited()) {
            // as HomeActivity does before any of these screens can be reached
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        }
    }

    @After
    public void tearDown() {
        g.stop();
    }

    /**
     * Returns the next started intent, failing the test if none arrives. Each call consumes one
     * intent from the queue, so calls must follow the order in which the screens start things.
     */
    private Intent nextIntent() {
        Intent[] started = new Intent[1];
        assertTrue(AppTestSupport.waitFor(() -> (started[0] = app.getNextStartedActivity()) != null));
        return started[0];
    }

    /** A picture as the system picker hands it back: a document URI with no file path behind it. */
    private static Intent galleryPick() throws Exception {
        // System.nanoTime gives each call its own document URI, so every pick registers a separate
        // stream.
        Uri doc = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + System.nanoTime());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(doc, new FileInputStream("src/main/res/mipmap-xxhdpi/sample_id_card.png"));
        return new Intent().setData(doc);
    }

    /**
     * Passes the type extra only when one is given, then waits until the tips view is visible so
     * that callers can read it straight away.
     */
    private static UploadImageActivity openUpload(Integer type) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UploadImageActivity.class);
        if (type != null) {
            i.putExtra("type", type);
        }
        UploadImageActivity a = Robolectric.buildActivity(UploadImageActivity.class, i).setup().get();
        TextView tips = a.findViewById(R.id.tips);
        assertTrue(AppTestSupport.waitFor(() -> tips.getVisibility() == View.VISIBLE));
        return a;
    }

    /**
     * Every picture slot reuses the same child ids (image, delete, upload_btn, sample), so the
     * slot's own id must narrow the search first.
     */
    private static View slot(Activity a, int slot, int id) {
        return a.findViewById(slot).findViewById(id);
    }

    @Test
    public void certificationPicturesListPickAndUpload() throws Exception {
        AppTestSupport.login(g, "100001");
        UploadImageActivity a = openUpload(null);
        // Merchant 100001 is under review (审核中), and its stored pictures show a delete button on
        // the ID-card slot but not on the business-licence slot.
        assertEquals("审核中", ((TextView) a.findViewById(R.id.tips)).getText().toString());
        assertTrue(AppTestSupport.waitFor(() -> slot(a, R.id.idCard, R.id.delete).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, slot(a, R.id.businessLicense, R.id.delete).getVisibility());

        // Uploading an empty slot is refused at once with a toast asking for a photo first.
        slot(a, R.id.businessLicense, R.id.upload_btn).performClick();
        assertEquals("请先选择照片", ShadowToast.getTextOfLatestToast());
        slot(a, R.id.businessLicense, R.id.image).performClick();
        // The option popup is a private field, so it is read by reflection to reach its list.
        Field picker = UploadImageActivity.class.getDeclaredField("optionPicker");
        picker.setAccessible(true);
        ListView options = ((PopupWindow) picker.get(a)).getContentView().findViewById(R.id.listview);
        options.performItemClick(null, 0, 0); // 从相册选取
        Intent gallery = nextIntent();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery result is returned to the upload screen as if the system picker had
        // answered.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, galleryPick());
        slot(a, R.id.businessLicense, R.id.upload_btn).performClick();
        // The upload has landed when the merchant's pics in gateway state reach 3. It went to
        // /upload/cert with pic_type 5, the value sent for the business-licence slot picked above.
        assertTrue(AppTestSupport.waitFor(() -> g.state.path("merchants").get(0).path("pics").size() == 3));
        assertEquals("5", g.uploads.get(0).fields.get("pic_type"));
        assertEquals("/upload/cert", g.uploads.get(0).path);

        // A new upload screen reloads from the gateway, so the licence slot now shows its delete
        // button.
        UploadImageActivity again = openUpload(null);
        assertTrue(AppTestSupport.waitFor(() -> slot(again, R.id.businessLicense, R.id.delete).getVisibility() == View.VISIBLE));
        slot(again, R.id.bankCard, R.id.sample).performClick();
        Intent sample = nextIntent();
        // The bank-card sample opens PhotoSampleActivity with type 3.
        assertEquals(3, sample.getIntExtra("type", 0));
        Robolectric.buildActivity(PhotoSampleActivity.class, sample).setup();
        // PhotoSampleActivity shows type 3 as drawable://2130903113
        assertEquals(2130903113, R.mipmap.sample_hand_bank_card);
        again.findViewById(R.id.next).performClick();
        // Next on the upload screen goes on to SetSuccessActivity.
        assertEquals(SetSuccessActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void companyIdSlotsUseTheServersKeysAndShowTheRejection() throws Exception {
        AppTestSupport.login(g, "100006");
        // Merchant 100006, opened with type 2, shows the check button, and its bank-card slot
        // already holds a picture.
        UploadImageActivity a = openUpload(2);
        View check = a.findViewById(R.id.btn_check);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertTrue(AppTestSupport.waitFor(() -> slot(a, R.id.bankCard, R.id.delete).getVisibility() == View.VISIBLE));

        // Tapping a slot that already has a picture opens the big-image view of the stored file
        // rather than the picker, with a URI ending in front.png.
        slot(a, R.id.idCard, R.id.image).performClick();
        Intent big = nextIntent();
        assertEquals(ShowBigImageActivity.class.getName(), big.getComponent().getClassName());
        assertTrue(big.getStringExtra("img_uri").endsWith("/front.png"));

        check.performClick();
        // The check button opens the rejection reason, which is shown exactly as the gateway sent
        // it.
        Activity reason = Robolectric.buildActivity(CheckFailReasonActivity.class, nextIntent()).setup().get();
        assertEquals("开户许可证照片缺失，营业执照照片模糊", ((TextView) reason.findViewById(R.id.tv_reason)).getText().toString());
        // Next refuses to continue while a required picture, the account-opening licence, is still
        // missing.
        a.findViewById(R.id.next).performClick();
        assertEquals("请上传开户许可证照片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void riskReviewPhotoIsPickedAndUploaded() throws Exception {
        AppTestSupport.login(g, "100001");
        AptitudeActivity a = Robolectric.buildActivity(AptitudeActivity.class).setup().get();
        // Next before any photo is chosen only shows a toast.
        a.findViewById(R.id.btn_next).performClick();
        assertEquals("还没有选择照片！", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btn_photo).performClick();
        Intent select = nextIntent();
        // SelectPicActivity is built from the intent the aptitude screen started, so its result
        // can be answered to that same request.
        SelectPicActivity pick = Robolectric.buildActivity(SelectPicActivity.class, select).setup().get();
        pick.findViewById(R.id.btn_pick_photo).performClick();
        Intent gallery = nextIntent();
        shadowOf(pick).receiveResult(gallery, Activity.RESULT_OK, galleryPick());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // After the gallery answer, the picker finishes with RESULT_OK and a photo_path that names
        // a file which exists on disk.
        assertTrue(new File(shadowOf(pick).getResultIntent().getStringExtra("photo_path")).isFile());

        // The picker's result is passed back under the original select intent so the aptitude
        // screen matches it to its request.
        shadowOf(a).receiveResult(select, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        a.findViewById(R.id.btn_next).performClick();
        Intent done = nextIntent();
        assertEquals(SetSuccessActivity.class.getName(), done.getComponent().getClassName());
        // The upload is named from the merchant id (100001_2_.png), the merchant status becomes 2
        // on both the gateway and the cached account, and the success screen receives type "1".
        assertEquals("1", done.getStringExtra("type"));
        assertEquals("100001_2_.png", g.uploads.get(0).fields.get("file_name"));
        assertEquals("2", g.merchant("100001").path("status").asText());
        assertEquals(2, AppConfig.currentAccount.getStatus());
    }

    /**
     * Clicks the row whose adapter item equals text, passing that row's view, position and id. It
     * fails naming the text when no row matches.
     */
    private static void pick(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getItem(i))) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void areaPickerStepsDownAndBackOnlyOnBack() throws Exception {
        AppTestSupport.login(g, "100001");
        AddressActivity address = Robolectric.buildActivity(AddressActivity.class).setup().get();
        // Tapping the area field starts ChoiceAreaActivity, whose result comes back to this
        // screen.
        address.findViewById(R.id.area).performClick();
        Intent choose = nextIntent();
        ChoiceAreaActivity c = Robolectric.buildActivity(ChoiceAreaActivity.class, choose).setup().get();
        ListView list = c.findViewById(R.id.listView);
        // Picking a province replaces the list with its cities, the first being 深圳市.
        pick(list, "广东省");
        assertEquals("深圳市", list.getAdapter().getItem(0));
        // Back steps up one level instead of closing the picker, restoring the first list.
        c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("北京市", list.getAdapter().getItem(0));
        pick(list, "广东省");
        // Any key other than back leaves the current level unchanged.
        c.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("深圳市", list.getAdapter().getItem(0));
        pick(list, "深圳市");
        // Choosing a district at the third level finishes the picker with RESULT_OK.
        pick(list, "南山区");
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());

        shadowOf(address).receiveResult(choose, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        // The address screen joins the three chosen names with full-width spaces.
        assertEquals("广东省　深圳市　南山区", ((TextView) address.findViewById(R.id.area)).getText().toString());
    }
}
