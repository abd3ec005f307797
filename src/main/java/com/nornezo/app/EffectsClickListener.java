/*
 * Opens RecordActivity's effects panel through its PanelManager, then rebuilds the effects list.
 */
package com.nornezo.app;

import android.view.View;

/**
 * Opens the effects panel; a null v opens it instantly without animation.
 */
final class EffectsClickListener implements View.OnClickListener
{
    private RecordActivity activity;

    EffectsClickListener(RecordActivity a)
    {
        activity = a;
    }

    public final void onClick(View v)
    {
        // instant or animated open
        if(v == null) activity.panelManager.skipAnimation = true;
        // skipAnimation is set before open is called, so this open sees it.
        activity.panelManager.open(activity.effectsPanel);

        // The effects list is refreshed after the open so check marks match App.selectedEffects.
        activity.updateEffectsView();
    }
}
