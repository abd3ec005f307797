/*
 * Acts on a YouTube account result on the UI thread. It clears any progress indicator, branches on
 * the result code, and then refreshes the account display. Code 1 asks for authorization with the
 * supplied intent, and code 2 opens AccountActivity. Any other code opens GoliveActivity only when
 * the account already holds stream URLs.
 */
package com.nornezo.app;

import android.content.Intent;

import com.nornezo.Util;
import com.nornezo.core.youtube.YoutubeAccount;
import com.nornezo.widgets.OkDialogFragment;

final class ActivityResultTask implements Runnable
{
    private ActivityResultHandler owner;
    private int resultCode;
    private Intent data;

    ActivityResultTask(ActivityResultHandler ahr, int resultCode, Intent data)
    {
        owner = ahr;
        this.resultCode = resultCode;
        this.data = data;
    }

    public final void run()
    {
        Util.hideProgress();
        if(resultCode == 1)
        {
            Util.showProgress(owner.activity, "Asking authorization...");
            // The intent carried in the result is launched as-is, and the progress indicator stays
            // up until the next result clears it at the top of run.
            owner.activity.startActivityForResult(data, 54323);
        }
        else if(resultCode == 2)
        {
            Intent intent = new Intent(owner.activity, AccountActivity.class);
            owner.activity.startActivityForResult(intent, 11);
        }
        else
        {
            if(!YoutubeAccount.getInstance().getStreamUrls().isEmpty())
            {
                Intent intent = new Intent(owner.activity, GoliveActivity.class);
                owner.activity.startActivityForResult(intent, 0);
            }
            else
            {
                // With no stream URLs no activity starts, and only an error dialog appears.
                OkDialogFragment.show(owner.activity, "YouTube settings", "Error fetching stream url");
            }
        }

        // Reached on every branch, after any activity launch has been requested.
        owner.activity.refreshAccountState();
    }
}
