package com.ralrerio.gcclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One textured quad. mX and mY are its center in normalized device coordinates (-1..1), and
 * mScaleX and mScaleY are scales of the unit quad.
 */
class GamepadItem {

	public float mScaleX, mScaleY;
	public float mX, mY;
	public float mAlphaValue;
	public boolean mObeyGlobalAlpha;
	public int mGLTexIdx; // gl texture index

	public FloatBuffer mItemVertices;

	private int mImgResID; // Resource image ID
	private OnScreenGamepadRenderer mRenderer = null; // Parent OpenGL renderer
	private GLSurfaceView mView = null; // Parent GL surface view

	public GamepadItem(GLSurfaceView view, OnScreenGamepadRenderer renderer, int imgResID) {
		// init
		mGLTexIdx = 0;
		mImgResID = imgResID;
		mRenderer = renderer;
		mView = view;
		{
			// Load texture if not already loaded
			int _id = mRenderer.getLoadedTexture(mImgResID);
			// 0 means not loaded. Textures are shared across items by resource id through the
			// renderer's table.
			if (_id == 0) {
				mGLTexIdx = loadTexture(view, mImgResID);
				mRenderer.addTexture(mImgResID, mGLTexIdx);
			}
			else {
				mGLTexIdx = _id;
				mRenderer.addTexture(mImgResID, mGLTexIdx);
			}
		}

		mAlphaValue = 1.0f;
		mObeyGlobalAlpha = true;
		
		// OpenGL vertex buffer for basic 2d surface for texture mapping
		// x,y,z, s,t
		float vertices[] = {
				-1.0f, 1.0f, 0, 0, 0,
				1.0f, 1.0f, 0, 1, 0,
				-1.0f, -1.0f, 0, 0, 1,
				1.0f, -1.0f, 0, 1, 1
		};

		// Buffers to be passed to gl*Pointer() functions
		// must be direct, i.e., they must be placed on the native heap
		// where the garbage collector cannot work on them.
		mItemVertices = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Rewind so GL reads from the first vertex.
		mItemVertices.put(vertices).position(0);
	}

	/**
	 * Places the item on screen and scales it to a square of the given size.
	 * 
	 * @param left		x position (pixels)
	 * @param top		y position (pixels)
	 * @param diameter	element diameter (pixels), ignored when not positive
	 */
	public void setPosition(int left, int top, int diameter) {
		// Pixels map to -1..1, and Y is flipped because screen Y grows downward. For example, on a
		// 1000x500 screen, left=750 gives mX=0.5 and top=125 gives mY=0.5. The size is scaled
		// against the width and then divided by the aspect ratio so the quad stays square.
		final float renderRatio = ((float) mRenderer.mScreenWidth) / ((float) mRenderer.mScreenHeight);
		mX = ((float) left) / ((float) mRenderer.mScreenWidth) * 2.0f - 1.0f;
		mY = ((float) top) / ((float) mRenderer.mScreenHeight) * 2.0f - 1.0f;
		mY = -mY; // flip

		if (diameter > 0) {
			mScaleY = ((float) diameter) / ((float) mRenderer.mScreenWidth) * 2.0f;
			mScaleX = mScaleY / renderRatio;
		}
	}

	/**
	 * Places the item on screen and scales it to the given width and height.
	 * 
	 * @param x			x position (pixels)
	 * @param y			y position (pixels)
	 * @param width_factor	element width (pixels)
	 * @param height_factor	element height (pixels)
	 */
	public void setPosition(int x, int y, int width_factor, int height_factor) {
		float renderRatio = ((float) mRenderer.mScreenWidth) / ((float) mRenderer.mScreenHeight);
		// Pixels map to -1..1 as in the three-argument overload.
		mX = ((float) x) / ((float) mRenderer.mScreenWidth) * 2.0f - 1.0f;
		mY = ((float) y) / ((float) mRenderer.mScreenHeight) * 2.0f - 1.0f;
		mY = -mY; // flip
		mScaleY = ((float) height_factor) / ((float) mRenderer.mScreenHeight) * 2.0f;
		mScaleX = ((float) width_factor) / ((float) mRenderer.mScreenWidth) * 2.0f;
	}
	
	public void setAlphaLevel(float alpha, boolean obeyGlobalAlpha) {
		
		mAlphaValue = alpha;
		mObeyGlobalAlpha = obeyGlobalAlpha;
	}

	public void refresh() {
		// Load texture if not already loaded
		int _id = mRenderer.getLoadedTexture(mImgResID);
		// Reuses the shared texture if one exists, otherwise creates it again, for example after
		// the GL context is recreated.
		if (_id == 0) {
			_id = loadTexture(mView, mImgResID);
		}
		mRenderer.addTexture(mImgResID, _id);

		mGLTexIdx = _id;
	}

	public void refresh(int resID) {
		// Remove old texture if no other element uses so
		if (mImgResID != resID) {
			// The old GL texture is deleted only when removeTexture reports that no other item
			// still uses it.
			if (mRenderer.removeTexture(mImgResID)) {
				int[] textures = { mRenderer.getLoadedTexture(mImgResID) };
				GLES20.glDeleteTextures(1, textures, 0);
			}
			mGLTexIdx = 0;
		}

		// Load texture if not already loaded
		int _id = mRenderer.getLoadedTexture(resID);
		if (_id == 0) {
			_id = loadTexture(mView, resID);
		}
		mRenderer.addTexture(resID, _id);

		// Store new values
		mImgResID = resID;
		mGLTexIdx = _id;
	}

	/** Create a GLES20 texture and return its handle index */
	private int loadTexture(GLSurfaceView view, final int resourceId) {

		final int[] textures = new int[1];

		// Do we have texture loaded already?
		// If so, delete the previous one
		if (mGLTexIdx > 0) {
			textures[0] = mGLTexIdx;
			GLES20.glDeleteTextures(1, textures, 0);
		}

		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

		// Set filtering

		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Set filtering
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

		// Set wrapping mode
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		// Load the image into the bound texture
		Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(), resourceId);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();

		int err = GLES20.glGetError();
		// Drains every pending GL error, since glGetError reports one at a time.
		while (err > 0) {
			Log.d("GCClient", "Texture loading glError: " + Integer.toString(err));
			err = GLES20.glGetError();
		}

		return textures[0];
	}
}
