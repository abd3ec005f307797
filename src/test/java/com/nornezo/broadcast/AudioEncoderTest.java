/*
 * Tests the audio encoder's thread and its chunk pool, under the shadowed media codec from
 * HostMedia. The first test starts an encoder with no sender draining it, lets its input fill,
 * then checks that stopAndWait still ends it. The second checks that BufferPool hands out buffers
 * at least as large as asked.
 */
package com.nornezo.broadcast;

import static org.junit.Assert.*;

import com.nornezo.HostMedia;
import com.nornezo.buffer.BufferPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMedia.Codec.class})
public class AudioEncoderTest {

    // The audio encoder: with no RTMP sender draining the AAC codec, its input fills up; a
    // stop still ends the thread
    @Test
    public void stopsWithoutSender() throws Exception {
        HostMedia.install();
        AudioEncoder encoder = new AudioEncoder(Broadcaster.getInstance());
        encoder.start();
        Thread.sleep(1000);
        // stopAndWait runs on its own thread and is joined for at most 3000 ms. If it hangs, the
        // assertion on finished fails instead of blocking the test.
        Thread stop = new Thread(encoder::stopAndWait);
        stop.start();
        stop.join(3000);
        assertTrue(encoder.finished);
    }

    // The audio chunk pool hands out at least the capacity asked for, new or reused
    @Test
    public void poolGivesRequestedCapacity() {
        BufferPool pool = new BufferPool();
        assertTrue(pool.acquire(4096).bytes.capacity() >= 4096);
        // A released 1024-byte buffer sits in the pool, yet the next request is for 3000 bytes, so
        // that smaller buffer must not be handed out as is.
        pool.release(pool.acquire(1024));
        assertTrue(pool.acquire(3000).bytes.capacity() >= 3000);
    }
}
