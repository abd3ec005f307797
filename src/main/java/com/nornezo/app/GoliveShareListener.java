/*
 * On click, sends ChatRepository's share URL as plain text through the system chooser, so the user
 * picks the app that posts the link.
 */
package com.nornezo.app;

import android.content.Intent;
import android.view.View;

import com.nornezo.chat.data.ChatRepository;

/**
 * Shares the broadcast's watch link.
 */
final class GoliveShareListener implements View.OnClickListener
{
    private GoliveActivity activity;

    GoliveShareListener(GoliveActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, ChatRepository.getInstance().getShareUrl());
        activity.startActivity(Intent.createChooser(share, "Share"));
    }
}
