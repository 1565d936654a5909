/*
 * Groups several GamepadItems, one per resource id, all sharing one view and renderer. Each item
 * is created in the constructor and loads or reuses its texture. Positions, alpha and texture
 * reloads are then passed to single items or to all of them.
 */
package com.ralrerio.gcclient;

import android.opengl.GLSurfaceView;

class GamepadMultiItem {

	public GamepadItem[] mGamepadItems;

	private OnScreenGamepadRenderer mRenderer = null; // Parent OpenGL renderer
	private GLSurfaceView mView = null; // Parent GL surface view
	protected int length = 0;

	public GamepadMultiItem(GLSurfaceView view, OnScreenGamepadRenderer renderer, int... resArray) {

		mGamepadItems = new GamepadItem[resArray.length];
		int i = 0;
		// Fill gamepad items
		for (int res : resArray) {
			mGamepadItems[i] = new GamepadItem(view, renderer, res);
			i++;
		}
		length = i; // Store length

	}

	/**
	 * Only the upper bound is checked. An index past the end is ignored.
	 */
	public void setPosition(int element, int x, int y, int diameter) {
		if (element < mGamepadItems.length) {
			mGamepadItems[element].setPosition(x, y, diameter);
		}
	}

	public void setAlphaLevel(int element, float alpha, boolean obeyGlobalAlpha) {
		
		mGamepadItems[element].mAlphaValue = alpha;
		mGamepadItems[element].mObeyGlobalAlpha = obeyGlobalAlpha;
	}

	public void refresh() {

		for (int i = 0; i < mGamepadItems.length; i++) {
			mGamepadItems[i].refresh();
		}
	}
}
