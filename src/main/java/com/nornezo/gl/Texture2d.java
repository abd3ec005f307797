/*
 * Uploads an Android Bitmap into a new GL_TEXTURE_2D with linear filtering and records its size,
 * so its id can be handed to a GlScene for sampling. deleteTexture or release frees the GL name.
 */
package com.nornezo.gl;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.nornezo.buffer.Resolution;

public final class Texture2d {
    private int[] textureId = new int[1];
    public Resolution size = new Resolution();

    public Texture2d(Bitmap src) {
        // Bitmap rows run top-down, while texImage2D puts the first row at texture coordinate 0,
        // which GlScene maps to the bottom of the screen. The vertical mirror therefore makes the
        // image appear upright.
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        Bitmap bitmap = Bitmap.createBitmap(src, 0,0, src.getWidth(), src.getHeight(), flip, true);

        size = new Resolution(bitmap.getWidth(), bitmap.getHeight());
        GLES20.glGenTextures(1, textureId, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, (float)GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, (float)GLES20.GL_LINEAR);
        // Format and type follow the bitmap's own config. The flipped copy is uploaded, and size
        // is taken from that copy, not from src.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public final int getTextureId() {
        return textureId[0];
    }

    final public void deleteTexture() {
        GLES20.glDeleteTextures(1, textureId, 0);
    }

    static public void release(Texture2d texture) {
        if (texture!=null) {
            texture.deleteTexture();
        }
    }
}
