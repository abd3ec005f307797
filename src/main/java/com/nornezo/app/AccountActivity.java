/*
 * Shows an account help screen whose toolbar navigation and three buttons each hand off to a
 * separate listener object built with this activity; the screen keeps no other state.
 */
package com.nornezo.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.nornezo.widgets.BaseActivity;

import nornezo.live.video.stream.youtube.R;

public class AccountActivity extends BaseActivity {
    private Button dashboardButton, howToButton, goBackButton;
    /**
     * These listeners are created during field initialization, before onCreate runs, so they
     * capture the activity instance before any of its views exist; they only run on a click, after
     * onCreate has found the views.
     */
    private View.OnClickListener dashboardListener = new AccountDashboardListener(this);
    private View.OnClickListener howToListener = new AccountHowToListener(this);
    private View.OnClickListener goBackListener = new AccountDismissListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.account_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new AccountCloseListener(this));

        dashboardButton = (Button) findViewById(R.id.account_view_dashboard);
        dashboardButton.setOnClickListener(dashboardListener);

        howToButton = (Button) findViewById(R.id.account_how_to);
        howToButton.setOnClickListener(howToListener);

        goBackButton = (Button) findViewById(R.id.account_go_back);
        goBackButton.setOnClickListener(goBackListener);
    }
}
