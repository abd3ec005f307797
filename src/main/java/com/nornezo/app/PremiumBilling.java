/*
 * Holds the single billing instance for the premium product. connect binds the Play billing
 * service, applies the cached owned-items preference and gathers account names that look like
 * email addresses; the connection callback then fills billingService and runs the workers.
 * Purchase results are written to preferences, and getBuyIntent asks the service for a purchase
 * flow that carries ownedHashes as its payload. Premium status lives in App.isPremium, and code
 * here only ever sets it to true.
 */
package com.nornezo.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;

import com.android.vending.billing.IInAppBillingService;
import com.nornezo.App;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class PremiumBilling
{
    /**
     * Created lazily by connect and cleared by disconnect; getInstance calls connect first, so it
     * returns a live instance.
     */
    private static PremiumBilling instance;

    static String          salt                    = "1946";
    /**
     * The same id is used by the buy request, the substring test in checkPremiumOwned and the
     * email hash chain, so changing it affects all three.
     */
    static String          productId               = "livist_premium_1";
    /**
     * PurchaseHistoryWorker sets this before its query, so history is requested at most once per
     * process, even across reconnects, because the field is static.
     */
    static boolean         historyQueried          = false;
    /**
     * Filled by loadAccountEmails with only the account names that match the email pattern.
     */
    public static ArrayList<String> accountEmails          = new ArrayList<String>();
    /**
     * Stays null until the service connection arrives and becomes null again after it drops.
     */
    IInAppBillingService   billingService;

    String packageName;
    private  BillingServiceConnection     connection;
    /**
     * Bracketed hashes built by SignatureHashWorker, one per account email, sent as the payload of
     * buy requests.
     */
    String                                ownedHashes;
    /**
     * Developer payloads from purchase history joined without separators, searched by
     * OwnershipChecker.
     */
    String                                ownedPayloads;


    private PremiumBilling()
    {
        packageName    = "";
        ownedHashes    = "";
        ownedPayloads  = "";
        new ArrayList<String>();
    }

    public static PremiumBilling getInstance()
    {
        connect();
        return instance;
    }


    /**
     * The purchase counts as successful when requestCode equals Activity.RESULT_OK; success marks
     * premium, reports an event and records the token and the product id in preferences.
     */
    static public boolean onPurchaseResult(int requestCode, Intent data)
    {
        boolean success = false;

        new StringBuilder("onPurchaseResult: ").append(requestCode);

        // A missing RESPONSE_CODE extra reads as 0.
        final int resultCode   = data.getIntExtra("RESPONSE_CODE", 0);
        new StringBuilder("RESPONSE_CODE: ").append(resultCode);
        final String signedData = data.getStringExtra("INAPP_DATA_SIGNATURE");
        new StringBuilder("INAPP_DATA_SIGNATURE: ").append(signedData);
        final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        new StringBuilder("INAPP_PURCHASE_DATA: ").append(purchaseData);

        success = (requestCode == Activity.RESULT_OK);
        if (success)
        {
            App.isPremium = true;
            App.reportEvent("pokupka");

            try
            {
                // A parse failure here is swallowed after isPremium is already true, so the flag
                // stays set while the token and owned_items may not be saved.
                final JSONObject jo = new JSONObject(purchaseData);
                String temp = jo.getString("purchaseToken");
                App.setPref("premium_token", temp);
                new StringBuilder("purchaseToken: ").append(temp);

                temp = jo.getString("productId");
                new StringBuilder("productId: ").append(temp);
                // Appends rather than replaces: cached "<a>" plus product b becomes "<a><b>",
                // which checkPremiumOwned then finds on later starts.
                temp = App.getPref("owned_items")  +  "<" + temp + ">";
                App.setPref("owned_items", temp);
                new StringBuilder("owned_items: ").append(temp);
            } catch (org.json.JSONException e) {}
        }
        return success;
    }


    /**
     * Encodes the string as ISO-8859-1, hashes it with SHA-1 and returns 40 lowercase hex digits;
     * any exception yields an empty string.
     */
    static String sha1Hex(String str)
    {
        String outHash = "";
        try
        {
            final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            final byte[] latin1 = str.getBytes("iso-8859-1");
            sha1.update(latin1, 0, latin1.length);
            final byte[] bytes = sha1.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte b : bytes)
            {
                // Emits the high nibble, then the low one: for byte 0xAB, i=1 gives d=10 ('a') and
                // i=0 gives d=11 ('b'). The mask keeps d in 0..15 despite sign extension of
                // negative bytes.
                for (int i = 1; i >= 0; --i)
                {
                    int d = (b >>> (4 * i)) & 0xf;
                    sb.append((char) (d >= 0 && d <= 9 ? '0' + d : 'a' + d - 10));
                }
            }
            outHash = sb.toString();
        }
        catch (Exception e) {}
        return outHash;
    }


    /**
     * Only the first call after startup or after disconnect creates the instance and binds; later
     * calls return at once. Binding is asynchronous, so billingService stays null until
     * BillingServiceConnection is called back.
     */
    public static void connect()
    {
        if (instance == null)
        {
            instance = new PremiumBilling();
            final PremiumBilling o = instance;

            o.packageName = App.context.getPackageName();

            o.connection = new BillingServiceConnection(o);
            final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Setting the package limits the bind intent to the Play Store app.
            serviceIntent.setPackage("com.android.vending");
            App.context.bindService(serviceIntent, o.connection, 1);

            // The cached owned_items preference is applied before the service replies, so premium
            // can show without waiting for it.
            checkPremiumOwned();
            loadAccountEmails();
        }
    }


    static public void disconnect()
    {
        if (instance != null)
        {
            // Unbinds only once a service stub has arrived; the instance is cleared either way, so
            // the next connect binds afresh.
            if (instance.billingService != null)
            {
                App.context.unbindService(instance.connection);
            }
            instance = null;
        }
    }


    public static void checkPremiumOwned()
    {
        // A substring test on the cached owned_items string; it can set isPremium but never clears
        // it.
        if ( App.getPref("owned_items").indexOf(productId) >= 0)
            App.isPremium = true;
    }


    private static void loadAccountEmails()
    {
        // Cleared first, so repeated calls don't pile up duplicate entries.
        accountEmails.clear();

        final Pattern     pattern         = Patterns.EMAIL_ADDRESS;
        final AccountManager accountManager = AccountManager.get(App.context);
        final Account[]   accounts        = accountManager.getAccounts();
        for (Account account: accounts)
        {
            if (pattern.matcher(account.name).matches())
                accountEmails.add(account.name);
        }
    }


    /**
     * Returns null when the service is not bound or the request throws, because the exception is
     * caught; callers must check before launching the result.
     */
    final public PendingIntent getBuyIntent()
    {
        PendingIntent o = null;
        final Bundle bundle;
        try
        {
            bundle = billingService.getBuyIntent(3, packageName, productId, "inapp", ownedHashes);
            o = (PendingIntent)bundle.getParcelable("BUY_INTENT");
        }
        catch (Exception e)
        {
            new StringBuilder("***_ex getWatermark1Bundle: ").append(e.getMessage());
        }
        return o;
    }
}
