/*
 * Width and height pair read from and written as "WxH" text, with value equality, matching
 * hashing, and ordering by height then width. isEmpty treats any zero dimension as empty.
 */
package com.nornezo.buffer;

public final class Resolution implements Comparable {
    public int width;
    public int height;

    public Resolution() {
        ;
    }
    public Resolution(int width, int height) { this.width=width; this.height=height; }
    public Resolution(Resolution source) { this.width=source.width; this.height=source.height; }
    public static Resolution parse(String resolution_text) {
        Resolution result = new Resolution(0,0);

        // The "x" must come after at least one character. "1280x720" gives 1280 by 720, while
        // "x720" or "720" stays 0x0.
        int pos = resolution_text.indexOf("x");
        if (pos > 0) {
            String resW = resolution_text.substring(0,pos);
            String resH = resolution_text.substring(pos+1);
            try {
                // Width is assigned before height is parsed, so "1280xabc" yields 1280x0, which
                // isEmpty reports as empty.
                result.width = Integer.parseInt(resW);
                result.height = Integer.parseInt(resH);
            } catch (Exception ex) { ; }
        }

        return result;
    }

    public final boolean isEmpty() {
        return ((width==0) || (height==0));
    }

    public final String toText() {
        return width+"x"+height;
    }

        @Override
        public final int compareTo(Object compareObject) {
            // Compare the height, then the width.
            Resolution compareEntry = (Resolution) compareObject;
            int result = 0;

            if(compareEntry != null)  {

                // Height decides first. For example 1920x1080 compared with 1280x720 returns 1
                // because this height is larger.
                if (compareEntry.height < height)
                    return 1;
                else
                if (compareEntry.height > height)
                    return -1;
                else {

                    // Width breaks ties only between equal heights, so 1280x720 sorts before
                    // 1920x720.
                    if (compareEntry.width < width)
                        return 1;
                    else
                    if (compareEntry.width > width)
                        return -1;

                }

            }

            return result;
        }

    @Override
    public final boolean equals (Object compareTo) {
        boolean result = false;

        if (compareTo==null) return false;
        if (this == compareTo) return true;

        if (compareTo instanceof Resolution) {
            Resolution compareRes = (Resolution)compareTo;
            if ((this.width == compareRes.width) && (this.height == compareRes.height)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public final int hashCode() {
        // Combines the same two fields that equals compares, keeping equal objects equal in hash.
        // For example 1280x720 gives 1280*31+720 = 40400.
        return width * 31 + height;
    }

}
