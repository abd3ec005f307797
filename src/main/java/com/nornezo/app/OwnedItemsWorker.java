/*
 * Asks the billing service for the in-app items the user owns, stores their product ids in the
 * "owned_items" preference, then rechecks premium status from that preference. Any failure,
 * including a null service or bundle, is caught and ends the run without touching the preference.
 */
package com.nornezo.app;

import android.os.Bundle;

import com.nornezo.App;

import java.util.ArrayList;

final class OwnedItemsWorker extends Thread
{
    private PremiumBilling o;

    OwnedItemsWorker(PremiumBilling x)
    {
        o = x;
    }

    @Override
    public final void run()
    {
        try
        {
            final Bundle ownedItems;
            ownedItems = o.billingService.getPurchases(3, o.packageName, "inapp", null);
            final int responseCode = ownedItems.getInt("RESPONSE_CODE");
            if (responseCode == 0)
            {
                final ArrayList<String> productIds = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                String pid;
                // The ids are joined as bracketed entries: ids a and b store "<a><b>", and an
                // empty list stores an empty string, replacing whatever was cached before.
                String ods = "";

                for (int i = 0; i < productIds.size(); ++i)
                {
                    pid = productIds.get(i);
                    ods = ods + "<" + pid + ">";
                    new StringBuilder("ods: ").append(i+1);
                }
                App.setPref("owned_items", ods);
                // checkPremiumOwned only ever sets App.isPremium to true, so an empty list here
                // never takes premium away.
                o.checkPremiumOwned();
            }
            else
            {
                new StringBuilder("OwnedDoer request failed: ").append(responseCode);
            }
        }
        catch (Exception e)
        {
            new StringBuilder(" *** ex_OwnedDoer_run: ").append(e.getMessage());
        }
    }
}
