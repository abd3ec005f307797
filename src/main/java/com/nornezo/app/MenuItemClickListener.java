/*
 * Closes the side panel and maps the tapped position to a MenuEntry id through
 * MainActivity.panelItems, which MenuOpenListener builds. It then calls the matching MainActivity
 * or App action. Because the list's contents vary, the action is chosen by id rather than by
 * position.
 */
package com.nornezo.app;

import android.view.View;
import android.widget.AdapterView;

import com.nornezo.App;

/**
 * Runs the action for a tapped side-panel entry, keyed by MenuEntry.id.
 */
final class MenuItemClickListener implements android.widget.AdapterView.OnItemClickListener
{
    private MainActivity activity;

    MenuItemClickListener(MainActivity a)
    {
        activity = a;
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A position past the end of the list leaves the id at 0, which matches no case, so the
        // tap only closes the panel.
        int itemId = 0;

        if(position < activity.panelItems.size())
        {
            MenuEntry item = activity.panelItems.get(position);
            itemId = item.id;
        }

        activity.panelManager.close();
        // Clears the row's checked state so no entry stays highlighted after the panel closes.
        activity.panelList.setItemChecked(position, false);

        // Ids 2 to 7 match the ones assigned in MenuOpenListener.
        switch(itemId)
        {
            case 2:
                activity.showAbout();
                break;

            case 3:
                App.rateApp(activity);
                break;

            case 4:
                activity.inviteFriend();
                break;

            case 5:
                activity.mentionOnFacebook();
                break;

            case 6:
                activity.showPremiumUpgrade();
                break;

            case 7:
                activity.startSelfStartDashCam();
                break;
        }
    }
}
