/*
 * Producers call acquire, fill the frame, and enqueue it. The writer takes it with takeQueued and
 * returns it with release, where it waits for reuse keyed by data capacity. Queue access needs no
 * outside locking, and the pool map is guarded by lock.
 */
package com.nornezo.buffer;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Frames for Track. queue carries frames waiting to be written, and released frames are kept
 * one per data capacity.
 */
public final class FramePool {

    /**
     * Holds at most 99 frames. enqueue returns false instead of blocking when it is full.
     */
    private ArrayBlockingQueue<Frame> queue = new ArrayBlockingQueue<>(99);
    /**
     * A TreeMap keeps capacities in ascending order and holds a single frame per capacity.
     */
    private Map<Integer, Frame> bySize = new TreeMap<>();
    private Object lock = new Object();

    public final Frame takeQueued() {

        Frame result = null;
        try {
            // Waits at most one microsecond, then returns null if nothing is queued or the wait is
            // interrupted.
            result = queue.poll(1, TimeUnit.MICROSECONDS);
        } catch (Exception ex) { ; }

        return result;
    }

    public final Frame acquire(int minCapacityBytes) {

        Frame result = null;

        synchronized (lock) {

            // reuse the smallest pooled frame that is large enough
            try {
                // Keys come in ascending order, so the first key of at least minCapacityBytes is
                // the smallest fit. Example: with 4096 and 8192 pooled, a request for 5000 takes
                // the 8192 frame and removes it from the map.
                Iterator it = bySize.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    Integer key = (Integer)pair.getKey();

                    if (key < minCapacityBytes) {
                        continue;
                    }
                    else
                    {
                        result = (Frame)pair.getValue();
                        try {
                            it.remove();
                        } catch (Exception ex) { }
                        break;
                    }
                }
            } catch (Exception ex) { }

            if (result==null)
            {
                result = new Frame(this);
                result.info = new MediaCodec.BufferInfo();

                // A new frame gets double the requested size, so a 3000-byte request allocates
                // 6000 bytes and later, larger samples can reuse it.
                result.data = ByteBuffer.allocateDirect(minCapacityBytes << 1);
            }
        }

        // clear resets position and limit to the full capacity but leaves the old bytes in place.
        result.data.clear();

        return result;
    }

    public final void release(Frame buffer){

        synchronized (lock) {

            Integer capacityBytes = buffer.data.capacity();

            // Releasing a second frame of the same capacity replaces the one already stored under
            // that key.
            bySize.put(capacityBytes, buffer);
        }

    }

    public final int queuedCount(){
        return queue.size();
    }

    public final boolean enqueue(Frame buffer) {
        return queue.offer(buffer);
    }

    public final void logStats(){
        new StringBuilder("length: ").append(bySize.size());
        for(Map.Entry<Integer, Frame> entry : bySize.entrySet()) {
            new StringBuilder("bybu size: ").append(entry.getKey());
        }
    }

}
