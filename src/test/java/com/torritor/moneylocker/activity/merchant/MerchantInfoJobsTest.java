/*
 * Drives the merchant info, address and card binding screens against the gateway, checking both
 * the views and the merchant record the gateway holds afterwards. Fields are edited in place: one
 * click switches a field to editing, typing sets its text, and a second click sends it, after
 * which the label returns. Area picking is simulated by handing ChoiceAreaActivity's result back
 * to the activity that asked. The activation tests log in the inactive merchant 100003 and expect
 * its status to become 1 both locally and on the gateway.
 */
package com.torritor.moneylocker.activity.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.aptitude.ChoiceAreaActivity;
import com.torritor.moneylocker.activity.account.password.SetSuccessActivity;
import com.torritor.moneylocker.activity.main.MerchantActivity;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.helper.MerchantInfoLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import gateway.Gateway;

/** Jobs 1-3 of the merchant issue: basic info, postal address, activation. */
@RunWith(RobolectricTestRunner.class)
public class MerchantInfoJobsTest {
    private Gateway g;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
    }

    @After
    public void tearDown() {
        g.stop();
    }

    /**
     * Reads a TextView's text by id within an activity.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The same lookup inside a given view, such as a dialog or a list row.
     */
    static String text(View container, int id) {
        return ((TextView) container.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, which runs the view's text watchers just as typing would.
     */
    static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    /** Picks an area as ChoiceAreaActivity hands it back. */
    static void pickArea(Activity a, String province, String city, String district) {
        // The area field opens ChoiceAreaActivity; the started Intent is taken off the queue and
        // checked.
        a.findViewById(R.id.area).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ChoiceAreaActivity.class.getName(), started.getComponent().getClassName());
        // receiveResult delivers RESULT_OK with province, city and district extras to
        // onActivityResult, as if a choice had been made.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("province", province).putExtra("city", city).putExtra("district", district));
    }

    @Test
    public void merchantInfoShowsMaskedOwnerAndSavesTheShortName() throws Exception {
        AppTestSupport.login(g, "100001");
        Activity a = Robolectric.setupActivity(MerchantInfoActivity.class);
        // The merchant number appears once the info reply is in.
        assertTrue(AppTestSupport.waitFor(() -> "100001".equals(text(a, R.id.merchantNum))));
        assertEquals("好味小吃", text(a, R.id.merchantName));
        // Owner details come back masked: the name keeps its last character, the ID number its
        // first and last four, the mobile its first three and last four.
        assertEquals("*三", text(a, R.id.name));
        assertEquals("4403****1234", text(a, R.id.idNum));
        assertEquals("138****0001", text(a, R.id.mobile));
        assertEquals(View.GONE, a.findViewById(R.id.agent_name_layout).getVisibility());

        // The first click makes the field editable and relabels the button; the second click sends
        // the new name.
        a.findViewById(R.id.modifyMerchantName).performClick();
        assertEquals("保存", text(a, R.id.modifyMerchantName));
        type(a, R.id.merchantName, "好味小吃总店");
        a.findViewById(R.id.modifyMerchantName).performClick();
        // The label only returns to its edit state after the reply, so it marks the save as done.
        assertTrue(AppTestSupport.waitFor(() -> "修改".equals(text(a, R.id.modifyMerchantName))));
        // The short name is stored as mch_abbr on the gateway, copied into the cached account, and
        // shown by a freshly built merchant centre.
        assertEquals("好味小吃总店", g.merchant("100001").path("mch_abbr").asText());
        assertEquals("好味小吃总店", AppConfig.currentAccount.getMch_name());
        Activity centre = Robolectric.setupActivity(MerchantActivity.class);
        assertEquals("好味小吃总店", text(centre, R.id.tv_mch_name));

        assertEquals(View.VISIBLE, a.findViewById(R.id.modifyType).getVisibility());
        a.findViewById(R.id.modifyType).performClick();
        type(a, R.id.type, "快餐");
        a.findViewById(R.id.modifyType).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "修改".equals(text(a, R.id.modifyType))));
        // The category is saved the same way, into mch_mcc.
        assertEquals("快餐", g.merchant("100001").path("mch_mcc").asText());
    }

    @Test
    public void blankShortNameOrCategoryIsRefused() {
        AppTestSupport.login(g, "100001");
        Activity a = Robolectric.setupActivity(MerchantInfoActivity.class);
        assertTrue(AppTestSupport.waitFor(() -> "100001".equals(text(a, R.id.merchantNum))));

        a.findViewById(R.id.modifyMerchantName).performClick();
        // A single space is refused like an empty name, so blank input counts as empty.
        type(a, R.id.merchantName, " ");
        a.findViewById(R.id.modifyMerchantName).performClick();
        assertEquals("商户简称不能为空", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.modifyType).performClick();
        type(a, R.id.type, "");
        a.findViewById(R.id.modifyType).performClick();
        assertEquals("主营类目不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressIsSavedJoinedAndShownAgain() throws Exception {
        AppTestSupport.login(g, "100001");
        Activity a = Robolectric.setupActivity(AddressActivity.class);
        assertTrue(AppTestSupport.waitFor(() -> "科技园路1号".equals(text(a, R.id.detailAddress))));
        // The stored area is shown with full-width spaces between its parts, and the save button
        // stays hidden until editing starts.
        assertEquals("广东省　深圳市　南山区", text(a, R.id.area));
        assertEquals(View.GONE, a.findViewById(R.id.next).getVisibility());

        ViewGroup title = a.findViewById(R.id.title_layout);
        title.getChildAt(title.getChildCount() - 1).performClick(); // 修改
        pickArea(a, "广东省", "广州市", "天河区");
        // The trailing space in the detail address is dropped when saving.
        type(a, R.id.detailAddress, "体育西路3号 ");
        a.findViewById(R.id.next).performClick();
        assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null // the "保存成功" message
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage_tv) != null));
        // The address is saved as one field joining province, city, district and detail with
        // underscores.
        assertEquals("广东省_广州市_天河区_体育西路3号", g.merchant("100001").path("mch_addr").asText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the "保存成功" dialog closes itself
        // Once the dialog has closed, the screen finishes.
        assertTrue(a.isFinishing());

        Activity again = Robolectric.setupActivity(AddressActivity.class);
        assertTrue(AppTestSupport.waitFor(() -> "体育西路3号".equals(text(again, R.id.detailAddress))));
        // Reopening splits the stored field back into the area and detail views.
        assertEquals("广东省　广州市　天河区", text(again, R.id.area));
    }

    @Test
    public void personalActivationBindsTheCardAndLeavesStatus5() throws Exception {
        AppTestSupport.login(g, "100003");
        Activity a = Robolectric.setupActivity(BindCardActivity.class);
        // One-element array so the lambda can pass the status back out.
        String[] status = new String[1];
        MerchantInfoLoader.loadMerchant(a, m -> status[0] = m.getStatus()); // as home does before
        // Status 5 marks the merchant as not yet activated.
        assertTrue(AppTestSupport.waitFor(() -> "5".equals(status[0])));
        type(a, R.id.name, "赵六");
        type(a, R.id.idnum, "440301199303033456");
        type(a, R.id.cardNum, "6222020000003456");
        // Next stays disabled while the mobile, area and detail fields are still empty.
        assertFalse(a.findViewById(R.id.next).isEnabled());
        type(a, R.id.mobile, "13800000003");
        pickArea(a, "广东省", "深圳市", "罗湖区");
        type(a, R.id.detailAddress, "东门路8号");
        assertTrue(a.findViewById(R.id.next).isEnabled());
        a.findViewById(R.id.next).performClick();

        // On success the screen finishes and opens SetSuccessActivity.
        assertTrue(AppTestSupport.waitFor(() -> a.isFinishing()));
        assertEquals(SetSuccessActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Status becomes 1 in the cached account and on the gateway, which stores the card with
        // its number and a bank name.
        assertEquals(1, AppConfig.currentAccount.getStatus());
        assertEquals("1", g.merchant("100003").path("status").asText());
        assertEquals("中国工商银行", g.merchant("100003").path("card").path("bank_name").asText());
        assertEquals("6222020000003456", g.merchant("100003").path("card").path("cardid").asText());
        // Loading the merchant again confirms status 1 from the gateway.
        MerchantInfoLoader.loadMerchant(a, m -> status[0] = m.getStatus());
        assertTrue(AppTestSupport.waitFor(() -> "1".equals(status[0])));
    }

    @Test
    public void companyActivationMakesACompanyMerchant() throws Exception {
        AppTestSupport.login(g, "100003");
        Activity a = Robolectric.setupActivity(BindCardActivity.class);
        // Choosing company opens BindCardForCompanyActivity, which is then built from the started
        // Intent.
        a.findViewById(R.id.type_company).performClick();
        Intent company = shadowOf(a).getNextStartedActivity();
        Activity c = Robolectric.buildActivity(BindCardForCompanyActivity.class, company).setup().get();
        type(c, R.id.name, "赵六");
        type(c, R.id.idnum, "440301199303033456");
        type(c, R.id.cardName, "新开水果店有限公司");
        type(c, R.id.cardNum, "6217000000007777");
        type(c, R.id.license, "440300000000003");
        pickArea(c, "广东省", "深圳市", "罗湖区");
        type(c, R.id.detailAddress, "东门路9号");
        c.findViewById(R.id.next).performClick();

        assertTrue(AppTestSupport.waitFor(() -> c.isFinishing()));
        // Company activation sets mch_type 2 and status 1, and the gateway stores the card name as
        // truename and the licence number as license_id.
        assertEquals(2, AppConfig.currentAccount.getMch_type());
        assertEquals(1, AppConfig.currentAccount.getStatus());
        assertEquals(2, g.merchant("100003").path("mch_type").asInt());
        assertEquals("新开水果店有限公司", g.merchant("100003").path("card").path("truename").asText());
        assertEquals("440300000000003", g.merchant("100003").path("license_id").asText());
    }
}
