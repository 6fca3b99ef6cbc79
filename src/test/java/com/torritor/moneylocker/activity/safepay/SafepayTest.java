/*
 * Walks the safe-pay flows: opening the service, buying more checks, paying by QR through the
 * two-code pay screens, listing purchases and checks by month, and running identity checks that
 * use them up. MoneyActions.markPaid switches an order in realname_orders to paid, so each test
 * decides exactly when a payment counts. AppConfig keeps static fields that outlive a test in the
 * same JVM, so setUp resets them first. Each screen change is followed by reading the intent the
 * activity started and building that class with the same intent.
 */
package com.torritor.moneylocker.activity.safepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.twocodepay.PayRequestActivity;
import com.torritor.moneylocker.activity.twocodepay.TwoCodePayCommitDialogActivity;
import com.torritor.moneylocker.activity.twocodepay.TwoCodePayDialogActivity;
import com.torritor.moneylocker.base.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import gateway.Gateway;
import gateway.MoneyActions;

@RunWith(RobolectricTestRunner.class)
public class SafepayTest {
    private Gateway g;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
        AppTestSupport.login(g, "100001");
        // AppConfig fields are static, so values an earlier test left behind, such as the
        // autoLogin set by a QR payment, are cleared here.
        AppConfig.autoLogin = false;
        AppConfig.loginStatus = 0;
        AppConfig.retryCount = 0;
        AppConfig.safePayItems = null;
        // the QR picture goes to the public Pictures folder, with the storage permission granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folder is created up front so the QR pictures have somewhere to be saved.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    @After
    public void tearDown() {
        g.stop();
    }

    /** Builds and shows the activity the last one started, which must be of the given class. */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // Fails if nothing was started or the started activity is the wrong class, then builds it
        // with the same intent so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int sent(String action) {
        int n = 0;
        for (JsonNode r : g.requests) {
            if (action.equals(r.path("action").asText())) n++;
        }
        return n;
    }

    private JsonNode lastOrder() {
        JsonNode orders = g.state.withArray("realname_orders");
        // The last element of realname_orders; the tests use it as the order the pay screen has
        // just made.
        return orders.get(orders.size() - 1);
    }

    /** A paid order of `count` checks, paid at payTime (null: now). */
    private void paidOrder(int count, String payTime) throws Exception {
        ObjectNode o = g.state.withArray("realname_orders").addObject();
        // The id is "T" plus the array size taken after the add, so the first order is T1; the 990
        // fen amount shows as 9.90 in the purchase records.
        o.put("order_id", "T" + g.state.withArray("realname_orders").size()).put("mch_id", "100001")
                .put("count", count).put("amount", 990).put("remarks", "开通安全服务" + count + "次").put("paid", false);
        // The order is added unpaid and then marked paid through MoneyActions, as a real payment
        // would be.
        MoneyActions.markPaid(g, o.path("order_id").asText());
        if (payTime != null) {
            // This is put after the marking, so the given time is the one the order keeps.
            o.put("pay_time", payTime);
        }
    }

    /** From the pay screen: pick a way to pay; the QR order is made and the commit dialog opens. */
    private void payByQr(PayActivity pay, int button) {
        // Before any QR order exists, the confirm button opens the pay-way dialog.
        pay.findViewById(R.id.btn_comfirm).performClick();
        TwoCodePayDialogActivity dialog = next(pay, TwoCodePayDialogActivity.class);
        dialog.findViewById(button).performClick();
        assertTrue(AppTestSupport.waitFor(dialog::isFinishing));
        // Choosing a way to pay creates the QR order, saves its picture with a toast and closes
        // the dialog before the commit dialog starts.
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        next(dialog, TwoCodePayCommitDialogActivity.class);
        // Paying by QR sets the static autoLogin flag, which setUp clears for the next test.
        assertTrue(AppConfig.autoLogin);
    }

    @Test
    public void openServiceOnlyOnceTheOrderIsPaid() throws Exception {
        Activity open = Robolectric.setupActivity(OpenActivity.class);
        open.findViewById(R.id.btn_next).performClick();
        PayActivity pay = next(open, PayActivity.class);
        assertEquals("支付", text(pay, R.id.title_text));

        payByQr(pay, R.id.btn_wx_pay);
        JsonNode order = lastOrder();
        // The WeChat button gives pay_type 0, and opening the service is scheme_type 0.
        assertEquals(0, order.path("pay_type").asInt());
        assertEquals(0, order.path("scheme_type").asInt());
        assertFalse(order.path("paid").asBoolean());
        assertTrue(order.path("qr_code").asText().length() > 0);
        // The QR picture is saved under the merchant id followed by "safepay".
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "100001safepay.png").length() > 0);

        // not paid yet: the check closes with a toast and the service stays closed
        pay.findViewById(R.id.btn_comfirm).performClick();
        // Once an order exists, the same confirm button opens PayRequestActivity, which asks the
        // gateway about the order.
        PayRequestActivity check = next(pay, PayRequestActivity.class);
        assertTrue(AppTestSupport.waitFor(check::isFinishing));
        assertEquals("还没有完成付款！", ShadowToast.getTextOfLatestToast());
        // rns_flag on the current account stays 0 while the order is unpaid and becomes 1 once the
        // check finds it paid.
        assertEquals(0, AppConfig.currentAccount.getRns_flag());

        MoneyActions.markPaid(g, order.path("order_id").asText());
        pay.findViewById(R.id.btn_comfirm).performClick();
        check = next(pay, PayRequestActivity.class);
        assertTrue(AppTestSupport.waitFor(check::isFinishing));
        // A successful check closes itself and the pay screen, and starts the result screen.
        OpenResultActivity result = next(check, OpenResultActivity.class);
        assertTrue(pay.isFinishing());
        assertEquals(1, AppConfig.currentAccount.getRns_flag());
        result.findViewById(R.id.btn_use).performClick();
        MessageVerifyActivity verify = next(result, MessageVerifyActivity.class);
        // The opening order gives 10 checks.
        assertEquals("10次", text(verify, R.id.tv_safepay_left));

        // its checks used up, the prompt's 去购买 opens BuyActivity, which asks for its schemes and the count itself
        Intent none = new Intent(result, MessageVerifyActivity.class).putExtra("param_verify_left", 0);
        // Passing param_verify_left as 0 sets the count the screen starts with, so no checks have
        // to be used up first.
        MessageVerifyActivity empty = Robolectric.buildActivity(MessageVerifyActivity.class, none).setup().get();
        empty.findViewById(R.id.btn_next).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.waitFor(empty::isFinishing));
        BuyActivity buy = next(empty, BuyActivity.class);
        assertTrue(AppTestSupport.waitFor(() -> "300次\n（240.00元）".equals(text(buy, R.id.btn_safepay_scheme2))));
        assertEquals(10, AppConfig.retryCount);
    }

    @Test
    public void buySchemeCompletesOnceMarkedPaid() throws Exception {
        // One paid order of 10 checks, so the use screen shows 10 left.
        paidOrder(10, null);
        Activity use = Robolectric.setupActivity(SafepayUseActivity.class);
        assertTrue(AppTestSupport.waitFor(() -> "10".equals(text(use, R.id.tv_safepay_left))));
        use.findViewById(R.id.btn_buy).performClick();
        BuyActivity buy = next(use, BuyActivity.class);
        // Scheme 2 is 300 checks for 240.00 yuan, filled in once the gateway answers.
        assertTrue(AppTestSupport.waitFor(() -> "300次\n（240.00元）".equals(text(buy, R.id.btn_safepay_scheme2))));
        buy.findViewById(R.id.btn_safepay_scheme2).performClick();
        buy.findViewById(R.id.btn_next).performClick();
        PayActivity pay = next(buy, PayActivity.class);
        assertEquals("购买安全服务", text(pay, R.id.title_text));

        payByQr(pay, R.id.btn_ali_pay);
        // The Alipay button gives pay_type 1, and scheme 2 becomes scheme_type 2.
        assertEquals(1, lastOrder().path("pay_type").asInt());
        assertEquals(2, lastOrder().path("scheme_type").asInt());

        pay.findViewById(R.id.btn_comfirm).performClick();
        Activity check = next(pay, PayRequestActivity.class);
        // Unlike the opening flow, checking an unpaid purchase leaves the check screen open with a
        // not-yet-paid status.
        assertTrue(AppTestSupport.waitFor(() -> text(check, R.id.tv_query_status).startsWith("您尚未扫码支付")));

        MoneyActions.markPaid(g, lastOrder().path("order_id").asText());
        pay.findViewById(R.id.btn_comfirm).performClick();
        Activity check2 = next(pay, PayRequestActivity.class);
        // Once the order is marked paid, a new check reports the purchase as done.
        assertTrue(AppTestSupport.waitFor(() -> "支付安全购买成功".equals(text(check2, R.id.tv_query_status))));
    }

    @Test
    public void purchaseRecordsPageToTheEndAndKeepThePickedMonth() throws Exception {
        // 25 current orders make a page of 20 and a page of 5, and one older order is alone in its
        // month.
        for (int i = 0; i < 25; i++) {
            paidOrder(10, null);
        }
        paidOrder(100, "2020-05-03 08:00:00");
        Activity a = Robolectric.setupActivity(BuyRecordActivity.class);
        ListView list = a.findViewById(R.id.listview);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() >= 20));
        // There is no footer item here, so position 19 is the last row of page 1, and reaching it
        // asks for page 2.
        list.setSelection(19);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 25));
        list.setSelection(24);
        // The wait gives a third request time to arrive if one were sent.
        long until = System.currentTimeMillis() + 300;
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(2, sent("realname_service_pay_record")); // the last page switched load-more off

        // Months are 0-based as DatePicker expects, so 4 is the fifth month of 2020, which holds
        // only the older order, shown as 9.90.
        pickMonth(a, 2020, 4);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 1));
        TextView fee = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_fee);
        assertEquals("9.90", fee.getText().toString());

        AppTestSupport.refresh(a.findViewById(R.id.swipe_layout));
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 1 && !((SwipeRefreshLayout) a.findViewById(R.id.swipe_layout)).isRefreshing()));
        JsonNode last = g.requests.get(g.requests.size() - 1);
        // A pull-to-refresh keeps the picked month in its request.
        assertEquals("2020-05", last.path("data").path("month").asText());
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_layout);

        // a month without purchases: the list empties and its refresh ends
        pickMonth(a, 2020, 5);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 0));
        // Refreshing an empty month must still stop the spinner.
        AppTestSupport.refresh(a.findViewById(R.id.swipe_layout));
        assertTrue(AppTestSupport.waitFor(() -> !swipe.isRefreshing()));

        // back to this month: paging works again, and a next page that failed on the network is asked for again
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is 0-based too, so it goes straight to pickMonth.
        pickMonth(a, now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() >= 20));
        // With the gateway stopped, the page 2 request fails on the network.
        g.stop();
        list.setSelection(19);
        long until2 = System.currentTimeMillis() + 300;
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > until2);
        // The orders are added to the new gateway, and its first logged request is the retried
        // page.
        g = AppTestSupport.startGateway();
        AppTestSupport.login(g, "100001");
        for (int i = 0; i < 25; i++) {
            paidOrder(10, null);
        }
        list.setSelection(19);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 25));
        // The retry asks for page 2 again rather than starting over at page 1.
        assertEquals(2, g.requests.get(0).path("data").path("page").asInt());
    }

    private void pickMonth(Activity a, int year, int month) {
        // Opens the month picker, sets the given year and 0-based month on day 1 and confirms,
        // which reloads the list for that month.
        a.findViewById(R.id.btn_date).performClick();
        PopupWindow picker = shadowOf(a.getApplication()).getLatestPopupWindow();
        ((DatePicker) picker.getContentView().findViewById(R.id.datePicker)).updateDate(year, month, 1);
        picker.getContentView().findViewById(R.id.completion).performClick();
    }

    @Test
    public void verifyUsesOneCheckAndIsRecorded() throws Exception {
        paidOrder(10, null);
        Activity use = Robolectric.setupActivity(SafepayUseActivity.class);
        assertTrue(AppTestSupport.waitFor(() -> "10".equals(text(use, R.id.tv_safepay_left))));
        use.findViewById(R.id.btn_use).performClick();
        MessageVerifyActivity verify = next(use, MessageVerifyActivity.class);

        // The three checks should pass, not pass and fail; the second differs from the first in
        // name and the third in id number.
        String[][] people = {{"张三", "440301199001011234", "认证通过"}, {"李五", "440301199001011234", "认证不通过"},
                {"张三", "440301199001011235", "认证失败"}};
        for (String[] p : people) {
            ((EditText) verify.findViewById(R.id.edt_name)).setText(p[0]);
            ((EditText) verify.findViewById(R.id.edt_cert_id)).setText(p[1]);
            verify.findViewById(R.id.btn_next).performClick();
            // The result screen starts only after the gateway answers; peek leaves the intent in
            // place for next to take.
            assertTrue(AppTestSupport.waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null));
            assertEquals(p[2], text(next(verify, VerifyResultActivity.class), R.id.tv_safepay_result_text));
        }
        // passed and not passed use one each; a failed check does not
        Activity use2 = Robolectric.setupActivity(SafepayUseActivity.class);
        // 10 minus the two checks that count leaves 8.
        assertTrue(AppTestSupport.waitFor(() -> "8".equals(text(use2, R.id.tv_safepay_left))));

        Activity records = Robolectric.setupActivity(VerifyRecordActivity.class);
        ListView list = records.findViewById(R.id.listview);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 3));
        // The first check is in the last of the three rows, so the newest checks come first.
        TextView result = list.getAdapter().getView(2, null, list).findViewById(R.id.tv_result);
        assertEquals("认证通过", result.getText().toString());

        // a month without checks: the list empties and its refresh ends, as does a refresh that fails on the network
        pickMonth(records, 2020, 5);
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 0));
        SwipeRefreshLayout swipe = records.findViewById(R.id.swipe_layout);
        AppTestSupport.refresh(records.findViewById(R.id.swipe_layout));
        assertTrue(AppTestSupport.waitFor(() -> !swipe.isRefreshing()));
        // With the gateway stopped the refresh fails, and the spinner must still stop.
        g.stop();
        AppTestSupport.refresh(records.findViewById(R.id.swipe_layout));
        assertTrue(AppTestSupport.waitFor(() -> !swipe.isRefreshing()));
    }

    @Test
    public void verifyRefusesEmptyFieldsAndAsksToBuyWhenNoneLeft() throws Exception {
        Activity use = Robolectric.setupActivity(SafepayUseActivity.class);
        // No orders were added, so 0 checks are left and the use button answers with a prompt to
        // buy.
        assertTrue(AppTestSupport.waitFor(() -> "0".equals(text(use, R.id.tv_safepay_left))));
        use.findViewById(R.id.btn_use).performClick();
        assertEquals("剩余可用次数为0，请点击购买", ShadowToast.getTextOfLatestToast());

        // Starting the check screen directly with a count of 1 lets the form be sent even though
        // the gateway has no checks left.
        Intent intent = new Intent(use, MessageVerifyActivity.class).putExtra("param_verify_left", 1);
        MessageVerifyActivity verify = Robolectric.buildActivity(MessageVerifyActivity.class, intent).setup().get();
        verify.findViewById(R.id.btn_next).performClick();
        // An empty name is refused first, and then an empty id number, each with its own toast.
        assertEquals("请输入名称！", ShadowToast.getTextOfLatestToast());
        ((EditText) verify.findViewById(R.id.edt_name)).setText("张三");
        verify.findViewById(R.id.btn_next).performClick();
        assertEquals("请输入身份证号码！", ShadowToast.getTextOfLatestToast());
        // the screen's count is stale: the stand-in refuses a check when none is left
        ((EditText) verify.findViewById(R.id.edt_cert_id)).setText("440301199001011234");
        verify.findViewById(R.id.btn_next).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "剩余认证次数不足，请购买".equals(ShadowToast.getTextOfLatestToast())));
        // A refused check leaves no record in realname_verifies.
        assertEquals(0, g.state.withArray("realname_verifies").size());
    }
}
