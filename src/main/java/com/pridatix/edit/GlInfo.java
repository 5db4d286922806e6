/*
 * Holds GL implementation limits and strings in a lazily created singleton. query() fills them and
 * must run on a thread with a current GL context; ready turns true only after every other field
 * has been set.
 */
package com.pridatix.edit;

import android.opengl.GLES20;

public class GlInfo {

    private static GlInfo instance;

    String vendor;
    String renderer;
    int maxTextureSize;
    int maxTextureUnits;
    boolean checked;

    /**
     * volatile, so a thread that reads ready as true also sees the fields query() wrote before it.
     */
    volatile boolean ready;

    private GlInfo() { }

    public static GlInfo getInstance() {
        if (instance == null) {
            instance = new GlInfo();
        }
        return instance;
    }

    String describe() {
        // Example: size 4096, 16 units and renderer "X" give "4096-16-X".
        return String.format("%d-%d-%s", maxTextureSize, maxTextureUnits, renderer);
    }

    public void query() {
        int[] array = new int[2];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, array, 0);
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, array, 1);
        maxTextureSize = array[0];
        maxTextureUnits = array[1];

        vendor = GLES20.glGetString(GLES20.GL_VENDOR);
        // glGetString can return null, for instance without a current context, so an empty string
        // is stored instead of null.
        if (vendor == null) {
            vendor = "";
        }

        renderer = GLES20.glGetString(GLES20.GL_RENDERER);
        if (renderer == null) {
            renderer = "";
        }

        ready = true;
    }
}
