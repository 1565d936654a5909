/*
 * Stand-in for the host's GL surface, which Robolectric lacks (its GLSurfaceView never calls the
 * Renderer): setRenderer keeps the renderer and starts no GL thread; once the view has a size it
 * calls onSurfaceCreated, then onSurfaceChanged with that size; requestRender calls onDrawFrame.
 * All of it runs on the main thread, posted there when asked from another thread. The GLES20
 * calls the renderer makes are Robolectric's no-ops.
 */
package com.ralrerio.gcclient.shadows;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowRenderingGLSurfaceView extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private int width;
    private int height;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> surfaceChanged());
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        if (Looper.myLooper() == Looper.getMainLooper())
            draw();
        else
            new Handler(Looper.getMainLooper()).post(this::draw);
    }

    private void surfaceChanged() {
        int w = view.getWidth();
        int h = view.getHeight();
        if (w == 0 || h == 0 || (w == width && h == height))
            return;
        if (width == 0)
            renderer.onSurfaceCreated(null, null);
        width = w;
        height = h;
        renderer.onSurfaceChanged(null, w, h);
    }

    private void draw() {
        if (renderer != null && width > 0)
            renderer.onDrawFrame(null);
    }
}
