/*
 * Hands the bound billing service to PremiumBilling: on connect it stores the service stub in the
 * shared instance and runs the owned-items and purchase-history workers, and on disconnect it
 * clears the stub.
 */
package com.nornezo.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

final class BillingServiceConnection implements ServiceConnection
{
    private PremiumBilling o;

    BillingServiceConnection(PremiumBilling x)
    {
        o = x;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        o.billingService = IInAppBillingService.Stub.asInterface(service);
        // Both workers are called through run(), not start(), so they execute one after the other
        // on this callback's thread, owned items first.
        new OwnedItemsWorker(o).run(); // retrieve a list of user's owned stuff
        new PurchaseHistoryWorker(o).run();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Later users of billingService must expect null again after this point.
        o.billingService = null;
    }
}
