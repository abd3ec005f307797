/*
 * Fetches purchase data once per process when App.isPurchaseCheckEnabled allows it, and joins the
 * developerPayload of every purchase into ownedPayloads. It then starts OwnershipChecker on its
 * own thread to test those payloads against the account email hashes. Any failure, including a
 * purchase without a payload, is caught and ends the run without starting the checker.
 */
package com.nornezo.app;

import android.os.Bundle;

import com.nornezo.App;

import java.util.ArrayList;

import org.json.JSONObject;

final class PurchaseHistoryWorker extends Thread
{
    private PremiumBilling o;

    PurchaseHistoryWorker(PremiumBilling x)
    {
        o = x;
    }


    @Override
    public final void run()
    {
        try
        {
            if (App.isPurchaseCheckEnabled() && !o.historyQueried)
            {
                // The flag is set before the query, so a query that fails or throws is not retried
                // in this process.
                o.historyQueried = true;

                Bundle ownedItems;
                Thread.sleep(99);

                ownedItems = o.billingService.getPurchases(3, o.packageName, "inapp", null);
                final int responseCode = ownedItems.getInt("RESPONSE_CODE");
                String payload;
                if (responseCode == 0)
                {
                    final ArrayList jsonData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    // Reset before the loop; payloads are joined with no separator, so "p1" and
                    // "p2" give "p1p2", which OwnershipChecker searches by substring.
                    o.ownedPayloads = "";
                    for (int i = 0; i < jsonData.size(); ++i)
                    {
                        final String line = (String) jsonData.get(i);
                        final JSONObject jo = new JSONObject(line);
                        payload = jo.getString("developerPayload");
                        o.ownedPayloads += payload;
                    }
                    // Started only after a successful response, and with start(), so the check
                    // runs apart from this worker.
                    new OwnershipChecker(o).start();
                }
                else
                    new StringBuilder("HistoryDoer request failed: ").append(responseCode);
            }
        }
        catch (Exception e)
        {
            new StringBuilder(" *** ex_OwnedDoer_run: ").append(e.getMessage());
        }
    }
}
