/*
 * Runs the given Rtmper's send method on its own thread once started.
 */
package com.nornezo.rtmp;

final class RtmpSendThread extends Thread {

    private Rtmper rtmper;

    RtmpSendThread(Rtmper _rtmper) {
        rtmper = _rtmper;
    }

    @Override
    public final void run() {
        rtmper.send();
    }

}
