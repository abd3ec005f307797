/*
 * Hashes each account email with the salted double SHA-1 chain and looks for the result in the
 * payloads gathered by PurchaseHistoryWorker. It reports one of two events, depending on whether
 * any email matched, and reports nothing when no payloads were collected.
 */
package com.nornezo.app;

import com.nornezo.App;

final class OwnershipChecker extends Thread
{
    private PremiumBilling o;

    OwnershipChecker(PremiumBilling x)
    {
        o = x;
    }

    @Override
    public final void run()
    {
        if (!o.ownedPayloads.isEmpty())
        {
            boolean owned = false;
            String m;
            for (String email : o.accountEmails)
            {
                // The chain sha1Hex(salt + sha1Hex(productId + email)) is the same one
                // SignatureHashWorker uses for ownedHashes, which getBuyIntent sends with each
                // purchase.
                m        = o.sha1Hex(o.productId + email);
                m        = o.sha1Hex(o.salt + m);
                owned = o.ownedPayloads.indexOf(m) >= 0;

                if (owned)
                    break;
            }
            App.reportEvent(owned ? "okay" : "izmama");
        }
    }
}
