/*
 * Checks the caching in MerchantInfoLoader and SettleCardLoader against a local gateway. Requests
 * are counted by action to show when a load goes to the network and when the cache answers it. A
 * cached merchant stays valid until needRefresh is set or another merchant logs in. A failed
 * refresh shows a toast, leaves needRefresh set and never calls back.
 */
package com.torritor.moneylocker.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fasterxml.jackson.databind.JsonNode;
import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.base.AppConfig;
import com.torritor.moneylocker.bean.DrawCard;
import com.torritor.moneylocker.bean.Merchant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import gateway.Gateway;

@RunWith(RobolectricTestRunner.class)
public class MerchantInfoLoaderTest {
    private Gateway g;
    private Activity activity;

    @Before
    public void setUp() {
        g = AppTestSupport.startGateway();
        // A bare Activity is the context for the loaders and their toasts.
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        g.stop();
    }

    private Merchant load() {
        Merchant[] result = new Merchant[1];
        MerchantInfoLoader.loadMerchant(activity, m -> result[0] = m);
        // If the callback never runs, the wait ends and null is returned.
        AppTestSupport.waitFor(() -> result[0] != null);
        return result[0];
    }

    private int sent(String action) {
        int n = 0;
        for (JsonNode r : g.requests) {
            if (action.equals(r.path("action").asText())) n++;
        }
        return n;
    }

    @Test
    public void merchantIsCachedUntilNeedRefreshOrAnotherMerchantLogsIn() throws Exception {
        AppTestSupport.login(g, "100001");
        Merchant first = load();
        assertEquals("好味小吃", first.getMch_abbr());
        assertEquals(1, first.getHas_pay_pass());
        // The first load cost exactly one mchinfo_query.
        assertEquals(1, sent("mchinfo_query"));

        // a change on the server stays unseen while the cache is valid
        g.merchant("100001").put("mch_abbr", "好味小吃二店");
        // The same instance comes back with no new request, so the server-side change stays
        // unseen.
        assertSame(first, load());
        assertEquals(1, sent("mchinfo_query"));

        // Setting the static flag forces a query; the loader clears it after a successful load.
        MerchantInfoLoader.needRefresh = true;
        assertEquals("好味小吃二店", load().getMch_abbr());
        assertFalse(MerchantInfoLoader.needRefresh);
        assertEquals(2, sent("mchinfo_query"));

        // A different merchant invalidates the cache even though needRefresh is false.
        AppTestSupport.login(g, "100002");
        assertEquals("街角便利店", load().getMch_abbr());
        assertEquals(3, sent("mchinfo_query"));
        // The new query carries the new merchant's id.
        assertEquals("100002", g.requests.get(g.requests.size() - 1).path("data").path("mch_id").asText());
    }

    @Test
    public void failedRefreshToastsKeepsNeedRefreshAndSkipsCallback() {
        AppTestSupport.login(g, "100001");
        // Filling the cache first makes the failing call a refresh rather than a first load.
        load();
        MerchantInfoLoader.needRefresh = true;
        // The gateway refuses this session id, which produces the session-expired toast.
        AppConfig.currentAccount.setSession_id("expired");

        Merchant[] result = new Merchant[1];
        MerchantInfoLoader.loadMerchant(activity, m -> result[0] = m);
        assertTrue(AppTestSupport.waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast())));
        // The callback never ran, and needRefresh stays true so the next load retries.
        assertNull(result[0]);
        assertTrue(MerchantInfoLoader.needRefresh);
    }

    @Test
    public void settleCardIsCachedPerMerchant() {
        AppTestSupport.login(g, "100001");
        DrawCard[] card = new DrawCard[1];
        SettleCardLoader.loadSettleCard(activity, c -> card[0] = c);
        AppTestSupport.waitFor(() -> card[0] != null);
        assertEquals("6225880000001234", card[0].getCardid());

        DrawCard cached = card[0];
        card[0] = null;
        // No wait is needed here: a cached card is delivered before loadSettleCard returns.
        SettleCardLoader.loadSettleCard(activity, c -> card[0] = c);
        assertSame(cached, card[0]);

        AppTestSupport.login(g, "100002");
        card[0] = null;
        SettleCardLoader.loadSettleCard(activity, c -> card[0] = c);
        AppTestSupport.waitFor(() -> card[0] != null);
        assertEquals("王五", card[0].getTruename());
        // Two queries in all, one per merchant.
        assertEquals(2, sent("settle_card_query"));
    }
}
