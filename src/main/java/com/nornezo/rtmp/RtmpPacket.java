/*
 * Holds a packet's buffer, size, key-frame flag and timestamp; the constructor ignores its
 * argument.
 */
package com.nornezo.rtmp;

import java.nio.ByteBuffer;

class RtmpPacket {
    ByteBuffer buffer;
    int size;
    boolean keyFrame;
    long timestamp;
    RtmpPacket(Rtmper rtmper) {

    }
}
