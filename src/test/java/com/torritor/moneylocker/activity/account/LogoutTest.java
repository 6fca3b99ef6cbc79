/*
 * Checks that logging out from AboutActivity finishes every open screen, starts LoginActivity, and
 * leaves no login behind, so that the next app start routes to login again. Before each test a
 * Gateway is started and merchant 100001 is logged in; the gateway is stopped afterwards.
 */
package com.torritor.moneylocker.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torritor.moneylocker.AppTestSupport;
import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.account.password.PasswordTypeActivity;
import com.torritor.moneylocker.activity.main.AboutActivity;
import com.torritor.moneylocker.activity.main.PrepareActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import gateway.Gateway;

/** Log out from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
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

    @Test
    public void logoutClosesEveryScreenAndTheNextStartAsksForLogin() {
        // The application shadow queues intents started by any activity, so the login start is
        // found whichever screen issues it.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // A second open screen shows that logout finishes screens other than the one whose button
        // was clicked.
        Activity passwords = Robolectric.buildActivity(PasswordTypeActivity.class).setup().get();
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.btn_logout).performClick();
        assertTrue(passwords.isFinishing());
        assertTrue(about.isFinishing());
        Intent[] started = new Intent[1];
        // The login screen may be started after the click returns, so it is polled for instead of
        // read at once.
        assertTrue(AppTestSupport.waitFor(() -> (started[0] = app.getNextStartedActivity()) != null));
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());

        // A fresh start after logout must route to login rather than to the tabs.
        Robolectric.buildActivity(PrepareActivity.class).setup();
        Intent next = app.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
