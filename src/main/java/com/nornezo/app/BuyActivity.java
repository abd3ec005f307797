/*
 * Drives a premium purchase: the register button's listener leads to startPurchase, which launches
 * the billing intent sender from PremiumBilling with request code 111. onActivityResult routes
 * that code back to PremiumBilling.onPurchaseResult, whose result picks a success or error
 * message. Each onResume starts a SignatureHashWorker thread on the billing singleton.
 */
package com.nornezo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.Button;

import com.nornezo.App;
import com.nornezo.widgets.BaseActivity;

import nornezo.live.video.stream.youtube.R;

public class BuyActivity extends BaseActivity {
    private Button registerButton;

    static void startPurchase(BuyActivity activity) {
        String error;
        // Any exception from building or launching the purchase intent is caught, so a failed
        // launch leaves the screen open with no dialog shown.
        try {
            activity.startIntentSenderForResult(PremiumBilling.getInstance().getBuyIntent().getIntentSender(), 111,
                    new Intent(), 0, 0, 0);
            error = "";
        } catch (Exception e) {
            error = e.getMessage();
        }
        if (error != null && !error.isEmpty()) {
            new StringBuilder(" * kupi error: ").append(error);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new BuyCloseListener(this));

        registerButton = (Button) findViewById(R.id.reg_btn_register_now);
        registerButton.setOnClickListener(new BuyPurchaseListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();

        PremiumBilling billing = PremiumBilling.getInstance();
        SignatureHashWorker shw = new SignatureHashWorker(billing);
        shw.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            // 111 must match the request code passed in startPurchase; other codes pass through
            // untouched.
            case 111:
                if(PremiumBilling.getInstance().onPurchaseResult(resultCode, data)) {
                    App.showMessage((Context)this, "Thank you", "Your purchase was successful!");
                } else {
                    App.showMessage((Context)this, "Error", "Purchase was not successful!");
                }
                break;
                default: break;
        }
    }
}
