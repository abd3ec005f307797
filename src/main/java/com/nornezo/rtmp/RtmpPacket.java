package com.nornezo.rtmp;

import java.nio.ByteBuffer;

class RtmpPacket {
    ByteBuffer buffer;
    int size;
    boolean keyFrame;
    long timestamp;
    private RtmpPacket(Rtmper rtmper) {

    }

    /**
     * The marker byte is never read. This constructor only calls the private one.
     */
    RtmpPacket(Rtmper rtmper, byte accessMarker) {
        this(rtmper);
    }
}
