/*
 * Screen that inflates settings_activity, makes settings_toolbar its support action bar and hands
 * the toolbar's navigation clicks to a CloseClickListener holding this activity.
 */
package com.nornezo.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.nornezo.widgets.BaseActivity;

import nornezo.live.video.stream.youtube.R;

/**
 * Settings screen; its toolbar arrow closes it.
 */
public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new CloseClickListener(this));
    }
}
