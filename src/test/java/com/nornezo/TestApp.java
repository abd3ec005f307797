/*
 * Resets the host's shared state and the premium billing singleton before the real App.onCreate
 * runs, so each Robolectric test starts as a fresh process. It also routes the billing service's
 * bind intent to an UnpaidBillingService, which is kept in a static field so tests can drive
 * purchases.
 */
package com.nornezo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.UnpaidBillingService;

import java.lang.reflect.Field;

/**
 * The app as the host starts it in each test: a fresh process state, with Google Play's billing
 * stand-in installed for the app to bind.
 */
public class TestApp extends App {
    public static UnpaidBillingService billing;

    @Override
    public void onCreate() {
        try {
            Host.reset();
            // Reflection clears PremiumBilling.instance to null and historyQueried to false, so a
            // connection or purchase-history query from an earlier test is never reused.
            for (String name : new String[] {"instance", "historyQueried"}) {
                Field f = Class.forName("com.nornezo.app.PremiumBilling").getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, name.equals("instance") ? null : false);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The service is registered before super.onCreate, so a bind made while the app starts
        // already resolves to it.
        billing = new UnpaidBillingService(this);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        super.onCreate();
    }
}
