/*
 * Rebuilds the side-panel entries each time the menu opens and shows them in MainActivity's left
 * panel. Entries go in a fixed order: the premium upgrade comes first for non-premium users, and
 * the DashCam entry comes last when App.hasDashCam() holds. Positions therefore shift while ids
 * stay fixed. A null view opens the panel without animation, which StartupChecksTask uses to
 * restore a panel that was already open.
 */
package com.nornezo.app;

import android.view.View;

import com.nornezo.App;

import java.util.ArrayList;

import nornezo.live.video.stream.youtube.R;

final class MenuOpenListener implements View.OnClickListener
{
    private MainActivity activity;

    MenuOpenListener(MainActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        // A fresh list replaces the old one so the entries reflect the current premium and DashCam
        // state; MenuItemClickListener reads this same field.
        activity.panelItems = new ArrayList<>();

        if(!App.isPremium())
        {
            MenuEntry item = new MenuEntry(activity, 6, R.drawable.premium_upgrade_54, "Premium upgrade");
            activity.panelItems.add(item);
        }

        // For a premium user this entry sits at position 0; otherwise it sits at position 1, after
        // the upgrade entry.
        MenuEntry item = new MenuEntry(activity, 3, R.drawable.star_54, "Encourage Us");
        activity.panelItems.add(item);

        item = new MenuEntry(activity, 4, R.drawable.thumb_54, "Invite a friend");
        activity.panelItems.add(item);

        item = new MenuEntry(activity, 5, R.drawable.facebook_54, "Mention on Facebook");
        activity.panelItems.add(item);

        item = new MenuEntry(activity, 2, R.drawable.about_54, "About");
        activity.panelItems.add(item);

        if(App.hasDashCam())
        {
            item = new MenuEntry(activity, 7, R.drawable.face_48, "SelfStart DashCam");
            activity.panelItems.add(item);
        }

        MenuRowAdapter rowAdapter = new MenuRowAdapter(activity, activity, R.layout.menu_row, activity.panelItems);
        activity.panelList.setAdapter(rowAdapter);

        // instant or animated open
        if(v == null) activity.panelManager.skipAnimation = true;
        activity.panelManager.open(activity.leftPanel);
    }
}
