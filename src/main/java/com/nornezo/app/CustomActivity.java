/*
 * Offers manual stream setup: the enter-key button leads to CredentialsDialog through
 * enterStreamKey with a CustomKeyListener, and the other two buttons and the toolbar icon each
 * delegate to their own listener built with this activity.
 */
package com.nornezo.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.nornezo.widgets.BaseActivity;

import nornezo.live.video.stream.youtube.R;

public class CustomActivity extends BaseActivity {
    private Button enterKeyButton, dashboardButton, howToButton;
    private View.OnClickListener enterKeyListener = new CustomActionListener(this);
    private View.OnClickListener dashboardListener = new CustomDashboardListener(this);
    private View.OnClickListener howToListener = new CustomHowToListener(this);

    /**
     * Each call shows a new CredentialsDialog, and the entered key goes to a CustomKeyListener
     * bound to the given activity.
     */
    static void enterStreamKey(CustomActivity activity) {
        CredentialsDialog.show(activity, new CustomKeyListener(activity));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.manual_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new CustomCloseListener(this));

        enterKeyButton = (Button) findViewById(R.id.manual_enterkey_button);
        enterKeyButton.setOnClickListener(enterKeyListener);

        dashboardButton = (Button) findViewById(R.id.manual_dashboard_button);
        dashboardButton.setOnClickListener(dashboardListener);

        howToButton = (Button) findViewById(R.id.manual_howto_button);
        howToButton.setOnClickListener(howToListener);
    }
}
