/*
 * Captures mono 16-bit PCM at 44100 Hz from the microphone on its own thread, encodes it to
 * AAC-LC, and passes each encoded frame to the RTMP sender and, when one is set, to the recording
 * track. Each pass of the run loop does three things in order: it reads one 1024-byte chunk into a
 * pooled buffer stamped with a presentation time, pushes the queued chunks into the codec's input
 * buffers, and polls for at most one encoded output buffer. The mute flag is read from the shared
 * Broadcaster on every read. The codec's output format is forwarded to the track and the sender
 * when the codec reports it. Another thread ends the loop through stopAndWait, which returns once
 * run has released the codec and the recorder.
 */
package com.nornezo.broadcast;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.nornezo.buffer.BufferPool;
import com.nornezo.buffer.PooledBuffer;

import java.nio.ByteBuffer;
import java.util.Locale;

/*
* Encodes microphone audio to AAC and feeds it to the RTMP sender and the recording track.
*/

final class AudioEncoder extends Thread {
    private AudioRecord recorder;

    // Buffers
    private ByteBuffer pcmBuffer;
    /**
     * A chunk of zeros, written over the PCM buffer while the broadcaster is muted.
     */
    private byte[] silenceBuffer;
    /**
     * readAudio acquires 1024-byte chunks from this pool, stamps them and enqueues them.
     * pushToEncoder takes them, copies them into codec input buffers and releases them back to the
     * pool.
     */
    private BufferPool frameQueue;

    // codecs
    private MediaFormat inputFormat;
    /**
     * Null until the codec reports INFO_OUTPUT_FORMAT_CHANGED; it is then set from
     * codec.getOutputFormat().
     */
    MediaFormat outputFormat;

    private MediaCodec codec;
    private ByteBuffer outputBuffer;
    private MediaCodec.BufferInfo bufferInfo;

    // Status
    volatile boolean stopRequested = false;
    /**
     * Set only as the last step of run, after the codec and the recorder have been released;
     * stopAndWait polls it.
     */
    volatile boolean finished = false;

    /**
     * System.nanoTime in microseconds, taken when frameCount is 0. Every later timestamp is this
     * value plus the playing time of frameCount chunks, so frameCount must be 0 when recording
     * starts.
     */
    private long epochMicros;
    private long frameCount;

    /**
     * Optional. When non-null it receives the output format and every encoded buffer that is not
     * codec config.
     */
    Track sink;// For recording
    private Broadcaster broadcaster;

    AudioEncoder( final Broadcaster controller ) {
        // Initiate buffers
        broadcaster = controller;
        // 1024 bytes hold 512 mono 16-bit samples, which is one chunk as it is read and enqueued.
        pcmBuffer   = ByteBuffer.allocateDirect( 1024 );

        silenceBuffer = new byte[ 1024 ];
        for ( int i = 0; i < 1024; i++ ) silenceBuffer[i] = 0;

        frameQueue = new BufferPool();
        bufferInfo = new MediaCodec.BufferInfo();
        }

    // Request the thread to stop and wait until it has finished
    void stopAndWait() {
        // run checks this flag once per loop pass, so the wait covers the rest of the current pass
        // plus the release of the codec and the recorder. An interrupt during the sleep is ignored
        // and polling continues every 22 ms.
        stopRequested = true;
        while ( !finished ) {
            try {
                Thread.sleep( 22 );
                }
            catch ( InterruptedException ex ) {}
            }
        }


    /**
     * If read returns zero or a negative code, the enqueue loop does not run and no chunk is
     * queued for this pass. Any exception is logged and the chunk is dropped.
     */
    private void readAudio() {
        try {
            // Read a new sample
            final int size = recorder.read( pcmBuffer, 1024 );
            if ( size != 1024 ) {
                 String.format( Locale.getDefault(), "weird_audio_frame: %d", size );
                }

            // If necessary, replace with silence
            if ( broadcaster.muted ) {
                // Overwrites all 1024 bytes with zeros and leaves position at 1024. The enqueue
                // loop then sets position and limit itself.
                pcmBuffer.clear();
                pcmBuffer.put( silenceBuffer );
                }

            // Enqueue
            for ( int remaining = size; remaining > 0; remaining -= 1024 ) {
                // Get a free buffer
                final PooledBuffer freeBuffer = frameQueue.acquire( 1024 );
                if ( freeBuffer != null ) {
                    // At the current position in the array
                    final int index = size - remaining;

                    // index is 0 on the first pass, so a full read copies bytes 0 to 1023 once. A
                    // short read, for example 512 bytes, still runs the loop once and copies the
                    // whole 1024-byte buffer.
                    pcmBuffer.position( index );
                    pcmBuffer.limit( index + 1024 );

                    // Copy into buffer
                    freeBuffer.bytes.clear();
                    freeBuffer.bytes.put( pcmBuffer );
                    // flip makes the copied bytes readable from position 0 for pushToEncoder.
                    freeBuffer.bytes.flip();
                    // After the copy, position equals limit, which is 1024. flip therefore leaves
                    // pcmBuffer at position 0 with limit 1024, ready for the next read.
                    pcmBuffer.flip();

                    freeBuffer.bytes.limit( 1024 );
                    }

                // Determine timestamp in microseconds
                if ( 0 == frameCount ) {
                     // In microseconds, taken when the first chunk arrives.
                     epochMicros = System.nanoTime() /1000;
                     new StringBuilder(" * mMikeEpoch: ").append( epochMicros /1000000 ).append("  mics:").append( epochMicros );
                    }
                frameCount++;
                // 88200 bytes is one second of 44100 Hz 16-bit mono audio, so each 1024-byte chunk
                // adds about 11610 µs. frameCount is incremented first, so the first chunk gets
                // epochMicros + 1024000000/88200 = epochMicros + 11609, and the second gets
                // epochMicros + 23219.
                final long pts = ( frameCount *1000000 *1024 /88200 + epochMicros);
                freeBuffer.timestampUs  = pts;

                // Enqueue
                frameQueue.enqueue( freeBuffer );
                }
            } catch ( Exception ex ) {
                 Log.e( "AudioRecorder", " ***_ex takeSlice: " + ex.getMessage());
                }
        }

    // fill codec buffers
    private void pushToEncoder() {
        try {
            // new audio in queue to push to codec
            while ( frameQueue.queuedCount() > 0 && !stopRequested ) {
                 // Get new buffers
                 final ByteBuffer[] in = codec.getInputBuffers();
                 // Waits up to 1000 µs for a free input buffer. A negative index means none is
                 // free, and the while loop tries again as long as chunks are queued and no stop
                 // has been requested.
                 final int inIndex = codec.dequeueInputBuffer(1000);

                 if ( inIndex >= 0 ) {
                      final ByteBuffer buffer = in[inIndex];
                      buffer.clear();

                      // Get the queued audio frame
                      final PooledBuffer inBuffer = frameQueue.takeQueued();
                      if ( inBuffer != null ) {
                           buffer.clear();
                           buffer.put( inBuffer.bytes );
                           buffer.flip();
                           // put consumed the chunk and left its position at 1024. flip restores
                           // position 0 with limit 1024, so the size passed below is the chunk
                           // length.
                           inBuffer.bytes.flip();

                           // Queue input buffer
                           codec.queueInputBuffer( inIndex, 0, inBuffer.bytes.limit(), inBuffer.timestampUs, 0 );

                           // Release
                           frameQueue.release( inBuffer );
                          }
                     }
                }
            } catch ( Exception ex ) {
                 Log.e( "AudioRecorder", " ***_ex pushFrame: " + ex.getMessage());
                }
        }

    /**
     * Setting up the codec and setting up the recorder sit in separate try blocks, so a failure in
     * either is logged and the loop still runs. When the loop ends, both are released and finished
     * is set.
     */
    @Override
    public final void run() {
        try {
            // create audio codec
            try {
                inputFormat = new MediaFormat();
                inputFormat.setString( MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC );
                inputFormat.setInteger( MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC );
                inputFormat.setInteger( MediaFormat.KEY_SAMPLE_RATE, 44100 );
                inputFormat.setInteger( MediaFormat.KEY_CHANNEL_COUNT, 1 );
                // 128 * 1024 gives a target of 131072 bits per second.
                inputFormat.setInteger( MediaFormat.KEY_BIT_RATE, 128 *1024 );
                inputFormat.setInteger( MediaFormat.KEY_MAX_INPUT_SIZE, 16384 );
                codec = MediaCodec.createEncoderByType( MediaFormat.MIMETYPE_AUDIO_AAC );
                codec.configure( inputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE );
                codec.start();
                }
            catch ( Exception ex ) { Log.e( "AudioRecorder", "ex: " + ex.getMessage()); }

            try {
                // Determine minimum buffer size
                int minSize = AudioRecord.getMinBufferSize( 44100,
                                                            AudioFormat.CHANNEL_IN_MONO,
                                                            AudioFormat.ENCODING_PCM_16BIT );
                int bufferSize;
                bufferSize = minSize << 4;
                // The buffer is normally 16 times the minimum, for example 3584 << 4 = 57344. If
                // the shift result falls below minSize, the fallback rounds up to the next
                // multiple of 1024 and doubles it. For minSize -2 this gives (0 + 1) << 11 = 2048.
                if ( bufferSize < minSize ) bufferSize = ( minSize / 1024 + 1 ) << 10 << 1;

                // Prepare the recorder
                recorder = new AudioRecord( MediaRecorder.AudioSource.DEFAULT,
                                            44100,
                                            AudioFormat.CHANNEL_IN_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT,
                                            bufferSize );
                recorder.startRecording();

                // Resets the timestamp base, so the first chunk read after recording starts sets a
                // new epoch.
                epochMicros = 0;
                frameCount = 0;
                }
            catch ( Exception ex ) { Log.e( "AudioRecorder", "ex: " + ex.getMessage()); }

            // Record until interrupted
            while ( !stopRequested ) {
                Thread.sleep( 1 );
                // Read samples
                readAudio();
                pushToEncoder();

                // Encoded output is drained only once both the codec and the RTMP sender exist.
                // Reading and pushing input still run on every pass.
                if ( codec == null || broadcaster.rtmper == null ) continue;

                try {
                    // A timeout of 0 polls without blocking, so at most one encoded buffer is
                    // handled per pass.
                    final int outIndex = codec.dequeueOutputBuffer( bufferInfo, 0 );
                    if ( outIndex >= 0 ) {
                         outputBuffer = codec.getOutputBuffer( outIndex );
                         if ( outputBuffer != null ) {
                              outputBuffer.position( bufferInfo.offset );
                              // Narrows the buffer to the valid bytes that the codec reported in
                              // bufferInfo.
                              outputBuffer.limit( bufferInfo.offset + bufferInfo.size );
                              // Write to connection

                              if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {

                                   /*
                                    * Feed data to local stream writer
                                    */
                                   if ( sink != null ) {
                                        sink.writeAudioSample( outputBuffer, bufferInfo );
                                        // writeAudioSample may move the position; rewind returns
                                        // it to 0 before the same bytes go to the sender.
                                        outputBuffer.rewind();//for recording
                                       }
                                   /*
                                    * sent to rtmp_transport
                                    */
                                   outputBuffer.position( 0 );
                                   broadcaster.rtmper.sendSample( outputBuffer, bufferInfo, true );
                                  }
                              // Return the buffer to the codec for reuse
                              codec.releaseOutputBuffer( outIndex, false );
                             }
                         }
                    else if ( outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ) {
                         // Both the track and the sender get the codec's format here. Buffers
                         // flagged as codec config are skipped in the branch above.
                         outputFormat = codec.getOutputFormat();
                         if ( sink != null ) sink.addAudioTrack( outputFormat );
                         broadcaster.rtmper.setAudioFormat( outputFormat );
                         new StringBuilder("mCodecAudioFormat: ").append( outputFormat );
                         }
                    }
                catch ( Exception ex ) {
                    Log.e( "AudioRecorder", " ***_ex pullChunk: " + ex.getMessage());
                    }


                }

            // Release
            if ( codec != null ) {
                 // The codec is stopped and released before the recorder, and each is nulled after
                 // release.
                 codec.stop();
                 codec.release();
                 codec = null;
                }
            if ( recorder != null ) {
                 recorder.stop();
                 recorder.release();
                 recorder = null;
                }
            if ( frameQueue != null ) {
                 frameQueue.logStats();
                }
            }
        catch ( Exception ex ) {
            new StringBuilder(" *** Enaudio_run ex: ").append( ex.getMessage());
            }

        // Finished
        finished = true;
        }
    }
