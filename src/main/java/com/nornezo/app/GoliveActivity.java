/*
 * Sets up the go-live screen: three switches mirror App's film, overlay and mute settings and
 * report changes to their toggle listeners, while the go-live, share and rate views delegate
 * clicks to their own listeners. onResume refreshes the parts that depend on state that may change
 * while the screen is away: it enables the switches only for premium users, shows the premium
 * panel per App.isPremiumVisible(), hides the rate-us controls, and shows the share view only when
 * ChatRepository has a non-empty share URL that is not disabled.
 */
package com.nornezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;

import com.nornezo.App;
import com.nornezo.broadcast.Broadcaster;
import com.nornezo.chat.data.ChatRepository;
import com.nornezo.widgets.BaseActivity;

import nornezo.live.video.stream.youtube.R;

public class GoliveActivity extends BaseActivity {
    private Switch filmSwitch, overlaySwitch, muteSwitch;
    private ImageButton rateUsButton;
    private View goliveButton, shareUrlView;
    private View premiumLayout, rateUsSpace;
    /**
     * Alpha runs from 1.0 to 0.1, a fade to nearly invisible, and the field is package-visible so
     * other classes in the package can apply it.
     */
    AlphaAnimation clickAnimation = new AlphaAnimation(1.0F, 0.1F);
    private CompoundButton.OnCheckedChangeListener filmListener = new FilmToggleListener(this);
    private CompoundButton.OnCheckedChangeListener overlayListener = new OverlayToggleListener(this);
    private CompoundButton.OnCheckedChangeListener muteListener = new MuteToggleListener(this);
    private View.OnClickListener goliveListener = new GoliveRecordListener(this);
    private View.OnClickListener shareListener = new GoliveShareListener(this);
    private View.OnClickListener rateUsListener = new GoliveRateListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.golive_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.golive_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new GoliveCloseListener(this));
        premiumLayout = findViewById(R.id.main_premium_layout);
        filmSwitch = (Switch) findViewById(R.id.main_film_switch);
        // Each switch is set checked before its listener is attached, so restoring the saved value
        // does not fire the toggle listener.
        filmSwitch.setChecked(App.isFilmEnabled());
        filmSwitch.setOnCheckedChangeListener(filmListener);
        overlaySwitch = (Switch) findViewById(R.id.main_imalay_switch);
        overlaySwitch.setChecked(App.isOverlayEnabled());
        overlaySwitch.setOnCheckedChangeListener(overlayListener);
        muteSwitch = (Switch) findViewById(R.id.golive_mute_switch);
        muteSwitch.setChecked(App.isMuteEnabled());
        muteSwitch.setOnCheckedChangeListener(muteListener);
        goliveButton = findViewById(R.id.golive_button);
        goliveButton.setOnClickListener(goliveListener);
        shareUrlView = findViewById(R.id.watch_share_url);
        shareUrlView.setOnClickListener(shareListener);
        rateUsButton = (ImageButton) findViewById(R.id.rateus_button);
        rateUsButton.setOnClickListener(rateUsListener);
        rateUsSpace = findViewById(R.id.rateus_space);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The rate-us button and its spacer are hidden on every resume regardless of state.
        rateUsButton.setVisibility(View.GONE);
        rateUsSpace.setVisibility(View.GONE);
        if(App.isPremiumVisible()) {
            premiumLayout.setVisibility(View.VISIBLE);
        } else {
            premiumLayout.setVisibility(View.GONE);
        }

        // Disabled switches still show their saved checked state; for non-premium users only
        // changes are blocked.
        filmSwitch.setEnabled(App.isPremium());
        overlaySwitch.setEnabled(App.isPremium());
        muteSwitch.setEnabled(App.isPremium());

        // Either condition hides the view; for example an empty URL hides it even when sharing is
        // not disabled.
        if (ChatRepository.getInstance().getShareUrl().isEmpty() || ChatRepository.getInstance().isShareDisabled()) {
            shareUrlView.setVisibility(View.GONE);
        } else {
            shareUrlView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 13:
                Broadcaster.getInstance();
                break;
            default:
                break;
        }
    }
}
