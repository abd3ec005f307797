/*
 * Wraps one EGL surface created through a GlUtil: either an offscreen pbuffer of a given size or a
 * window surface for an Android Surface. Binding, presentation time and buffer swaps are forwarded
 * to that GlUtil with the held surface. releaseSurface has to run while the GlUtil still holds its
 * display, since destruction goes through it; afterwards the field holds EGL_NO_SURFACE.
 */
package com.nornezo.gl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

public final class WindowSurface {
    private EGLSurface eglSurface;
    private GlUtil eglCore;

    public WindowSurface(GlUtil eglCore, int width, int height) {
        eglSurface = EGL14.EGL_NO_SURFACE;

        this.eglCore = eglCore;
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = eglCore.createPbufferSurface(width, height);
    }

    public WindowSurface(GlUtil eglCore, Surface surface) {
        eglSurface = EGL14.EGL_NO_SURFACE;

        this.eglCore = eglCore;
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = eglCore.createWindowSurface(surface);
    }


    public final void releaseSurface() {
        eglCore.destroySurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    public final void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    /**
     * Must precede any GL drawing meant for this surface, including GlScene.draw with no target
     * framebuffer.
     */
    public final void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public final boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }
}
