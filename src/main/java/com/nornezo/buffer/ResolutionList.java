/*
 * Ordered list of Resolution values, built from Android Size arrays or by add. Entries are found
 * by "WxH" text or by value, and the list can be exported as text in insertion order.
 */
package com.nornezo.buffer;

import android.util.Size;

import java.util.ArrayList;

public final class ResolutionList {

    private ArrayList<Resolution> resolutions;

    public ResolutionList() {
        resolutions = new ArrayList<Resolution>();
    }

    /**
     * Keeps the array's order and any duplicate sizes.
     */
    public ResolutionList(Size [] sizes) {
        resolutions = new ArrayList<Resolution>();

        for (int i = 0; i<sizes.length; i++) {
            Size s = sizes[i];
            Resolution resAdd = new Resolution(s.getWidth(), s.getHeight());

            add(resAdd);
        }
    }

     public final int size() {
        return resolutions.size();
     }

    /**
     * Returns the first index whose width and height match the parsed text, or -1. Unparseable
     * text parses to 0x0, which matches only a 0x0 entry.
     */
    public final int indexOfResolution(String resolutionText) {

        Resolution resYield = Resolution.parse(resolutionText);

        int pos = 0;
        for ( ; pos < resolutions.size(); pos+=1) {
            Resolution res = resolutions.get(pos);
            if ((res.width==resYield.width) && (res.height==resYield.height))
                return pos;
        }

        return -1;
    }

    public final boolean containsResolution(Resolution resolution) {

        for (Resolution inside : resolutions) {
            // Compares fields directly, so a distinct but equal Resolution object counts as
            // contained.
            if ((inside.width==resolution.width) && (inside.height==resolution.height))
                return true;
        }

        return false;
    }

    public final void add(Resolution resolution){
         resolutions.add(resolution);
     }

    public final String [] toStringArray() {

        String [] result = new String[resolutions.size()];
        // An empty list yields a zero-length array.
        if (resolutions.size() == 0) { return result; }

        for (int i = 0; i<resolutions.size(); i++) {
            Resolution res = resolutions.get(i);
            String resName = res.toText();
            result[i] = resName;
        }

        return result;
    }

}
