/*
 * Builds ownedHashes from every account email as "<hash>" entries, each hash being sha1Hex(salt +
 * sha1Hex(productId + email)). With no emails it stores an empty string; getBuyIntent later sends
 * the result as the purchase payload.
 */
package com.nornezo.app;

final class SignatureHashWorker extends Thread
{
    private PremiumBilling o;

    SignatureHashWorker(PremiumBilling x)
    {
        o = x;
    }

    @Override
    public final void run()
    {
        String outHash  = "";
        String minorHash, majorHash;
        for (String email: o.accountEmails)
        {
            minorHash = o.sha1Hex(o.productId + email);
            majorHash = o.sha1Hex(o.salt + minorHash);
            outHash += "<" + majorHash + ">";
        }
        o.ownedHashes = outHash;
    }
}
