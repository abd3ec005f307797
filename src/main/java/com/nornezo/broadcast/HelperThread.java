/*
 * Background HandlerThread named "Engine.Helper"; run hands over entirely to HandlerThread's own
 * looper loop.
 */
package com.nornezo.broadcast;

import android.os.HandlerThread;

final class HelperThread extends HandlerThread {

    public HelperThread(Broadcaster engine) {
        super("Engine.Helper");
    }

    @Override
    public final void run() {

        super.run();

    }

}
