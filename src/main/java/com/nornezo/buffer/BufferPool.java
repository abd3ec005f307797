package com.nornezo.buffer;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Direct ByteBuffers with a handoff queue. Released buffers are kept one per capacity.
 */
public final class BufferPool {

    private ArrayBlockingQueue<PooledBuffer> queue = new ArrayBlockingQueue<>(99);
    private Map<Integer, PooledBuffer> buffersByCapacity = new TreeMap<>();
    private Object lock = new Object();

    /**
     * Returns null if nothing arrives within 1 µs.
     */
    public final PooledBuffer takeQueued() {

        PooledBuffer result = null;
        try {
            result = queue.poll(1, TimeUnit.MICROSECONDS);
        } catch (Exception ex) { ; }

        return result;
    }

    /**
     * Returns a cleared buffer. It is the smallest pooled one of at least minCapacityBytes, or else
     * a new direct buffer of 2048 bytes or minCapacityBytes, whichever is larger.
     */
    public final PooledBuffer acquire(int minCapacityBytes) {

        PooledBuffer result = null;

        synchronized (lock) {

            // reuse the smallest pooled buffer of at least minCapacityBytes
            try {
                // TreeMap iterates keys in ascending order, so the first key of minCapacityBytes
                // or more is the smallest match.
                Iterator it = buffersByCapacity.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    Integer key = (Integer)pair.getKey();

                    if (key < minCapacityBytes) {
                        continue;
                    }
                    else
                    {
                        result = (PooledBuffer)pair.getValue();
                        try {
                            it.remove();
                        } catch (Exception ex) { }
                        break;
                    }
                }
            } catch (Exception ex) { }

            if (result==null)
            {
                result = new PooledBuffer(this);
                result.bytes = ByteBuffer.allocateDirect(Math.max(2048, minCapacityBytes));
            }
        }

        result.bytes.clear();

        return result;
    }

    public final void release(PooledBuffer buffer){

        synchronized (lock) {

            // Keyed by capacity, so releasing a second buffer of the same capacity replaces the
            // first in the map.
            Integer capacityBytes = buffer.bytes.capacity();

            buffersByCapacity.put(capacityBytes, buffer);
        }

    }

    public final int queuedCount(){
        return queue.size();
    }

    /**
     * offer returns false instead of blocking once 99 buffers are queued.
     */
    public final boolean enqueue(PooledBuffer buffer) {
        return queue.offer(buffer);
    }

    public final void logStats(){
        new StringBuilder("length: ").append(buffersByCapacity.size());
        for(Map.Entry<Integer, PooledBuffer> entry : buffersByCapacity.entrySet()) {
            new StringBuilder("bybu size: ").append(entry.getKey());
        }
    }

}
