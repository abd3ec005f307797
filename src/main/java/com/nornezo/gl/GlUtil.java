/*
 * Owns a single process-wide EGL display, config and OpenGL ES 2 context, created lazily by
 * getInstance or initialize and torn down by release. It wraps the EGL calls that create, bind,
 * swap and destroy surfaces against that context. The chosen config is RGBA 8888, so one config
 * serves both pbuffers and window surfaces given as a Surface or SurfaceTexture. It also holds
 * static GL helpers: native-order direct float buffers for vertex data, clearing, setting the
 * viewport and turning pending GL or EGL errors into RuntimeExceptions. The context is not current
 * on any thread until makeCurrent binds it to a surface.
 */
package com.nornezo.gl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.nornezo.buffer.Resolution;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class GlUtil {
    private static GlUtil instance;

    private EGLDisplay display;
    private EGLContext context;
    private EGLConfig config;

    private static float[] identityMatrix = new float[16];
    static {
        Matrix.setIdentityM(identityMatrix, 0);
    }

    /**
     * Creates the EGL state on the first call; after release, the next call builds a fresh display
     * and context.
     */
    public static GlUtil getInstance() {
        if (instance==null) {
            instance = new GlUtil();
        }
        return instance;
    }

    private GlUtil() {
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;

        if (display != EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("EGL already set up");
        }

        EGLContext sharedContext = EGL14.EGL_NO_CONTEXT;

        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // eglInitialize writes the major and minor EGL version into version[0] and version[1].
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        if (context == EGL14.EGL_NO_CONTEXT) {
            EGLConfig chosenConfig = null;

            int[] attributes = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE, 0,      // placeholder for the recordable flag
                    EGL14.EGL_NONE
            };
            // EGL_RECORDABLE_ANDROID, so the surfaces can feed a video encoder
            attributes[10] = 0x3142;
            attributes[11] = 1;

            // Asks for at most one matching config, and the first one EGL returns is used.
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            boolean b = EGL14.eglChooseConfig(display, attributes, 0, configs, 0, configs.length, numConfigs, 0);
            if (!b ) {
                chosenConfig = null;
            } else {
                chosenConfig = configs[0];
            }

            if (chosenConfig == null) {
                EGL14.eglTerminate(display);
                throw new RuntimeException("Unable to find a suitable EGLConfig");
            }

            int [] attrib2 = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            // sharedContext is EGL_NO_CONTEXT, so the new context shares objects with no other
            // context. Client version 2 requests GLES 2.0, matching the ES2 renderable bit
            // requested above.
            EGLContext _context = EGL14.eglCreateContext(display, chosenConfig, sharedContext,
                    attrib2, 0);
            // On failure, the display is terminated before checkEglError throws.
            if (_context.equals(EGL14.EGL_NO_CONTEXT)) EGL14.eglTerminate(display);
            checkEglError("eglCreateContext");
            this.config = chosenConfig;
            this.context = _context;
        }

        int[] values = new int[1];
        EGL14.eglQueryContext(display, context, EGL14.EGL_CONTEXT_CLIENT_VERSION, values, 0);

    }

    /**
     * Allocates 4 bytes per float outside the Java heap, in native byte order so GL can read it
     * directly; an 8-float array takes 32 bytes. The position is rewound to 0 so readers start at
     * the first element.
     */
    public static FloatBuffer toFloatBuffer(float[] array) {
        final ByteBuffer bb = ByteBuffer.allocateDirect(array.length * 4);
        bb.order(ByteOrder.nativeOrder());
        final FloatBuffer dest = bb.asFloatBuffer();
        dest.put(array);
        dest.position(0);
        return dest;
    }

    /**
     * Clears only the color buffer, to an opaque color. Turning off depth writes is GL state that
     * persists after this call.
     */
    public static void clearScreen(float r, float g, float b) {
        GLES20.glDepthMask(false);
        GLES20.glClearColor(r,g,b,1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public static void setViewport(Resolution size) {
        GLES20.glViewport(0, 0, size.width, size.height);
    }

    /**
     * pos.width and pos.height are used as the x and y of the lower-left corner, in pixels from
     * the bottom-left of the surface.
     */
    public static void setViewportAt(Resolution pos, Resolution size) {
        GLES20.glViewport(pos.width, pos.height, size.width, size.height);
    }

    /**
     * Throws on the first pending GL error, with op followed by the error code in hex.
     */
    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            throw new RuntimeException(msg);
        }
    }

    public static void initialize() {
        if (instance==null) {
            instance = new GlUtil();
        }
    }

    private static void checkEglError(String msg) {
        int	error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Unbinds any surface and context first so the context can be destroyed, then releases the
     * thread's EGL state and terminates the display. Surfaces made through this instance have to
     * be destroyed before this, because destroySurface uses the display that is reset here.
     */
    public static void release() {
        if (instance != null) {

            GlUtil p = instance;
            if (p.display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(p.display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroyContext(p.display, p.context);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(p.display);
            }
            p.display = EGL14.EGL_NO_DISPLAY;
            p.context = EGL14.EGL_NO_CONTEXT;
            p.config = null;

            instance = null;
        }
    }

    /**
     * Creates an offscreen w x h surface with the shared config, so the context can be made
     * current without a window.
     */
    public final EGLSurface createPbufferSurface(int w, int h) {
        int[] attribs = {
                EGL14.EGL_WIDTH, w,
                EGL14.EGL_HEIGHT, h,
                EGL14.EGL_NONE
        };
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config, attribs, 0);
        checkEglError("eglCreatePbufferSurface");
        if (surface == null) {
            throw new RuntimeException("surface was null");
        }
        return surface;
    }

    /**
     * Accepts only a Surface or SurfaceTexture; any other object, including null, throws.
     */
    public final EGLSurface createWindowSurface(Object surface) {
        if ((surface instanceof Surface) || (surface instanceof SurfaceTexture)) {
            int[] attribs = {
                    EGL14.EGL_NONE
            };
            EGLSurface result = EGL14.eglCreateWindowSurface(display, config, surface, attribs, 0);
            checkEglError("eglCreateWindowSurface");
            if (result == null) {
                throw new RuntimeException("surface was null");
            }
            return result;
        }
        throw new RuntimeException("invalid surface: " + surface);
    }

    public final void destroySurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(display, eglSurface);
    }

    /**
     * Stamps the next frame swapped on this surface with a time of nsecs nanoseconds, so call it
     * before swapBuffers.
     */
    public final void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
    }

    /**
     * Binds the context to this surface for both drawing and reading on the calling thread; GL
     * calls in this package need that done first.
     */
    public final void makeCurrent(EGLSurface eglSurface) {
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Reports a failed swap by returning false instead of throwing.
     */
    public final boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(display, eglSurface);
    }
}
