/*
 * Writes "1" or "0" under "film", which App.isFilmEnabled reads; the activity argument is ignored.
 */
package com.nornezo.app;

import android.widget.CompoundButton;

import com.nornezo.App;

/**
 * Stores the film setting of the go-live screen.
 */
final class FilmToggleListener implements CompoundButton.OnCheckedChangeListener
{
    FilmToggleListener(GoliveActivity a)
    {
    }

    public final void onCheckedChanged(CompoundButton button, boolean checked)
    {
        App.setPref("film", checked ? "1" : "0");
    }
}
