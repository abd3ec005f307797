/*
 * Reusable direct byte buffer with a timestamp, handed out and recycled by BufferPool.
 */
package com.nornezo.buffer;

import java.nio.ByteBuffer;

public final class PooledBuffer {
    public ByteBuffer bytes;
    public long timestampUs;

    public PooledBuffer(BufferPool pool) {
    }
}
