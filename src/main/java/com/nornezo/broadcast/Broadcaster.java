/*
 * Holds the shared state of the streaming engine as one lazily created instance, read and written
 * directly by the other package classes, such as the RTMP sender, mute flag, state and client
 * listener. attach sets up a client: it starts a helper thread whose looper drives a Handler, and
 * it starts the preview thread. detach stops both. start, stop and setRecording do not act
 * directly; they enqueue numeric actions (1 start, 2 stop, 3 and 4 recording on and off) on the
 * event queue. state moves between 0 (idle), 1 (connecting) and 4 (streaming), and the client is
 * told through onStateChanged.
 */
package com.nornezo.broadcast;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.nornezo.App;
import com.nornezo.buffer.Resolution;
import com.nornezo.rtmp.Rtmper;
import com.nornezo.rtmp.RtmpListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

//---------------------------------------------------------------------
// Single shared controller for the broadcast engine state.

public final class Broadcaster {

    // Singleton instance
    private static Broadcaster instance    = null;
    /**
     * Builds the controller, event queue and RTMP listener, each holding a reference back to this
     * instance.
     */
    private Broadcaster() {

        controller  = new Controller( this );
        actionQueue = new EventQueue( this );
        rtmpListener =  new BroadcasterListener( this );
        }

    // Get Broadcaster instance
    public static Broadcaster getInstance() {
        // Creates the instance on first use through ensureInstance.
        ensureInstance();
        return instance;
        }

    // Make sure an instance exists
    public static void ensureInstance() {
        if ( instance == null ) {
             instance  = new Broadcaster();
            }
        }

    /**
     * Set by attach and cleared by detach. While detached it is null, and most calls check it
     * before notifying.
     */
    EngineCallback listener;
    SurfaceHolder surfaceHolder;
    List<String> playlist;
    private HelperThread looperThread;
    Handler handler;
    EventQueue actionQueue;

    /**
     * An empty string means no error, which is what hasError tests.
     */
    public String lastError = "";
    // 0 = idle, 1 = connecting, 4 = streaming
    protected volatile int state = 0;

    //--------------------------------------------------------------------------------------
    // Streaming components
    Controller controller = null;
    Resolution resolution = new Resolution();

    /**
     * Zoom stays between 1.0 and this maximum, moving in steps of zoomStep.
     */
    private float maxZoom = 3.0f;
    float zoom = 1.0f;
    private float zoomStep = 0.02f;
    Bitmap overlay = null;

    Resolution videoSize = new Resolution();
    String streamName = "";
    int bitrate       = 1_000_000;

    // Copy the remaining bytes of the source into the cleared target
    void copyBuffer( final ByteBuffer src, final ByteBuffer dst ) {
        // After put, the source position sits at its old limit. src.flip sets the limit to that
        // point and position to 0, so the same bytes can be read again when the source started at
        // position 0.
        dst.clear();
        dst.put( src );
        dst.flip();
        src.flip();
        }

    boolean hasError() {
        return lastError != null && !lastError.isEmpty();
        }

    void setError( final String message ) {
        lastError = message;
        // Stops the stream before notifying, so the client sees the error after onStateChanged
        // whenever the engine was not idle.
        stop();
        if ( listener != null ) listener.onError( lastError );
        }

    // Upper video bitrate for the current resolution height
    int getMaxBitrate() {
        // Chooses the first height band that fits; for example, height 720 gives 3000111 and
        // anything above 1440 gives 10000111.
        final int height = resolution.height;
        return height <= 240 ? 500111
             : height <= 360 ? 750111
             : height <= 480 ? 1500111
             : height <= 720 ? 3000111
             : height <= 1080 ? 5000111
             : height <= 1440 ? 8000111 : 10000111;
        }

    // Lower video bitrate for the current resolution height
    int getMinBitrate() {
        // Uses the same height bands as getMaxBitrate; for example, height 720 gives 600111 and
        // 1080 gives 1000111.
        final int height = resolution.height;
        return height <= 240 ? 100111
             : height <= 360 ? 150111
             : height <= 480 ? 300111
             : height <= 720 ? 600111
             : height <= 1080 ? 1000111
             : height <= 1440 ? 1600111 : 2000111;
        }

    public final void setVideoSize( final int w, final int h ) { videoSize = new Resolution( w, h ); }
    public final void setOverlay( final Bitmap bm ) {
        overlay = bm;
        if ( overlay == null ) hasOverlay = false;
        else hasOverlay = true;
        }
    public final void setSurface( final SurfaceHolder holder ) { surfaceHolder = holder; }

    //------------------------------
    // Attach / detach service object
    public final void attach( final EngineCallback engineListener ) {
        // Only a first client attaches; a call while a listener is already set changes nothing.
        // Error, stopping flag and zoom are reset and pending actions are dropped before the
        // threads start.
        if ( listener == null ) {
             listener = engineListener;
             try {
                  lastError = "";
                  stopping = false;
                  zoom  = 1.0f;
                  actionQueue.events.clear();
                  looperThread = new HelperThread( this );
                  looperThread.start();
                  final Looper looper = looperThread.getLooper();
                  handler = new Handler( looper );

                  streamThread = new PreviewThread( this );
                  streamThread.start();
                  }
             catch( Exception ex ) { new StringBuilder(" *** ex_Enfilm_attachEngine ").append( ex.getMessage()); }
             // Set even if starting the threads threw.
             playlist = App.selectedEffects;
            }
        }
    public final void setPlaylist( final List<String> list ) {
        playlist = list;
        }

    public final void setRecording( final boolean enable ) {
        if ( enable ) {
             // Recording is toggled through the event queue as action 3 (on) or 4 (off).
             actionQueue.enqueueAction( 3 );
            }
        else {
             actionQueue.enqueueAction( 4 );
             }
      }

    public final void detach() {
        // stopping is raised first and stop runs while the listener is still set, so the client
        // receives its last onStateChanged before it is cleared.
        stopping = true;
        stop();
        listener = null;
        try {
            if ( streamThread != null ) {
                 // The preview thread is stopped and waited for before the looper quits.
                 streamThread.stopAndWait();
                 streamThread = null;
                 }
            if ( handler     != null ) {
                 handler.removeCallbacksAndMessages( null );
                 handler.getLooper().quit();
                 handler       = null;
                 }
             }
            catch( Exception ex ) { new StringBuilder(" *** ex_Enfilm_attachEngine ").append( ex.getMessage()); }
        }

    public final void clearSurface() {
        surfaceHolder = null;
        }


    //------------------------------------------------------------------
    // Streaming control
    public final void start() {
      // Only valid from idle. A listener must be attached, because onStateChanged is called without
      // a null check. State becomes 1 before event 1 is queued, so a repeated start is ignored.
      if ( state == 0 ) {
           state = 1;
           // The mute setting is captured at each start; AudioEncoder reads this field for every
           // chunk.
           muted = App.isMuteEnabled();
           listener.onStateChanged();
           actionQueue.enqueueAction( 1 );
           }
      }
    public final void stop() {
        if ( state != 0  ) {
           // The stop action is queued before state returns to 0; calling stop while idle does
           // nothing.
           actionQueue.enqueueAction( 2  );
           state = 0;
           if ( listener != null ) listener.onStateChanged();
           }
      }





    //--------------------------------------------------------------------------------------
    // Streaming status
    PreviewThread streamThread;
    Rtmper rtmper;

    Track frameSink;
    volatile boolean running;
    volatile boolean hasOverlay;
    volatile boolean stopping;

    MediaCodec videoCodec;
    AudioEncoder audioThread;
    boolean muted;

    //Recording
    File   outputFile;

    // sending status
    int sentFrames, droppedFrames;
    long lastFrameTime;
    long lastUpdateTime;

    //Connection
    RtmpListener rtmpListener;
    /**
     * Set by BroadcasterListener.onStart when the connection starts streaming.
     */
    long connectStartMillis;

    //-------------------------------------------------------------------------------------

    //Controls and info
    public final Controller getController()    {  return controller;   }
    public final boolean isIdle()              {  return ( state == 0 ); }
    /**
     * True for states 1 to 3, that is while connecting, and false once streaming at 4.
     */
    public final boolean isActive()            {  return ((state >  0 ) && ( state < 4)); }
    public final boolean isStreaming()         {  return ( state == 4 ); }
    // True from detach on, while the engine shuts down
    public final boolean isStopping()          {  return stopping; }


    public final float getZoom()       { return zoom; }
    public final void zoomIn() {
        // Clamped at maxZoom; for example, 2.99 + 0.02 becomes 3.0.
        zoom += zoomStep;
        if ( zoom > maxZoom ) zoom = maxZoom;
        }
    public final void zoomOut() {
        zoom -= zoomStep;
        if ( zoom < 1.0f ) zoom = 1.0f;
        }

    // Get the RTMP sender queue size
    public final int getQueueSize() {
        int count = 0;
        // Returns 0 while no RTMP sender exists.
        if ( rtmper != null ) count = rtmper.getQueueSize();
        return count;
        }

    }
