/*
 * Drives ShareActivity under Robolectric against a local gateway, logged in as merchant 100001. It
 * first waits for the activity to write its QR code image into app files, then decodes the image
 * to check the referral link. Next it swaps the activity's private WeChat and Tencent fields by
 * reflection, so the share popup's clicks are captured in memory instead of leaving the process.
 * Last, it follows the rules link to ShareDescriptionActivity and compares its text with the
 * rendered HTML resource.
 */
package com.torritor.moneylocker.activity.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.mycode.MyCodeTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;

import gateway.Gateway;

/** Share for reward: the QR code and both share targets carry this merchant's link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    /**
     * A fresh gateway for each test; its base() is the prefix of every expected link.
     */
    private Gateway g;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
        // The referrer value in both expected links comes from this login.
        AppTestSupport.login(g, "100001");
    }

    @After
    public void tearDown() {
        g.stop();
    }

    /**
     * getDeclaredField only looks at the runtime class itself, so the field must be declared by
     * ShareActivity directly, or this throws NoSuchFieldException.
     */
    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void shareCarriesTheMerchantsCodeToWeChatAndQq() throws Exception {
        // setup() runs create, start and resume, which starts writing the QR image.
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class).setup().get();
        File qr = new File(a.getFilesDir(), "twoDimenCode.png");
        // The image is written asynchronously, so decoding waits until the file has content.
        assertTrue(AppTestSupport.waitFor(() -> qr.length() > 0));
        // The QR link carries only the referrer; the shared link below also carries the name.
        assertEquals(g.base() + "/registe/share.html?referrer=100001", MyCodeTest.decode(qr));

        // A one-element array lets the lambda hand the captured request back, since lambdas can
        // only capture effectively final locals.
        SendMessageToWX.Req[] wx = new SendMessageToWX.Req[1];
        set(a, "wxApi", Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("sendReq")) {
                        wx[0] = (SendMessageToWX.Req) args[0];
                    }
                    // A proxy returning null from a method with a primitive boolean result would
                    // fail on unboxing, so boolean methods answer true and all others null.
                    return m.getReturnType() == boolean.class ? true : null;
                }));
        Bundle[] qq = new Bundle[1];
        set(a, "tencent", new Tencent("qq", a) {
            @Override
            public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
                qq[0] = params;
            }
        });
        // Clicking share creates the popup held in shareDialog, so the field is read only after
        // the click.
        a.findViewById(R.id.share).performClick();
        GridView targets = ((PopupWindow) get(a, "shareDialog")).getContentView().findViewById(R.id.share_gridview);
        // Positions 0 and 2 must be the targets that reach sendReq and shareToQQ; each fills its
        // own array.
        targets.performItemClick(null, 0, 0);
        targets.performItemClick(null, 2, 2);

        // The merchant's name is URL-encoded as UTF-8 and appended after the referrer.
        String link = g.base() + "/registe/share.html?referrer=100001&name=" + URLEncoder.encode("好味小吃", "UTF-8");
        assertEquals(a.getString(R.string.app_name), wx[0].message.title);
        assertEquals(a.getString(R.string.shareDescription), wx[0].message.description);
        assertEquals(link, ((WXWebpageObject) wx[0].message.mediaObject).webpageUrl);
        assertEquals(SendMessageToWX.Req.WXSceneSession, wx[0].scene);
        assertEquals(a.getString(R.string.app_name), qq[0].getString(QQShare.SHARE_TO_QQ_TITLE));
        assertEquals(link, qq[0].getString(QQShare.SHARE_TO_QQ_TARGET_URL));

        a.findViewById(R.id.rebate_regulation).performClick();
        // The rules click only records a start intent on the shadow application, so the next
        // activity is built from that intent.
        Activity rules = Robolectric.buildActivity(ShareDescriptionActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // fromHtml drops the markup, so the comparison is between plain texts.
        assertEquals(Html.fromHtml(a.getString(R.string.share_description)).toString(),
                ((TextView) rules.findViewById(R.id.description_textView1)).getText().toString());
    }
}
