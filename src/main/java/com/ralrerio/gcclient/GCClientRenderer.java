/*
 * GL renderer for a transparent overlay. Each frame clears to zero alpha, draws native content if
 * enabled, then draws the on-screen gamepad on top. Surface creation and size changes go to the
 * gamepad, if one was added.
 */
package com.ralrerio.gcclient;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GCClientRenderer implements GLSurfaceView.Renderer {

	/**
	 * Static and reset to null by the constructor, so every renderer shares one gamepad, and
	 * creating a renderer drops one added earlier.
	 */
	private static OnScreenGamepad mGamepad;
	private boolean mNativeRenderingEnabled;
	protected int mScreenWidth = 0;
	protected int mScreenHeight = 0;
	


	public GCClientRenderer() {

		mGamepad = null;
		mNativeRenderingEnabled = false;
	}

	/**
	 * Adds onscreen gamepad as object to OpenGL thread
	 */
	public void addGamepadRenderable(OnScreenGamepad gamepad)
	{
		// Only one gamepad object is supported
		mGamepad = gamepad;
	}
	public void setNativeRendering(boolean active)
	{
		mNativeRenderingEnabled = active;
	}

	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// The gamepad's GL resources are created here only if it was added before the surface
		// existed.
		if (mGamepad != null)
			mGamepad.createRenderer();
		}

	public void onSurfaceChanged(GL10 unused, int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
		
		if (mGamepad != null)
			mGamepad.updateChangedScreen(width, height);
	}

	public void onDrawFrame(GL10 unused) {
		// Clear screen with alpha (= transparent view)
		GLES20.glClearColor(0f, 0f, 0f, 0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// Native drawing comes first, so the gamepad is drawn over it.
		if(mNativeRenderingEnabled)
			gc_render();
		
		if (mGamepad != null)
			mGamepad.renderGamepad();
	}
	
	private static native void gc_init();
	private static native void gc_render();
	private static native void gc_resize_screen(int width, int height);
}
