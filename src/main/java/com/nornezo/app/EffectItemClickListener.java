/*
 * Toggles an effect in the shared selection when a row of the effects list is tapped. It then
 * pushes the whole selection to the Broadcaster as its playlist and redraws the list.
 */
package com.nornezo.app;

import android.view.View;
import android.widget.AdapterView;

import com.nornezo.App;
import com.nornezo.core.effects.Effect;
import com.nornezo.broadcast.Broadcaster;
import com.nornezo.widgets.OkDialogFragment;

final class EffectItemClickListener implements android.widget.AdapterView.OnItemClickListener
{
    private RecordActivity activity;

    EffectItemClickListener(RecordActivity a)
    {
        activity = a;
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The Effect comes from the row's tag, which EffectRowAdapter.getView sets; a row without
        // a tag is ignored.
        Effect i = (Effect)view.getTag();
        if(i != null)
        {
            // A locked premium effect leaves the selection unchanged and only shows a dialog.
            if(i.premium && !App.isPremium())
            {
                OkDialogFragment.show(activity, "Sorry", "This effect is premium!");
                return;
            }

            // Membership is by name, so effects that share a name toggle together.
            if(App.selectedEffects.contains(i.name))
            {
                App.selectedEffects.remove(i.name);
            }
            else
            {
                App.selectedEffects.add(i.name);
            }

            // The full current selection is sent, not just the change.
            Broadcaster.getInstance().setPlaylist(App.selectedEffects);

            activity.updateEffectsView();
        }
    }
}
