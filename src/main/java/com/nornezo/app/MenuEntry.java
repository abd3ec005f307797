/*
 * Plain holder for a side-panel entry; the MainActivity argument is not kept, only the id, icon
 * and title.
 */
package com.nornezo.app;

/**
 * One side-panel entry: id selects the action, iconResId is a drawable, and title is the shown
 * text.
 */
public final class MenuEntry
{
    public int id;
    public String title;
    public int iconResId;

    public MenuEntry(MainActivity a, int id, int iconResId, String title)
    {
        this.id = id;
        this.iconResId = iconResId;
        this.title = title;
    }
}
