/*
 * Builds side-panel rows from MenuEntry items, setting each row's icon and title from the entry at
 * that position.
 */
package com.nornezo.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nornezo.live.video.stream.youtube.R;

public final class MenuRowAdapter extends ArrayAdapter<MenuEntry>
{
    private Context context;
    private ArrayList<MenuEntry> items = null;
    private int rowLayout = R.layout.menu_row;

    public MenuRowAdapter(MainActivity a, Context context, int resId, ArrayList items)
    {
        // The stored list is the one passed in, which MenuOpenListener supplies as
        // MainActivity.panelItems.
        super(context, R.layout.menu_row, items);
        this.context = context;
        this.items = items;
    }

    public final View getView(int position, View rowView, ViewGroup parent)
    {
        // A new row is inflated for every position, replacing any rowView passed in; the context
        // cast requires an Activity.
        rowView = ((Activity)context).getLayoutInflater().inflate(rowLayout, parent, false);

        ImageView iconView = (ImageView)rowView.findViewById(R.id.menu_row_icon);
        TextView nameView = (TextView)rowView.findViewById(R.id.menu_row_name);

        MenuEntry item = items.get(position);
        String title = item.title;

        iconView.setImageResource(item.iconResId);
        nameView.setText(title);

        return rowView;
    }
}
