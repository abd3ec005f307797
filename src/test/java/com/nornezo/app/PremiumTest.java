/*
 * Runs the premium purchase through the real screens against the billing service that TestApp
 * binds. buy() opens the side menu, taps the upgrade entry, presses the Buy button, and feeds the
 * purchase intent through TestApp.billing.finishPurchase back into BuyActivity as its activity
 * result. The outcome is then checked in dialogs, App.isPremium, the stored owned items, the side
 * menu's entry count and the premium-only views. The second test reconnects billing to mimic a
 * restart.
 */
package com.nornezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.nornezo.App;
import com.nornezo.Host;
import com.nornezo.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import nornezo.live.video.stream.youtube.R;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    @Before
    public void setUp() {
        Host.addCameras();
        // Idling lets the work that app startup posted, such as binding billing, finish before the
        // test clicks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Side menu, Premium upgrade, the Buy screen's button, and the purchase flow's result
    private BuyActivity buy() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_menu_button).performClick();
        shadowOf((ListView) main.findViewById(R.id.main_panel_list)).performItemClick(0);
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        buy.findViewById(R.id.reg_btn_register_now).performClick();
        ShadowActivity.IntentForResult flow = shadowOf(buy).getNextStartedActivityForResult();
        // The Buy screen starts the purchase flow under request code 111.
        assertEquals(111, flow.requestCode);
        Intent result = TestApp.billing.finishPurchase(flow.intent);
        // The service's answer carries the result code as the extra "resultCode", and that code is
        // delivered as the activity result; 0 is used when the extra is absent.
        shadowOf(buy).receiveResult(flow.intent, result.getIntExtra("resultCode", 0), result);
        return buy;
    }

    private static int menuEntries() {
        // Builds a new MainActivity each time, so the count reflects the current premium state.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_menu_button).performClick();
        return ((ListView) main.findViewById(R.id.main_panel_list)).getAdapter().getCount();
    }

    // The stand-in answers unpaid, the user stays free
    @Test
    public void unpaidPurchase() {
        assertEquals("Purchase was not successful!", Host.dialogText(buy()));
        assertFalse(App.isPremium());
        // Free users keep all five menu entries.
        assertEquals(5, menuEntries());
        GoliveActivity golive = Robolectric.buildActivity(GoliveActivity.class).setup().get();
        assertFalse(((Switch) golive.findViewById(R.id.main_film_switch)).isEnabled());
    }

    // After a cancelled attempt, a paid answer makes premium; after a restart the
    // stored item still does, and the purchase-history audit finds the account's payload
    @Test
    public void paidPurchaseAndRestart() throws Exception {
        BuyActivity cancelled = buy();
        assertEquals("Purchase was not successful!", Host.dialogText(cancelled));
        // Dismissing the first dialog lets the next dialogText read the new one.
        Host.dismissDialog(cancelled);
        // A Google account is added so that the purchase and the later audit have an account to
        // use.
        shadowOf(android.accounts.AccountManager.get(App.context)).addAccount(new android.accounts.Account("me@example.com", "com.google"));
        // Reconnecting makes the app bind again before the service is switched to paid answers.
        PremiumBilling.disconnect();
        PremiumBilling.connect();
        TestApp.billing.answerPaid();
        assertEquals("Your purchase was successful!", Host.dialogText(buy()));
        assertTrue(App.isPremium());
        // Owned items are stored as product ids wrapped in angle brackets.
        assertTrue(App.getPref("owned_items").contains("<" + PremiumBilling.productId + ">"));

        // Mimics a restart: disconnect, drop premium and clear historyQueried so the next connect
        // queries the stored purchases again.
        PremiumBilling.disconnect();
        App.isPremium = false;
        PremiumBilling.historyQueried = false;
        PremiumBilling.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(App.isPremium());
        assertTrue(App.getPref("owned_items").contains("<" + PremiumBilling.productId + ">"));
        // Waits up to 5 seconds for the audit's "event: okay" log under the App tag.
        assertTrue(Host.waitFor(() -> org.robolectric.shadows.ShadowLog.getLogsForTag("App").stream().anyMatch(l -> l.msg.equals("event: okay")), 5));
        // Premium hides one entry, leaving four.
        assertEquals(4, menuEntries());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_premium).getVisibility());
        GoliveActivity golive = Robolectric.buildActivity(GoliveActivity.class).setup().get();
        assertTrue(((Switch) golive.findViewById(R.id.main_film_switch)).isEnabled());
    }
}
