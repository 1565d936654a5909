package com.ralrerio.gcclient;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * A transparent GL view drawn above other views, with the renderer it started.
 */
class GCClientBufferView extends GLSurfaceView {

	private GCClientRenderer mRenderer;
	
	public GCClientBufferView(Context context) {
		super(context);
		initView();
	}

	public GCClientBufferView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		mRenderer = null;

		// This needs GLES 2.0, and the config has 8-bit RGBA with no depth or stencil buffer. The
		// alpha channel is required for the translucent surface below.
		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);

		this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Puts the surface above the window, so cleared pixels show the content underneath.
		this.setZOrderOnTop(true);
	}

	/**
	 * Launch renderer thread
	 */
	public void startRenderer() {
		
		mRenderer = new GCClientRenderer();
		this.setRenderer(mRenderer);
		// Frames are drawn only when requested, so every visual change must be followed by
		// requestRender(), as onConfigUpdated does.
		this.setRenderMode(RENDERMODE_WHEN_DIRTY);
		// init renderer with loaded config
		this.onConfigUpdated();
	}

	public void startRenderer(boolean native_rendering) {
		// launch the thread
		startRenderer();
		
		// This must come after startRenderer(), which creates the renderer. Earlier,
		// mRenderer would still be null.
		mRenderer.setNativeRendering(native_rendering);
	}

	/**
	 * View destructor
	 */
	public void exitView() {

		mRenderer = null;
	}

	/**
	 * This function adds a user gamepad item to OpenGL thread
	 */
	public boolean addGamepadRenderable(OnScreenGamepad gamepad) {
		
		// Returns false when no renderer has been started, or after exitView().
		if(mRenderer==null)
			return false;
		
		mRenderer.addGamepadRenderable(gamepad);
		
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void onConfigUpdated()
	{
		
		this.requestRender();
	}
}
