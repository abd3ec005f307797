/*
 * Creates an offscreen render target: an RGBA texture of the given size is allocated without pixel
 * data and attached as the color buffer of a new framebuffer object. Drawing into the framebuffer
 * fills the texture, which a later pass can sample through getTextureId. Both GL names are held in
 * one-element arrays because the GLES20 gen and delete calls take arrays, and release deletes
 * both.
 */
package com.nornezo.gl;

import android.opengl.GLES20;

import com.nornezo.buffer.Resolution;

public final class Framebuffer {

    private int[] framebufferId = new int[1];
    private int[] textureId = new int[1];
    private Resolution size = new Resolution();

    /**
     * Needs a current GL context on the calling thread. The texture and framebuffer bindings are
     * reset to 0 at the end, so callers don't inherit this object as bound state.
     */
    public Framebuffer(Resolution _size) {
        size = new Resolution(_size);

        GLES20.glGenFramebuffers(1, framebufferId, 0);
        GLES20.glGenTextures(1, textureId, 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
        // A null data pointer reserves width x height RGBA storage, 4 bytes a pixel (1280x720
        // takes 3,686,400 bytes), with undefined contents until something renders into it.
        GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_RGBA,
                size.width,
                size.height,
                0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                null);

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float) GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float) GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float) GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId[0]);
        GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                textureId[0],
                0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public static void release(Framebuffer input) {
        if (input!=null) {
            GLES20.glDeleteFramebuffers(1, input.framebufferId, 0);
            GLES20.glDeleteTextures(1, input.textureId, 0);
        }
    }

    public final int getFramebufferId() {
        return framebufferId[0];
    }

    public final int getTextureId() {
        return textureId[0];
    }
}
