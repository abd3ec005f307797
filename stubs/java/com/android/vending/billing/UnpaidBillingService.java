/*
 * Stand-in for Google Play's billing service (not rebuilt here). It answers unpaid: no owned
 * items, and a purchase flow that ends cancelled. A host binds it for the intent
 * com.android.vending.billing.InAppBillingService.BIND (Robolectric's ShadowApplication
 * setComponentNameAndServiceForBindService). Only a test's own call of answerPaid() makes the
 * purchase end paid.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class UnpaidBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private final Context context;
    private boolean paid = false;
    // Items bought while answering paid, and their purchase data
    private final ArrayList<String> owned = new ArrayList<String>(), ownedData = new ArrayList<String>();

    public UnpaidBillingService(Context context) {
        this.context = context;
    }

    // For a test's own call only
    public void answerPaid() {
        paid = true;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent(ACTION_PURCHASE).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = new Bundle();
        // RESPONSE_CODE is always 0, even for an sku already in owned, where Play's service
        // answers 7 for an item already owned.
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        // No INAPP_DATA_SIGNATURE_LIST or continuation token is put, which Play's service also
        // returns. apiVersion, packageName, type and continuationToken are all ignored.
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
        return answer;
    }

    /**
     * Ends the purchase flow that a buy intent started: the result code and data that the
     * activity gets back. Cancelled unless answerPaid() was called; a paid item is owned from then on.
     */
    public Intent finishPurchase(Intent purchase) {
        Intent result = new Intent();
        if (!paid) {
            result.putExtra("RESPONSE_CODE", 1);
            return result.putExtra("resultCode", Activity.RESULT_CANCELED);
        }
        String data = "{\"productId\":\"" + purchase.getStringExtra("sku")
                + "\",\"purchaseToken\":\"token-" + System.nanoTime() + "\",\"developerPayload\":\""
                + purchase.getStringExtra("developerPayload") + "\"}";
        owned.add(purchase.getStringExtra("sku"));
        ownedData.add(data);
        result.putExtra("RESPONSE_CODE", 0);
        // No INAPP_DATA_SIGNATURE extra comes with the data, unlike Play's purchase result.
        result.putExtra("INAPP_PURCHASE_DATA", data);
        return result.putExtra("resultCode", Activity.RESULT_OK);
    }
}
