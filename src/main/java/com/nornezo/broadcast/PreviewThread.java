/*
 * Runs the broadcast engine on one thread that owns the GL context: it builds an offscreen
 * surface, the scenes and an external camera texture, opens the camera, then loops until
 * stopRequested, taking at most one queued event per pass, following the preview surface, drawing
 * at most every 33 ms, draining encoded video and updating stats each second while streaming. Each
 * frame goes from the camera into a framebuffer, ping-pongs through the effect chain between two
 * framebuffers, and is presented to the display and, while streaming, to the encoder input
 * surface. The encoder, RTMP sender, audio thread and optional recording Track all live in
 * Broadcaster fields shared with other classes. On exit everything is torn down and finished is
 * set for stopAndWait.
 */
package com.nornezo.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.nornezo.App;
import com.nornezo.buffer.Resolution;
import com.nornezo.camera.CameraConfig;
import com.nornezo.core.effects.Effect;
import com.nornezo.core.youtube.YoutubeAccount;
import com.nornezo.gl.Framebuffer;
import com.nornezo.gl.GlScene;
import com.nornezo.gl.GlUtil;
import com.nornezo.gl.Texture2d;
import com.nornezo.gl.WindowSurface;
import com.nornezo.rtmp.Rtmper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The engine thread: draws the camera through the selected effects and the overlay into the
 * preview and the video encoder, takes the broadcaster's events (1 start, 2 stop, 3 recording on,
 * 4 recording off), drains the encoder to RTMP and the recording, and updates the stats.
 */
final class PreviewThread extends Thread {
    private Broadcaster engine;

    volatile boolean stopRequested = false;
    /**
     * Set only as the last step of run, after teardown, whether the loop ended by request or by an
     * exception.
     */
    volatile boolean finished = false;

    private GlUtil gl;
    /**
     * offscreenSurface keeps a context current without a window; displaySurface wraps the preview
     * holder's surface and encoderSurface the encoder input, each replaced as those come and go.
     */
    private WindowSurface offscreenSurface, displaySurface, encoderSurface;
    private SurfaceHolder displayHolder;

    private int cameraTextureId;
    private SurfaceTexture cameraTexture;
    private Surface cameraSurface;
    private CameraDevice camera;
    private CameraCaptureSession session;

    private GlScene cameraScene, outputScene, overlayScene;
    private Texture2d overlayTexture;
    private Framebuffer[] framebuffers = new Framebuffer[2];
    private Resolution frameSize = new Resolution();
    // The size drawn while not streaming; a new size comes with a new thread (the service restarts)
    private Resolution previewSize;
    /**
     * Null at first, so the first comparison in updateScenes always builds the effects.
     */
    private List<String> builtPlaylist;
    private ArrayList<Effect> effects = new ArrayList<>();

    /**
     * Null until the encoder reports its output format; startRecording can add the video track at
     * once only when it is set.
     */
    private MediaFormat videoFormat;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private long lastDrawTime, lastStatsTime;

    PreviewThread( final Broadcaster broadcaster ) {
        super( "Engine.Preview" );
        engine = broadcaster;
        }

    // Request the thread to stop and wait until it has finished
    void stopAndWait() {
        stopRequested = true;
        // Polls every 22 ms and swallows interrupts; called from this engine thread itself it
        // would never return, since finished is set only at the end of run.
        while ( !finished ) {
            try {
                Thread.sleep( 22 );
                }
            catch ( InterruptedException ex ) {}
            }
        }

    @Override
    public final void run() {
        try {
            // The GL context is made current on this thread, so every GL call in the setup and the
            // loop belongs here.
            gl = GlUtil.getInstance();
            offscreenSurface = new WindowSurface( gl, 128, 72 );
            offscreenSurface.makeCurrent();

            cameraScene = GlScene.create( true );
            outputScene = GlScene.createTexture2d();
            overlayScene = GlScene.createTexture2d();
            int[] ids = new int[1];
            GLES20.glGenTextures( 1, ids, 0 );
            cameraTextureId = ids[0];
            GLES20.glBindTexture( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId );
            GLES20.glTexParameterf( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
            GLES20.glTexParameterf( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
            cameraScene.textureId = cameraTextureId;
            cameraTexture = new SurfaceTexture( cameraTextureId );
            previewSize = Resolution.parse( CameraConfig.getInstance().getResolution() );
            // Opening is asynchronous: camera and session are set later by callbacks on
            // engine.handler, so the first loop passes may run without camera frames.
            openCamera();

            while ( !stopRequested ) {
                // Only one event is handled per pass, so several queued events are spread over
                // several passes.
                final QueuedEvent event = engine.actionQueue.takeEvent();
                if ( event != null ) handleEvent( event.action );
                updateDisplay();
                // Camera frames are drawn as they come; without them the last one is repeated at
                // about 30 frames a second, so the encoder keeps a steady stream
                if ( System.currentTimeMillis() - lastDrawTime >= 33 ) {
                     lastDrawTime = System.currentTimeMillis();
                     drawFrame();
                    }
                drainEncoder();
                if ( engine.isStreaming() && System.currentTimeMillis() - lastStatsTime >= 1000 ) {
                     lastStatsTime = System.currentTimeMillis();
                     engine.controller.update();
                     if ( engine.listener != null ) engine.listener.onStats();
                    }
                // An interrupt during this sleep lands in the catch below and ends the loop just
                // as a stop request would.
                Thread.sleep( 5 );
                }
            }
        catch ( Exception ex ) {
            new StringBuilder( " *** ex_PreviewThread_run: " ).append( ex.getMessage() );
            }

        // Streaming and the camera are stopped before the surfaces, scenes and GlUtil are
        // released, with the offscreen surface released last of the surfaces.
        try {
            stopStreaming();
            closeCamera();
            if ( displaySurface != null ) displaySurface.releaseSurface();
            releaseScenes();
            if ( offscreenSurface != null ) offscreenSurface.releaseSurface();
            GlUtil.release();
            }
        catch ( Exception ex ) {
            new StringBuilder( " *** ex_PreviewThread_release: " ).append( ex.getMessage() );
            }
        finished = true;
        }

    /**
     * Unknown codes are ignored; an exception from startStreaming leaves the loop in run and shuts
     * the thread down.
     */
    private void handleEvent( final int action ) throws Exception {
        switch ( action ) {
            case 1: startStreaming(); break;
            case 2: stopStreaming(); break;
            case 3: startRecording(); break;
            case 4: stopRecording(); break;
            default: break;
            }
        }

    //------------------------------------------------------------------
    // Camera

    private void openCamera() throws Exception {
        final String id = CameraConfig.getInstance().getCameraId();
        if ( id == null ) return;
        final CameraManager manager = (CameraManager) App.context.getSystemService( Context.CAMERA_SERVICE );
        manager.openCamera( id, new CameraCallback(), engine.handler );
        }

    /**
     * Closes the session before the device, then the camera surface and texture; each part may be
     * missing, so it also works when the camera never opened.
     */
    private void closeCamera() {
        if ( session != null ) session.close();
        if ( camera != null ) camera.close();
        session = null;
        camera = null;
        if ( cameraSurface != null ) cameraSurface.release();
        if ( cameraTexture != null ) cameraTexture.release();
        }

    /**
     * Once the device opens, sizes the camera texture to the current resolution choice and starts
     * a session whose only output is that texture's surface.
     */
    private final class CameraCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened( CameraDevice device ) {
            camera = device;
            try {
                final Resolution size = Resolution.parse( CameraConfig.getInstance().getResolution() );
                cameraTexture.setDefaultBufferSize( size.width, size.height );
                cameraSurface = new Surface( cameraTexture );
                device.createCaptureSession( Arrays.asList( cameraSurface ), new SessionCallback(), engine.handler );
                }
            catch ( Exception ex ) { new StringBuilder( " *** ex_camera_opened: " ).append( ex.getMessage() ); }
            }

        @Override
        public void onDisconnected( CameraDevice device ) { device.close(); }

        @Override
        public void onError( CameraDevice device, int error ) { device.close(); }
        }

    private final class SessionCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured( CameraCaptureSession captureSession ) {
            session = captureSession;
            try {
                final CaptureRequest.Builder request = camera.createCaptureRequest( CameraDevice.TEMPLATE_RECORD );
                request.addTarget( cameraSurface );
                captureSession.setRepeatingRequest( request.build(), null, engine.handler );
                }
            catch ( Exception ex ) { new StringBuilder( " *** ex_camera_session: " ).append( ex.getMessage() ); }
            }

        @Override
        public void onConfigureFailed( CameraCaptureSession captureSession ) {}
        }

    //------------------------------------------------------------------
    // Drawing

    // Follows the broadcaster's preview surface
    private void updateDisplay() {
        // Compared by reference: a new holder replaces the window surface, and a null holder just
        // drops it, so frames then go only to the encoder.
        if ( engine.surfaceHolder == displayHolder ) return;
        if ( displaySurface != null ) displaySurface.releaseSurface();
        displaySurface = null;
        displayHolder = engine.surfaceHolder;
        if ( displayHolder != null ) displaySurface = new WindowSurface( gl, displayHolder.getSurface() );
        }

    // Rebuilds the framebuffers for a new size, the effect scenes for a new playlist and the
    // overlay texture for a new bitmap
    private void updateScenes( final Resolution size ) {
        // Both framebuffers are replaced together, so the effect chain always alternates between
        // two of the same size, for example 1280x720 to 1920x1080.
        if ( !size.equals( frameSize ) ) {
             Framebuffer.release( framebuffers[0] );
             Framebuffer.release( framebuffers[1] );
             framebuffers[0] = new Framebuffer( size );
             framebuffers[1] = new Framebuffer( size );
             frameSize = size;
            }
        // The copy, or an empty list for null, is compared by content and order with the last
        // built one, so effects are rebuilt only when names or order change.
        final List<String> playlist = engine.playlist == null ? new ArrayList<String>() : new ArrayList<>( engine.playlist );
        if ( !playlist.equals( builtPlaylist ) ) {
             for ( Effect e : effects ) GlScene.release( e );
             effects.clear();
             for ( String name : playlist ) {
                 final Effect e = Effect.create( name );
                 // Names that Effect.create does not know are dropped, so builtPlaylist can hold
                 // more names than effects holds scenes.
                 if ( e != null ) effects.add( e );
                 }
             builtPlaylist = playlist;
            }
        if ( engine.hasOverlay && overlayTexture == null && engine.overlay != null ) {
             overlayTexture = new Texture2d( engine.overlay );
             overlayScene.textureId = overlayTexture.getTextureId();
            }
        else if ( !engine.hasOverlay && overlayTexture != null ) {
             Texture2d.release( overlayTexture );
             overlayTexture = null;
            }
        }

    private void drawFrame() {
        offscreenSurface.makeCurrent();
        // Latches the newest camera frame and its transform, which cameraScene applies when
        // sampling the texture.
        cameraTexture.updateTexImage();
        cameraTexture.getTransformMatrix( cameraScene.texMatrix );
        final Resolution size = engine.videoCodec != null ? engine.resolution : previewSize;
        updateScenes( size );

        // camera, zoomed, into the first framebuffer, then each effect into the other one
        Matrix.setIdentityM( cameraScene.mvpMatrix, 0 );
        Matrix.scaleM( cameraScene.mvpMatrix, 0, engine.zoom, engine.zoom, 1.0f );
        GlUtil.setViewport( size );
        cameraScene.targetFramebuffer = framebuffers[0];
        cameraScene.draw();
        // current indexes the framebuffer holding the latest result: with no effects it stays 0,
        // with two effects it goes 0 to 1 and back to 0.
        int current = 0;
        for ( Effect e : effects ) {
            e.textureId = framebuffers[current].getTextureId();
            e.targetFramebuffer = framebuffers[1 - current];
            e.draw();
            current = 1 - current;
            }
        outputScene.textureId = framebuffers[current].getTextureId();

        if ( displaySurface != null ) {
             displaySurface.makeCurrent();
             // The display uses engine.videoSize when it is set and the frame size otherwise; the
             // encoder always gets the frame size.
             present( engine.videoSize.isEmpty() ? size : engine.videoSize );
             displaySurface.swapBuffers();
            }
        if ( encoderSurface != null ) {
             encoderSurface.makeCurrent();
             present( size );
             encoderSurface.setPresentationTime( System.nanoTime() );
             encoderSurface.swapBuffers();
            }
        }

    // The frame, then the overlay in the bottom right corner at a quarter of the height
    private void present( final Resolution size ) {
        GlUtil.setViewport( size );
        outputScene.draw();
        if ( overlayTexture != null ) {
             // For a 1280x720 target and a 400x200 overlay: h = 180, w = 180 * 400 / 200 = 360, h
             // / 8 = 22, so the overlay viewport starts at (1280 - 360 - 22, 22) = (898, 22).
             final int h = size.height / 4;
             // Math.max keeps a zero-height overlay from dividing by zero.
             final int w = h * overlayTexture.size.width / Math.max( 1, overlayTexture.size.height );
             GLES20.glEnable( GLES20.GL_BLEND );
             GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
             GlUtil.setViewportAt( new Resolution( size.width - w - h / 8, h / 8 ), new Resolution( w, h ) );
             overlayScene.draw();
             GLES20.glDisable( GLES20.GL_BLEND );
            }
        }

    private void releaseScenes() {
        for ( Effect e : effects ) GlScene.release( e );
        GlScene.release( cameraScene );
        GlScene.release( outputScene );
        GlScene.release( overlayScene );
        Texture2d.release( overlayTexture );
        Framebuffer.release( framebuffers[0] );
        Framebuffer.release( framebuffers[1] );
        }

    //------------------------------------------------------------------
    // Streaming

    private void startStreaming() throws Exception {
        final Resolution size = Resolution.parse( CameraConfig.getInstance().getResolution() );
        engine.resolution = size;
        // The starting bitrate is clamped to the resolution's limits before it is written into the
        // encoder format below; the codec is still null, so nothing else is changed.
        engine.controller.reset();
        engine.controller.setBitrate( engine.bitrate );

        final MediaFormat format = MediaFormat.createVideoFormat( MediaFormat.MIMETYPE_VIDEO_AVC, size.width, size.height );
        // With surface input, frames reach the encoder by GL drawing into encoderSurface; 30
        // frames a second and a key frame every 2 seconds are requested.
        format.setInteger( MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface );
        format.setInteger( MediaFormat.KEY_BIT_RATE, engine.bitrate );
        format.setInteger( MediaFormat.KEY_FRAME_RATE, 30 );
        format.setInteger( MediaFormat.KEY_I_FRAME_INTERVAL, 2 );
        final MediaCodec codec = MediaCodec.createEncoderByType( MediaFormat.MIMETYPE_VIDEO_AVC );
        codec.configure( format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE );
        // MediaCodec requires the input surface to be created after configure and before start.
        encoderSurface = new WindowSurface( gl, codec.createInputSurface() );
        codec.start();
        videoFormat = null;
        engine.sentFrames = 0;
        engine.droppedFrames = 0;
        engine.lastFrameTime = 0;
        engine.videoCodec = codec;

        final List<String> urls = YoutubeAccount.getInstance().getStreamUrls();
        engine.rtmper = new Rtmper( urls.isEmpty() ? "" : urls.get( 0 ), engine.rtmpListener );
        engine.audioThread = new AudioEncoder( engine );
        engine.audioThread.start();
        // Recording can start here because videoCodec and audioThread were both set just above.
        if ( App.isFilmEnabled() ) startRecording();
        }

    /**
     * Stops the recording first, then audio, the sender and the encoder; every step allows its
     * part to be missing, so run's teardown can call this when nothing was streaming.
     */
    private void stopStreaming() {
        stopRecording();
        if ( engine.audioThread != null ) engine.audioThread.stopAndWait();
        engine.audioThread = null;
        if ( engine.rtmper != null ) engine.rtmper.close();
        engine.rtmper = null;
        final MediaCodec codec = engine.videoCodec;
        engine.videoCodec = null;
        if ( codec != null ) {
             codec.stop();
             codec.release();
            }
        if ( encoderSurface != null ) encoderSurface.releaseSurface();
        encoderSurface = null;
        }

    // A new recording of the stream in the output folder, from the next key frame
    private void startRecording() {
        // Requires streaming and ignores a second start; a video track not added here is added
        // later by drainEncoder when the output format arrives.
        if ( engine.videoCodec == null || engine.frameSink != null ) return;
        engine.outputFile = new File( App.getOutputDir(), "live_" + System.currentTimeMillis() + ".mp4" );
        engine.lastFrameTime = 0;
        final Track track = new Track( engine );
        track.attach( engine.outputFile );
        engine.audioThread.sink = track;
        if ( engine.audioThread.outputFormat != null ) track.addAudioTrack( engine.audioThread.outputFormat );
        if ( videoFormat != null ) track.addVideoTrack( videoFormat );
        engine.frameSink = track;
        final Bundle params = new Bundle();
        // Asks the encoder for a sync frame now, so the recording need not wait up to the 2-second
        // key frame interval.
        params.putInt( MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0 );
        engine.videoCodec.setParameters( params );
        }

    /**
     * Both sinks are cleared before detach, so no further sample is handed to the closing track.
     */
    private void stopRecording() {
        final Track track = engine.frameSink;
        if ( track == null ) return;
        if ( engine.audioThread != null ) engine.audioThread.sink = null;
        engine.frameSink = null;
        track.detach();
        }

    // Hands the encoded video to RTMP and to the recording
    private void drainEncoder() {
        final MediaCodec codec = engine.videoCodec;
        if ( codec == null ) return;
        while ( true ) {
            // Timeout 0 never blocks: the loop ends on the first index that is neither a format
            // change nor a buffer, such as try-again-later.
            final int index = codec.dequeueOutputBuffer( bufferInfo, 0 );
            if ( index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ) {
                 videoFormat = codec.getOutputFormat();
                 engine.rtmper.setVideoFormat( videoFormat );
                 if ( engine.frameSink != null ) engine.frameSink.addVideoTrack( videoFormat );
                }
            else if ( index >= 0 ) {
                 final ByteBuffer data = codec.getOutputBuffer( index );
                 if ( data != null && bufferInfo.size > 0 ) {
                      // Counted as sent while the send queue is below 500 and as dropped from 500
                      // up; in both cases the sample is passed to the sender.
                      if ( engine.getQueueSize() < 500 ) engine.sentFrames++;
                      else engine.droppedFrames++;
                      engine.rtmper.sendSample( data, bufferInfo, false );
                      // Codec-config buffers go to RTMP but not to the recording, whose muxer gets
                      // that data from the track format.
                      if ( engine.frameSink != null && ( bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG ) == 0 ) {
                           engine.frameSink.writeVideoSample( data, bufferInfo );
                          }
                     }
                 // Every dequeued buffer is released, including empty ones, or the encoder runs
                 // out of output buffers.
                 codec.releaseOutputBuffer( index, false );
                }
            else break;
            }
        }
    }
