/*
 * Builds the rows of the effects list, showing each effect's name with a check box that mirrors
 * whether that name is in App.selectedEffects. Each row is tagged with its Effect, and
 * EffectItemClickListener reads that tag back on tap, so both must agree on the tag's type.
 */
package com.nornezo.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nornezo.App;
import com.nornezo.core.effects.Effect;

import java.util.ArrayList;

import nornezo.live.video.stream.youtube.R;

public final class EffectRowAdapter extends ArrayAdapter<Effect>
{
    private Context context;
    private ArrayList<Effect> items = null;
    private int rowLayout = R.layout.effect_row;

    /**
     * The context is cast to Activity in getView to reach its layout inflater, so it must be an
     * Activity, and the list must hold Effect items.
     */
    public EffectRowAdapter(RecordActivity a, Context context, int resId, ArrayList list)
    {
        super(context, R.layout.effect_row, list);
        this.context = context;
        items = list;
    }

    public final View getView(int position, View rowView, ViewGroup parent)
    {
        // A recycled row is reused as-is; only its content is rewritten below.
        if(rowView == null)
        {
            rowView = ((Activity)context).getLayoutInflater().inflate(rowLayout, parent, false);
        }

        Effect item = items.get(position);
        rowView.setTag(item);

        TextView nameView = (TextView)rowView.findViewById(R.id.effect_row_name);
        CheckBox checkView = (CheckBox)rowView.findViewById(R.id.effect_row_check);

        String name = item.name;
        // A premium effect gets a suffix only for users without premium; for example, "Blur"
        // becomes "Blur (premium)".
        String text = item.premium && !App.isPremium() ? name + " (premium)" : name;
        nameView.setText(text);

        // Both branches set the box explicitly, so a recycled row never keeps the previous item's
        // check state.
        if(App.selectedEffects.contains(item.name))
        {
            checkView.setChecked(true);
        }
        else
        {
            checkView.setChecked(false);
        }

        return rowView;
    }
}
