/*
 * Builds the about screen: the toolbar's back icon and a visit button are wired to listener
 * objects, the installed package's version name is read and shown, and a premium badge appears
 * only when App.isPremium() is true.
 */
package com.nornezo.app;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nornezo.App;
import com.nornezo.widgets.BaseActivity;

import nornezo.live.video.stream.youtube.R;

public class AboutActivity extends BaseActivity {
    private String versionName;
    private Button visitButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new AboutCloseListener(this));

        // If the package lookup throws, the exception is swallowed and versionName stays null, so
        // the label shows the version text followed by ": null".
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {}

        TextView aboutPremiumStatus = (TextView)findViewById(R.id.about_premium);
        if(App.isPremium()) {
            aboutPremiumStatus.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the badge takes no layout space for non-premium
            // users.
            aboutPremiumStatus.setVisibility(View.GONE);
        }
        ((TextView)findViewById(R.id.tv_about_vername)).setText(getResources().getText(R.string.version) + ": " + versionName);
        visitButton = (Button) findViewById(R.id.about_btn_visit);
        visitButton.setOnClickListener(new AboutVisitListener(this));
    }
}
