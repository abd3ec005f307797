/*
 * One encoded sample for Track: its bytes, MediaCodec buffer info, and muxer track index.
 */
package com.nornezo.buffer;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public final class Frame {

    public ByteBuffer data;
    public MediaCodec.BufferInfo info;
    public int track;

    public Frame(FramePool pool) {
    }
}
