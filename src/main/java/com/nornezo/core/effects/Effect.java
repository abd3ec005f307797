/*
 * Defines fragment-shader effects on top of GlScene. A static catalogue built when the class loads
 * holds one entry per effect with its name, premium flag and shader source. create copies an entry
 * by name and calls setup only on the copy, so its GL objects belong to the caller's current
 * context.
 */
package com.nornezo.core.effects;

import com.nornezo.gl.GlScene;

import java.util.ArrayList;

/**
 * A live effect: a GL scene with its own fragment shader, drawn over a 2D texture. The list holds
 * the effects that the effects panel shows; the engine builds its own scene of each selected one.
 */
public final class Effect extends GlScene {
    public String name;
    public boolean premium;
    private String shader;

    public static final ArrayList<Effect> list = new ArrayList<Effect>();
    static {
        // Grayscale weights red, green and blue by 0.299, 0.587 and 0.114, so pure red (1, 0, 0)
        // becomes grey 0.299; Sepia mixes each output channel from all three inputs and keeps
        // alpha.
        list.add(new Effect("Grayscale", false, "precision mediump float;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    vec4 c = texture2D(sTexture, vTextureCoord);\n" +
                "    float y = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n" +
                "    gl_FragColor = vec4(y, y, y, c.a);\n" +
                "}\n"));
        list.add(new Effect("Sepia", true, "precision mediump float;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    vec4 c = texture2D(sTexture, vTextureCoord);\n" +
                "    gl_FragColor = vec4(dot(c.rgb, vec3(0.393, 0.769, 0.189)),\n" +
                "        dot(c.rgb, vec3(0.349, 0.686, 0.168)), dot(c.rgb, vec3(0.272, 0.534, 0.131)), c.a);\n" +
                "}\n"));
    }

    private Effect(String name, boolean premium, String shader) {
        super(false);
        this.name = name;
        this.premium = premium;
        this.shader = shader;
    }

    @Override
    protected String getFragmentShader() {
        return shader;
    }

    /**
     * A new scene of the named effect, set up on the current GL context; null for an unknown name.
     */
    public static Effect create(String name) {
        for (Effect e : list) {
            // Names must match exactly, case included, and the first match wins.
            if (e.name.equals(name)) {
                Effect scene = new Effect(e.name, e.premium, e.shader);
                scene.setup();
                return scene;
            }
        }
        return null;
    }
}
