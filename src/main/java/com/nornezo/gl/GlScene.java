/*
 * Draws a full-screen quad textured from one texture, either a plain 2D texture or an Android
 * external OES texture, into the default framebuffer or into a Framebuffer target. create builds
 * the object and calls setup, which assembles the vertex shader and takes the fragment body from
 * getFragmentShader. initProgram then prefixes the sampler declaration for the texture kind, links
 * the program and looks up its attribute and uniform locations. Before each draw, callers set
 * textureId, the two matrices and optionally targetFramebuffer; release deletes the program. The
 * vertex and texture coordinate buffers are static, so every instance shares them.
 */
package com.nornezo.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

public class GlScene {
    /**
     * The four corners span clip space from -1 to 1 on both axes, so the quad covers the whole
     * viewport.
     */
    private static float VERTEX_ARRAY[] = {
            // in counterclockwise order:
            -1.0f, -1.0f,   // 0 bottom left
            +1.0f, -1.0f,   // 1 bottom right
            -1.0f, +1.0f,  // 2 top left
            +1.0f, +1.0f,  // 3 top right
    };
    protected static final FloatBuffer VERTEX_BUFFER = GlUtil.toFloatBuffer(VERTEX_ARRAY);

    // Simple pass-thru vertex shader.
    protected String vertexShaderSource;

    // Fill screen by texture
    private static final float TEXCOORD_ARRAY[] = {
            0.0f, 0.0f,   // 0 bottom left
            1.0f, 0.0f,   // 1 bottom right
            0.0f, 1.0f,   // 2 top left
            1.0f, 1.0f,   // 3 top right
    };
    /**
     * Texture coordinates pair with the vertex corners one to one, mapping texture origin (0,0) to
     * the bottom-left corner of the screen.
     */
    protected static final FloatBuffer TEXCOORD_BUFFER = GlUtil.toFloatBuffer(TEXCOORD_ARRAY);

    // Simple pass-thru fragment shader.
    protected String fragmentShaderSource;

    protected int programHandle; // Handle for the program.
    protected FloatBuffer positionBuffer; // Buffer for vertex coords.
    protected int vertexCount; // Total number of vertices.
    protected int positionSize; // Size of the position data in elements.
    protected int positionStride; // Stride of the position data, the size of each vertex in bytes.
    protected int positionLocation; // GL handle for the "aPosition" shader variable.
    protected FloatBuffer texCoordBuffer; // Buffer for tex coords.
    protected int texCoordStride; // Stride of the texCoord data, in bytes.
    protected int texCoordLocation; // GL handle for the "aTextureCoord" shader variable.
    protected int texMatrixLocation; // GL handle for the "uTexMatrix" shader variable.
    protected int mvpMatrixLocation; // GL handle for the "uMVPMatrix" shader variable.
    public float[] texMatrix; // An optional extra 4x4 transform matrix. // for uTexMatrix in shader
    public float[] mvpMatrix;
    public int textureId = 0; // GL texture handle. // for sTexture in shader
    protected boolean isExternal;
    public Framebuffer inputFramebuffer = null;
    /**
     * When null, draw renders to framebuffer 0, the currently bound EGL surface.
     */
    public Framebuffer targetFramebuffer = null;

    /**
     * Sets only CPU-side state and needs no GL context; shaders are built later by setup.
     * vertexCount is 8 floats / 2 = 4 vertices, and each stride is 2 floats x 4 bytes = 8 bytes.
     */
    public GlScene(boolean _external) {
        targetFramebuffer = null;
        inputFramebuffer = null;
        isExternal = _external;
        positionBuffer = VERTEX_BUFFER;
        vertexCount = VERTEX_ARRAY.length / 2;
        positionSize = 2;
        positionStride = positionSize * 4;

        texCoordBuffer =  TEXCOORD_BUFFER;
        texCoordStride = 2 * 4;
        texMatrix = new float[16];
        Matrix.setIdentityM(texMatrix, 0);
        mvpMatrix = new float[16];
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    /**
     * Needs a current GL context, because setup compiles and links shaders. Throws
     * RuntimeException if linking or any location lookup fails.
     */
    public static GlScene create(boolean _external) {
        GlScene glScene = new GlScene(_external);
        glScene.setup();
        return glScene;
    }

    public static void release(GlScene scene) {
        if (scene!=null) {
            scene.deleteProgram();
        }
    }

    /**
     * GL reports -1 for a name the linked program does not contain as an active variable, and that
     * result is turned into an exception here.
     */
    public static void checkLocation(int location, String label) {
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    /**
     * Same as create(false): a scene that samples a regular GL_TEXTURE_2D.
     */
    public static GlScene createTexture2d() {
        GlScene glScene = new GlScene(false);
        glScene.setup();
        return glScene;
    }

    /**
     * Returns the shader name, or 0 when compilation fails; a failed shader is deleted before
     * returning, and callers treat 0 as failure.
     */
    protected int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GlUtil.checkGlError("glCreateShader name=" + shaderType);

        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];

        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Could not compile shader ").append(shaderType + ":");
            String info = GLES20.glGetShaderInfoLog(shader);
            sb.append(" ").append(info);
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Returns a linked program name or 0. On the paths that return 0, the shaders and program
     * created so far are deleted first.
     */
    public int createProgram(String vertexSource, String fragmentSource) {
        int program,status;
        int vertexShader;
        int fragmentShader;

        vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }

        fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }


        program = GLES20.glCreateProgram();
        GlUtil.checkGlError("glCreateProgram");


        GLES20.glAttachShader(program, vertexShader);
        GlUtil.checkGlError("glAttachShader");

        GLES20.glAttachShader(program, fragmentShader);
        GlUtil.checkGlError("glAttachShader");

        GLES20.glLinkProgram(program);
        // Linked shaders are only flagged here; GL frees them along with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] statuses = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, statuses, 0);
        status = statuses[0];
        // Deleting a program that failed to link also frees the two shaders flagged for deletion
        // above.
        if (status != GLES20.GL_TRUE) {
            GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            return 0;
        }


        return program;
    }

    /**
     * Sets the handle to -1 afterwards, so a second call does nothing.
     */
    public void deleteProgram() {
        if (programHandle >= 0) {
            StringBuilder sb = new StringBuilder().append("deleting program ").append(programHandle);
            GLES20.glDeleteProgram(programHandle);
            programHandle = -1;
        }
    }

    /**
     * Expects fragmentShaderSource to hold only the body; setup reloads that body before each
     * call, so the sampler declaration is added once. The OES extension directive has to precede
     * other statements, which is why it goes first.
     */
    protected void initProgram() {

        if (isExternal) {
            fragmentShaderSource = "#extension GL_OES_EGL_image_external : require\nuniform samplerExternalOES sTexture;\n" + fragmentShaderSource;
        } else {
            fragmentShaderSource = "uniform sampler2D sTexture;\n" + fragmentShaderSource;
        }

        programHandle = createProgram(vertexShaderSource, fragmentShaderSource);
        if (programHandle == 0) {
            throw new RuntimeException("Unable to create program");
        }

        // All four lookups must succeed. A fragment body that ignores vTextureCoord lets the
        // compiler drop aTextureCoord and uTexMatrix, and those lookups would then throw.
        positionLocation = GLES20.glGetAttribLocation(programHandle, "aPosition");
        checkLocation(positionLocation, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        checkLocation(texCoordLocation, "aTextureCoord");

        mvpMatrixLocation = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        checkLocation(mvpMatrixLocation, "uMVPMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
        checkLocation(texMatrixLocation, "uTexMatrix");
    }

    /**
     * Needs a current context and a successful setup; the viewport is not set here, so the caller
     * sizes it to the target. The method binds the target, samples textureId, uploads both
     * matrices and draws. It then unbinds the texture, framebuffer and program, so later GL calls
     * start from a neutral state.
     */
    public void draw() {

        if (targetFramebuffer == null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFramebuffer.getFramebufferId());
        }

        // sTexture is never set with glUniform1i, so it keeps its default value 0 and reads unit
        // 0; the texture therefore has to be bound on that unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (isExternal) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }

        GLES20.glUseProgram(programHandle);
        GlUtil.checkGlError("glUseProgram");

        // Matrices go in column-major order, as android.opengl.Matrix stores them, so no transpose
        // is requested.
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        GlUtil.checkGlError("mTexMatrixLoc");
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GlUtil.checkGlError("mMVPMatrixLoc");

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, positionSize, GLES20.GL_FLOAT, false, positionStride, positionBuffer);
        GlUtil.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, texCoordStride, texCoordBuffer);

        GlUtil.checkGlError("glVertexAttribPointer");
        // A GL_TRIANGLE_STRIP with 4 vertices yields triangles (0,1,2) and (2,1,3), together the
        // full quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GlUtil.checkGlError("glDrawArrays");
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        if (isExternal) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glUseProgram(0);
        GlUtil.checkGlError("glScene-draw");
    }

    /**
     * Override this to supply another fragment body. It must not declare sTexture, because
     * initProgram adds that declaration for the texture kind. It receives vTextureCoord from the
     * vertex shader.
     */
    protected String getFragmentShader() {
        return "precision mediump float;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n";
    }

    /**
     * Declared final, so every subclass shares this vertex stage. Positions pass through
     * uMVPMatrix and texture coordinates through uTexMatrix, so a 4x4 matrix can move, scale, flip
     * or crop the output without new shaders.
     */
    public final void setup() {
        vertexShaderSource = "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uTexMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_Position = uMVPMatrix * aPosition;\n" +
                "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                "}\n";
        fragmentShaderSource = getFragmentShader();
        initProgram();
    }

    /**
     * Resets only the position matrix; texMatrix keeps its value.
     */
    public final void resetMvpMatrix() {
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    @Override
    public String toString() {
        StringBuilder r = new StringBuilder().append("glScene: ").append((String) null);
        String result = r.toString();
        return result;
    }
}
