package com.pridatix.edit;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The editor's preview: a GL surface that draws through EditGlRenderer, only when asked to.
 */
public class GlSurfaceHost extends GLSurfaceView {

    public GlSurfaceHost(Context context) {
        super(context);
        // GLSurfaceView needs the client version before setRenderer, and ES 2.0 contexts are what
        // the renderer gets.
        setEGLContextClientVersion(2);
        setRenderer(new EditGlRenderer(context));
        // This must follow setRenderer; frames are drawn only after requestRender.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
