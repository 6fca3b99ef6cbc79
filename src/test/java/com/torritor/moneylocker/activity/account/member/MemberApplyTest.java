/*
 * Walks the VIP upgrade from agreement to payment to confirmation. MemberApplyActivity refuses to
 * go on until the agreement is ticked, offers a rate page, then hands off to the pay dialog and
 * the commit dialog, which put an order into the gateway state. The upgrade is then queried
 * through PayRequestActivity twice, once while the order is unpaid and once after the gateway
 * marks it paid. Before each test a gateway is started, merchant 100001 is logged in and storage
 * permissions are granted.
 */
package com.torritor.moneylocker.activity.account.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.merchant.SettlementDescription2Activity;
import com.torritor.moneylocker.activity.twocodepay.PayRequestActivity;
import com.torritor.moneylocker.activity.twocodepay.TwoCodePayCommitDialogActivity;
import com.torritor.moneylocker.activity.twocodepay.TwoCodePayDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import gateway.AccountActions;
import gateway.Gateway;

/** VIP membership: agreement, pay code, and the upgrade that waits for the payment. */
@RunWith(RobolectricTestRunner.class)
public class MemberApplyTest {
    private Gateway g;
    /**
     * Application shadow whose queue of started intents nextIntent drains in order.
     */
    private ShadowApplication app;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
        AppTestSupport.login(g, "100001");
        app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        g.stop();
    }

    /**
     * Returns the next started intent and fails if none arrives; each call consumes one intent, so
     * calls follow the order screens start them.
     */
    private Intent nextIntent() {
        Intent[] started = new Intent[1];
        assertTrue(AppTestSupport.waitFor(() -> (started[0] = app.getNextStartedActivity()) != null));
        return started[0];
    }

    /** PayRequestActivity as the paid button opens it: true when it shows the upgrade done. */
    private boolean query(ActivityController<MemberApplyActivity> apply) {
        // Clicks the paid button, builds the PayRequestActivity it starts, and waits until that
        // screen either finishes or shows the success text 开通成功. It returns true only in the
        // success case, since a finished screen means the query did not succeed.
        apply.get().findViewById(R.id.btn_comfirm).performClick();
        Intent i = nextIntent();
        assertEquals(PayRequestActivity.class.getName(), i.getComponent().getClassName());
        Activity q = Robolectric.buildActivity(PayRequestActivity.class, i).setup().get();
        TextView status = q.findViewById(R.id.tv_query_status);
        assertTrue(AppTestSupport.waitFor(() -> q.isFinishing() || "开通成功".equals(status.getText().toString())));
        return !q.isFinishing();
    }

    @Test
    public void upgradeStaysUnpaidUntilThePaymentIsMade() throws Exception {
        // The controller is kept so the screen can later be paused and resumed.
        ActivityController<MemberApplyActivity> apply = Robolectric.buildActivity(MemberApplyActivity.class).setup();
        MemberApplyActivity a = apply.get();
        a.findViewById(R.id.btn_comfirm).performClick();
        assertEquals("请先阅读并同意VIP会员升级协议", ShadowToast.getTextOfLatestToast());
        // the title button shows the VIP member rates
        ViewGroup title = a.findViewById(R.id.title_layout);
        // The title button is taken as the last child of the title layout.
        title.getChildAt(title.getChildCount() - 1).performClick();
        Intent rates = nextIntent();
        assertEquals(SettlementDescription2Activity.class.getName(), rates.getComponent().getClassName());
        // The rate page opens with type 2.
        assertEquals(2, rates.getIntExtra("type", 0));
        ((CheckBox) a.findViewById(R.id.agreement_ck)).setChecked(true);
        a.findViewById(R.id.btn_comfirm).performClick();

        Intent pay = nextIntent();
        assertEquals(1, pay.getIntExtra("param_business", 0));
        // The pay dialog is built from the intent the apply screen started; its btn_wx_pay button
        // leads to the commit dialog.
        Activity dialog = Robolectric.buildActivity(TwoCodePayDialogActivity.class, pay).setup().get();
        dialog.findViewById(R.id.btn_wx_pay).performClick();
        Intent commit = nextIntent();
        assertEquals(TwoCodePayCommitDialogActivity.class.getName(), commit.getComponent().getClassName());
        Robolectric.buildActivity(TwoCodePayCommitDialogActivity.class, commit).setup();
        // Building the commit dialog created the order; the first entry of vip_orders is this
        // upgrade, recorded with pay_type 0 and not yet paid.
        JsonNode order = g.state.withArray("vip_orders").get(0);
        assertEquals(0, order.path("pay_type").asInt());
        assertFalse(order.path("paid").asBoolean());

        // Pausing and resuming refreshes the apply screen, after which its button reads 已完成支付 and
        // opens the query screen.
        apply.pause().resume();
        assertEquals("已完成支付", ((Button) a.findViewById(R.id.btn_comfirm)).getText().toString());
        assertFalse(query(apply));
        // While the order is unpaid, the query finishes its screen and toasts 尚未支付.
        assertEquals("尚未支付", ShadowToast.getTextOfLatestToast());

        // Marking the order paid on the gateway lets the next query succeed and raises the
        // merchant's mch_level to 1.
        AccountActions.markVipPaid(g, order.path("order_id").asText());
        assertTrue(query(apply));
        assertEquals(1, g.merchant("100001").path("mch_level").asInt());
    }
}
