/*
 * Forwards GLSurfaceView render callbacks to the shared Edit instance. On surface creation it
 * makes sure GL limits and strings have been queried, then gives the editor the renderer string;
 * resize and draw pass straight through.
 */
package com.pridatix.edit;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class EditGlRenderer implements GLSurfaceView.Renderer {

    Edit editor;

    EditGlRenderer(Context context) {
        editor = Edit.get(context);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GlInfo info = GlInfo.getInstance();
        // query() needs a current GL context, which this callback provides; the ready flag skips
        // it on later surfaces.
        if (!info.ready) {
            info.query();
        }

        editor.context(info.renderer);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        editor.surface(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        editor.draw();
    }
}
