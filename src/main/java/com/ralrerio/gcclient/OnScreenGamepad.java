/*
 * Turns touch events into controller input for a game client, using an abstract gamepad that holds
 * arrays of buttons and analog sticks plus an optional 360-degree d-pad, which subclasses load,
 * lay out and draw. The down, move and up handlers take a pointer ID and record in three
 * per-pointer arrays which stick, d-pad value or button that pointer holds, so later events from
 * the same finger go back to the same control. Sticks and the d-pad send axis values through
 * GCClientActivity.gc_send_input, while buttons run their down and up callbacks.
 * initOnScreenGamepad must run first, and the handlers expect mButtons and mAnalogSticks to be
 * non-null arrays by the time touches arrive. inputconfigReceived shows or hides controls from a
 * text config, and onConfigUpdated applies the vibration and enabled settings.
 */
package com.ralrerio.gcclient;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class OnScreenGamepad {
	public static final String TAG = "GCClient";
	/**
	 * Every touch handler does nothing unless this is true; onConfigUpdated sets it from the
	 * stored config.
	 */
	protected boolean mActive;
	/**
	 * When true, pressing a button also shows its description through displayHelp.
	 */
	protected boolean mHelpActive;
	public static final int GAMEPAD_FADEOUT_MS = 5000;
	/**
	 * Size of each per-pointer array; pointer IDs at or above this are ignored, and no new pointer
	 * is accepted once this many are held.
	 */
	public static final int MAX_POINTERS = 8;
	
	public interface CallbackInterface {
		public void callback();
	}
	
	public enum GamepadType {
	    GAMEPAD_DPAD, GAMEPAD_STICK, GAMEPAD_STICK_DPAD
	}
	
	/**
	 * Shared state for one on-screen control; mChecked and mTogglable together choose which entry
	 * of mDescription displayHelp shows.
	 */
	abstract class GamepadAsset {
		protected int mXposition;
		protected int mYposition;
		protected int mSize;
		protected int mHalfSize;
		protected boolean mVisible;
		protected GamepadMultiItem mItems;
		protected boolean mChecked;
		protected boolean mTogglable;
		protected String[] mDescription;
		
		/**
		 * Copies the arguments into a new array; entry 0 is the normal text, and entry 1 is used
		 * only for a togglable asset while it is checked.
		 */
		public void setDescription(String... desc) {
			mDescription = null;
			mDescription = new String[desc.length];
			int ix = 0;
			for(String item:desc) {
				mDescription[ix++] = item;
			}
		}

		public void setVisible(boolean visible) { mVisible = visible; }
	}
	
	/**
	 * Square control hit-tested against mButtonArea, indexed by TOP, BOTTOM, LEFT and RIGHT; image
	 * 0 is the button, image 1 a darkening overlay, image 2 a glow.
	 */
	class Button extends GamepadAsset {
		private int[] mButtonArea;
		private CallbackInterface down, up;
		private static final int TOP = 0;
		private static final int BOTTOM = 1;
		private static final int LEFT = 2;
		private static final int RIGHT = 3;

		public Button() {
			super();
			mSize = 0;
			mButtonArea = new int[4];
			mItems = null;
			mVisible = true;
			mDescription = null;
			mChecked = false;
			mTogglable = false;
		}

		/**
		 * Images are created only on the first call; later calls refresh the existing items and
		 * ignore the new IDs. This must run before setArea, which places mItems without a null
		 * check.
		 */
		public void setButtonImage(int buttonImgID, int darkeningImgID, int glowImgID) {
			if(mItems == null) {
				mItems = new GamepadMultiItem(mView, mRenderer, buttonImgID, darkeningImgID, glowImgID);
			} else {
				mItems.refresh();
			}
		}

		public void setButtonImage(int buttonImgID, int darkeningImgID) {
			if(mItems == null) {
				mItems = new GamepadMultiItem(mView, mRenderer, buttonImgID, darkeningImgID);
			} else {
				mItems.refresh();
			}
		}

		public boolean isChecked() { return mChecked; }
		public boolean toggleChecked() { mChecked = !mChecked; return mChecked; }
		public void setTogglable(boolean togglable) {
			mTogglable = togglable;
		}
		public void refresh() { mItems.refresh(); }
		
		/**
		 * The box is centred on x,y and extends half the size each way, inclusive: x=100, y=200,
		 * size=81 gives halfsize 40 and a box of 60..140 by 160..240. The glow is drawn 35% larger
		 * and rounded, so 81 becomes 109.
		 */
		public void setArea(int x, int y, int size) {
			mSize = size;
			int halfsize = 0;
			if(size > 0) {
				halfsize = size / 2;
			}
			mXposition = x;
			mYposition = y;
			mButtonArea[TOP] = y - halfsize;
			mButtonArea[BOTTOM] = y + halfsize;
			mButtonArea[LEFT] = x - halfsize; 
			mButtonArea[RIGHT] = x + halfsize;
			mItems.setPosition(0, x, y, size);
			mItems.setAlphaLevel(0, 0.9f, true);
			mItems.setPosition(1, x, y, size);
			mItems.setAlphaLevel(1, 0.9f, true);
			mItems.setPosition(2, x, y, (int)(size * 1.35f + 0.5f));
			mItems.setAlphaLevel(2, 1.0f, true);
		}
		
		public boolean inArea(int x, int y) {
			// A hidden button is never hit, so isInButtonsArea passes over it to later buttons.
			if(mVisible == false) return false;
			if (x >= mButtonArea[LEFT] && x <= mButtonArea[RIGHT] && 
					y >= mButtonArea[TOP] && y <= mButtonArea[BOTTOM]) 
			{
				return true;
			}
			return false;
		}

		/**
		 * Draws the base image, adding the darkening overlay only while checked and only when a
		 * second image exists.
		 */
		public void render() { 
			if(mItems != null && mVisible) {
				mRenderer.renderItem(mItems.mGamepadItems[0]);
				if(mChecked && mItems.length > 1) {
					mRenderer.renderItem(mItems.mGamepadItems[1]);
				}
			}
		}
		/**
		 * Draws every image from index 1 upward, the pressed look of the button.
		 */
		public void renderActive() { 
			if(mItems != null && mVisible) {
				for(int ix = 1; mItems.length > ix; ++ix) {
					mRenderer.renderItem(mItems.mGamepadItems[ix]);
				}
			}
		}

		public void setUp(CallbackInterface callback) { up = callback; } 
		public void setDown(CallbackInterface callback) { down = callback; } 

		public void doUp() {
			if(up != null) {
				up.callback();
			}
		}
		public void doDown() {
			if(down != null) {
				down.callback();
			}
		}
	}
	
	/**
	 * Round stick whose head follows the finger inside a plate; image 0 is the head, 1 the plate,
	 * 2 the highlight. Axis values reach ±MAX_STICK_VALUE, and after any change further moves are
	 * dropped for MOVE_UPDATE_INTERVAL_MS.
	 */
	class AnalogStick extends GamepadAsset {
		private int mHeadSize;
		private int mHighlightSize;
		private int mHalfSizePow2;
		private int mPrevX;
		private int mPrevY;
		private int mStickNumber;
		private int mStickXAxis;
		private int mStickYAxis;
		/**
		 * Uptime in milliseconds before which sendValue returns without doing anything.
		 */
		private long mNextSendTime;
		
		public static final int STICK_LEFT = 1;
		public static final int STICK_RIGHT = 2;
		private static final float AREA_FROM_MIN_TO_MAX = 0.7f;
		private static final int MOVE_UPDATE_INTERVAL_MS = 20;
		private static final int MAX_STICK_VALUE = 65535;
		
		public AnalogStick() {
			super();
			mXposition = 0;
			mYposition = 0;
			mSize = 0;
			mHalfSize = 0;
			mHeadSize = 0;
			mHighlightSize = 0;
			mPrevX = 0;
			mPrevY = 0;
			mStickNumber = STICK_LEFT;
			mStickXAxis = GCClientAxes.GC_AXIS_LEFT_ANALOG_STICK_X;
			mStickYAxis = GCClientAxes.GC_AXIS_LEFT_ANALOG_STICK_Y;
			mVisible = true;
			mTogglable = false;
			mItems = null;
			mNextSendTime = 0;
			mDescription = null;
		}
		
		/**
		 * A head or plate ID below 1 leaves the stick without images; the highlight is optional,
		 * giving two or three images.
		 */
		public void setStickImages(int headGfxId, int plateGfxId, int highlightId) {
			if(headGfxId < 1 || plateGfxId < 1) { 
				return;
			} else if(mItems == null) {
				if(highlightId > 0) {
					mItems = new GamepadMultiItem(mView, mRenderer, headGfxId, plateGfxId, highlightId);
				} else {
					mItems = new GamepadMultiItem(mView, mRenderer, headGfxId, plateGfxId);
				}
			} else {
				mItems.refresh();
			}
		}
		
		/**
		 * The head is sized at 70% of the plate and the highlight 5% larger than the head: size
		 * 200 gives a head of 140 and a highlight of 147. The squared radius used for hit tests
		 * changes only for a positive size.
		 */
		public void setArea(int x, int y, int size) {
			mSize = size;
			if(size > 0) {
				mHalfSize = size / 2;
				mHalfSizePow2 = mHalfSize * mHalfSize;
			}
			mXposition = x;
			mYposition = y;
			if(mItems != null) {
				mHeadSize = (int)(mSize * AREA_FROM_MIN_TO_MAX);
				mItems.setPosition(0, mXposition, mYposition, mHeadSize);
				mItems.setAlphaLevel(0, 0.8f, true);
				mItems.setPosition(1, mXposition, mYposition, mSize);
				mItems.setAlphaLevel(1, 0.5f, true);
				mHighlightSize = (int)(mHeadSize * 1.05f);
				mItems.setPosition(2, mXposition, mYposition, mHighlightSize);
				mItems.setAlphaLevel(2, 1.0f, true);
			}
		}

		/**
		 * Any number other than STICK_LEFT or STICK_RIGHT sets both axes and the stick number to 0
		 * and returns false.
		 */
		public boolean setStickNumber(int sticknum) {
		    mStickNumber = sticknum;
		    switch(mStickNumber) {
		    case STICK_LEFT:
                mStickXAxis = GCClientAxes.GC_AXIS_LEFT_ANALOG_STICK_X;
                mStickYAxis = GCClientAxes.GC_AXIS_LEFT_ANALOG_STICK_Y;
                break;
		    case STICK_RIGHT:
                mStickXAxis = GCClientAxes.GC_AXIS_RIGHT_ANALOG_STICK_X;
                mStickYAxis = GCClientAxes.GC_AXIS_RIGHT_ANALOG_STICK_Y;
                break;
		    default:
		        mStickXAxis = 0;
		        mStickYAxis = 0;
		        mStickNumber = 0;
		        return false;
		    }
		    return true;		    
		}
		
		/**
		 * Compares squared distances, so the hit area is the circle inscribed in the plate: with
		 * size 200 a touch 60 right and 80 down of centre gives 3600 + 6400 = 10000, exactly on
		 * the edge and counted as inside.
		 */
		public boolean inArea(int x, int y) {
		    boolean inArea = false;
		    if(mVisible) {
        		int dx = x - mXposition;
        		int dy = y - mYposition;
        		int square_dist = dx * dx + dy * dy;
        		if (square_dist <= mHalfSizePow2)
        		{
        		    inArea = true;
        		}
		    }
		    return inArea;
		}
		
		/**
		 * Measures the finger's offset from the centre, clamps it to the plate's radius, moves the
		 * head and highlight there, scales the offset to axis units, and sends each axis only when
		 * it changed.
		 */
		public void sendValue(int stickno, int x, int y) {
			int xValue;
			int yValue;
			if(mNextSendTime > SystemClock.uptimeMillis()) {
				return;
			}
			
			xValue = x - mXposition;
			yValue = y - mYposition;
			double square_dist = xValue * xValue + yValue * yValue;

			// Clamp the stick head to the edge of the circular stick area.
			if (square_dist > mHalfSize * mHalfSize) {
				if (xValue == 0) {
					yValue = (yValue > 0) ? mHalfSize : -mHalfSize;
				} else if (yValue == 0) {
					yValue = 0;
					xValue = (xValue > 0) ? mHalfSize : -mHalfSize;
				} else {
					// For a diagonal overshoot the angle is kept and the length cut to the radius:
					// offset (120, 90) with radius 100 has angle 36.87 degrees and becomes (80,
					// 60).
					double rads = Math.atan2(yValue, xValue);
					xValue = (int) (Math.cos(rads) * mHalfSize);
					yValue = (int) (Math.sin(rads) * mHalfSize);
				}
			}

			mItems.setPosition(0, mXposition + xValue, mYposition + yValue, 0);
			mItems.setPosition(2, mXposition + xValue, mYposition + yValue, 0);
			// Integer units per pixel, chosen so full deflection is reached at 70% of the radius:
			// radius 100 gives 65535 / 70 = 936, so an offset of 70 sends 65520 and 71 or more
			// sends 65535 after clamping.
			int transformer = (int) ((float) MAX_STICK_VALUE / (int) (mHalfSize * AREA_FROM_MIN_TO_MAX));
			int xtrans = Math.max(Math.min(xValue * transformer, MAX_STICK_VALUE), -MAX_STICK_VALUE);
			int ytrans = Math.max(Math.min(yValue * transformer, MAX_STICK_VALUE), -MAX_STICK_VALUE);

			// Only a changed axis is sent, and each send restarts the wait before the next one is
			// accepted.
			if(xtrans != mPrevX) {
				GCClientActivity.gc_send_input(mStickXAxis, xtrans);
				mPrevX = xtrans;
				mNextSendTime = SystemClock.uptimeMillis() + MOVE_UPDATE_INTERVAL_MS;
			}
			if(ytrans != mPrevY) {
				GCClientActivity.gc_send_input(mStickYAxis, ytrans);
				mPrevY = ytrans;
				mNextSendTime = SystemClock.uptimeMillis() + MOVE_UPDATE_INTERVAL_MS;
			}
		}

		/**
		 * Recentres the head and highlight and sends zero on both axes unconditionally; resetting
		 * the previous values lets the next nonzero move be sent.
		 */
		public void sendRelease() {
			mItems.setPosition(0, mXposition, mYposition, 0);
			mItems.setPosition(2, mXposition, mYposition, 0);
			GCClientActivity.gc_send_input(mStickXAxis, 0);
			GCClientActivity.gc_send_input(mStickYAxis, 0);
			mPrevX = 0;
			mPrevY = 0;
		}
		
		/**
		 * The plate is drawn first so the head appears on top of it.
		 */
		public void render() {
			if(mVisible && mItems != null) {
				mRenderer.renderItem(mItems.mGamepadItems[1]);
				mRenderer.renderItem(mItems.mGamepadItems[0]);
			}
		}

		public void renderActive() {
			if(mVisible && mItems != null) {
				mRenderer.renderItem(mItems.mGamepadItems[2]);
			}
		}
	}

	// Directional pad that reports the pressed direction as an angle
	// in hundredths of a degree, snapped to eight directions.
	class DPad360 extends GamepadAsset {
		/**
		 * Squared pad radius used to test whether a touch is on the pad at all.
		 */
		private int mHalfSizePow2;
		/**
		 * Squared radius of the central area that counts as no direction.
		 */
		private int mDeadzone;
		/**
		 * Last value sent; -1, the starting value, means no direction is pressed.
		 */
		private int mCurrentValue;
		/**
		 * Number of images given to setImage; images from index 1 on are per-direction overlays.
		 */
		private int mNumImages;
		
		public DPad360() {
			super();
			mXposition = 0;
			mYposition = 0;
			mSize = 0;
			mHalfSize = 0;
			mHalfSizePow2 = 0;
			mItems = null;
			mVisible = true;
			mTogglable = false;
			mDeadzone = 0;
			mCurrentValue = -1;
			mNumImages = 0;
		}
		
		/**
		 * Image 0 is the pad and image n+1 the overlay for value n*4500. If a position and size
		 * are already set, the layout is applied again so the new images get placed.
		 */
		public void setImage(int... imgResIDs) {
			if(mItems == null) {
				mItems = new GamepadMultiItem(mView, mRenderer, imgResIDs);
				mNumImages = imgResIDs.length;
			} else {
				mItems.refresh();
			}
			if(mXposition > 0 && mYposition > 0 && mSize > 0) {
				setArea(mXposition, mYposition, mSize);
			}
		}
		
		public void setArea(int x, int y, int size) {
			mSize = size;
			if(size > 0) {
				mHalfSize = size / 2;
				mHalfSizePow2 = mHalfSize * mHalfSize;
			}
			mXposition = x;
			mYposition = y;
			if(mItems != null) {
				mItems.setPosition(0, mXposition, mYposition, mSize);
				mItems.setAlphaLevel(0, 0.8f, true);
			}
			for(int ix = 1; ix < mNumImages; ++ix) {
				mItems.setPosition(ix, x, y, (int)(size + 0.5f));
				mItems.setAlphaLevel(ix, 0.85f, true);
			}
			// One eighth of the squared radius, a deadzone radius of about 0.35 of the pad's:
			// radius 100 gives 10000 / 8 = 1250, roughly 35 pixels.
			mDeadzone = mHalfSizePow2 / 8;
		}
		
		// Returns -2 outside the pad, -1 inside the deadzone, otherwise the angle * 100.
		public int inArea(int x, int y) {
		    int value = -2;
		    if(mVisible) {
        		int dx = x - mXposition;
        		int dy = y - mYposition;
        		int square_dist = dx * dx + dy * dy;
        		if (square_dist <= mHalfSizePow2)
        		{
        		    if(square_dist < mDeadzone) {
        		        value = -1;
        		    } else {
            		    // Round controller value right to nearest 45 degrees (45 * 100 = 4500)
            			double degrees = Math.atan2(dy, dx) * 180 / Math.PI;
            			// Screen y grows downward, so atan2 gives 0 for right and 90 for down;
            			// adding 90 makes 0 up and turns clockwise. A touch straight left gives
            			// 180, rounded to 4 * 45 = 180, plus 90 is 270, sent as 27000; straight up
            			// gives -90 plus 90 = 0.
            			value = (int)(Math.floor(((degrees / 45) + 0.5)) * 45) + 90;
            			if(value < 0) value += 360;
            			else if(value >= 360) value -= 360;
            			value *= 100;
        		    }
        		}
		    }
		    return value;
		}
		
		/**
		 * Sends only when the value changed, so holding one direction sends once; -1 is sent for
		 * no direction.
		 */
		public void sendValue(int value) {
		    if(value != mCurrentValue) {
		        GCClientActivity.gc_send_input(GCClientAxes.GC_AXIS_DPAD, value);
		        mCurrentValue = value;
		    }
		}
		
		public void render() {
		    if(mVisible && mItems != null) {
		        mRenderer.renderItem(mItems.mGamepadItems[0]);
		    }
		}

		/**
		 * Draws the overlay for the current direction: 9000, right, selects image 9000 / 4500 + 1
		 * = 3.
		 */
		public void renderActive() {
		    if(mVisible && mItems != null && mCurrentValue >= 0) {
		        int image = (mCurrentValue / 4500) + 1;
		        mRenderer.renderItem(mItems.mGamepadItems[image]);
		    }
		}
   	}

	abstract public void renderGamepad();

	abstract public void loadGamepadAssets();

	/**
	 * Called again by setGamepadType when a new type is chosen after the screen size is known.
	 */
	abstract public void updateChangedScreen(int screenWidth, int screenHeight);

	protected GCClientActivity mParent;
	protected GCClientBufferView mView;
	protected OnScreenGamepadRenderer mRenderer;
	protected Vibrator mVibra;
	protected float mGamepadAlpha;
	protected long mGamepadFadeOutMs;
	protected long mNextHelp;
	/**
	 * Raised by each down event that lands on a control and lowered by the matching up event.
	 */
	protected int mActivePointers;
	protected int[] mButtonsIndex;
	/**
	 * Per pointer: -2 when not on the d-pad, -1 when on it with no direction, otherwise the
	 * direction value last sent.
	 */
	protected int[] mDPad360Index;
	protected int[] mSticksIndex;
	protected int mScreenWidth;
	protected int mScreenHeight;
	protected GamepadType mType;
	protected Button[] mButtons;
	protected AnalogStick[] mAnalogSticks;
	protected DPad360 mDPad360;
	/**
	 * Uptime of the last touch event; onConfigUpdated can set it into the future.
	 */
	protected long mLastTouched;
	protected String mCurrentGame = "";

	/**
	 * Fills the per-pointer arrays with their empty markers and clears the controls; a subclass
	 * must then create mButtons and mAnalogSticks before any touch is handled.
	 */
	public void initOnScreenGamepad() {
		mParent = null;
		mView = null;
		mActive = false;
		mRenderer = null;
		mVibra = null;
		mGamepadAlpha = 1.0f;
		mGamepadFadeOutMs = GAMEPAD_FADEOUT_MS;
		mActivePointers = 0;
		mType = GamepadType.GAMEPAD_DPAD;
		mHelpActive = false;
		mNextHelp = 0;
		mScreenWidth = 0;
		mScreenHeight = 0;
	    mButtonsIndex = new int[MAX_POINTERS];
	    for(int ix = 0; ix < mButtonsIndex.length; ++ix) {
	        mButtonsIndex[ix] = -1;
	    }
        mDPad360Index = new int[MAX_POINTERS];
        for(int ix = 0; ix < mDPad360Index.length; ++ix) {
            mDPad360Index[ix] = -2;
        }
        mSticksIndex = new int[MAX_POINTERS];
        for(int ix = 0; ix < mSticksIndex.length; ++ix) {
            mSticksIndex[ix] = -1;
        }
		mButtons = null;
		mAnalogSticks = null;
		mDPad360 = null;
	}
	
	/**
	 * Reuses an existing renderer but initialises it again, then has the subclass load assets and
	 * reapplies the config; mParent must be set by then, since onConfigUpdated reads it.
	 */
	public void createRenderer() {
		if(mRenderer == null) {
			mRenderer = new OnScreenGamepadRenderer();
		}
		mRenderer.InitRenderer();
		this.loadGamepadAssets();
		this.onConfigUpdated();
	}

	/**
	 * Returns the first button hit, so the lower index wins where buttons overlap, or -1 for none.
	 */
	protected int isInButtonsArea(int x, int y) {
		int buttonNum = -1;
		for (int ix = 0; ix < mButtons.length; ++ix) {
			if (mButtons[ix].inArea(x, y)) {
				buttonNum = ix;
				break;
			}
		} 
		return buttonNum;
	}

	protected int isInSticksArea(int x, int y) {
        int buttonNum = -1;
        for (int ix = 0; ix < mAnalogSticks.length; ++ix) {
            if (mAnalogSticks[ix].inArea(x, y)) {
                buttonNum = ix;
                break;
            }
        } 
		return buttonNum;
	}

	
	protected void touched() {
		mLastTouched = SystemClock.uptimeMillis();
	}
	
	public void setFadeOutTime(int time) {
		mGamepadFadeOutMs = time;
	}

	/**
	 * Expects a first line "INPUTCONFIG:" plus the game name, a second line exactly
	 * "INPUTCONFIG-AXIS:", then rows of number, colon, text, tab, description. The game name is
	 * the text between the first and second colons, and accelerometer control is switched off. A
	 * null reference anywhere ends processing, keeping whatever visibility was already set.
	 */
	public void inputconfigReceived(String data) {
		Pattern axispattern = Pattern.compile("([0-9]+):(.*?)\t(.*?)$");
		int round, rows;
		try
		{
			String[] inputconfig = data.split("\n");
			if(inputconfig.length < 2) {
				return;
			}
			if(inputconfig[0].matches("^INPUTCONFIG:.*")) {
				mCurrentGame = inputconfig[0].split(":")[1];
				GCClientConfig cfg = new GCClientConfig(mParent);
				cfg.setAccelerometerControl(false);
	            mParent.enableAccelerometerControl(false);
			}
			if(inputconfig[1].matches("^INPUTCONFIG-AXIS:$")) {
				// First round hides the configurable controls, second round shows the ones listed
				for(round = 0; round < 2; ++round) {
					for(rows = 2; rows < inputconfig.length; ++rows) {
						Matcher axismatch = axispattern.matcher(inputconfig[rows]);
						if (axismatch.find()) {
							int axis = -2;
							try {
								axis = Integer.parseInt(axismatch.group(1));
							} catch(NumberFormatException e) {
								// A number too long for an int stops everything; in the first
								// round this happens before any control is hidden.
								return;
							}
							if(round > 0) {
								// Axis numbers 1 to 8 map to button indexes 0 to 7: row
								// "3:x\tJump" shows button 2 with the description "Jump".
								int buttons = Math.min(8, mButtons.length);
								if(axis >= 1 && axis <= buttons) {
									mButtons[axis - 1].setVisible(true);
									mButtons[axis - 1].setDescription(axismatch.group(3));
								}
								// The pause button axis only sets the description of button index 11,
								// on a gamepad that has twelve buttons.
								if(axis == GCClientAxes.GC_AXIS_PAUSE_BUTTON && mButtons.length >= 12) {
									mButtons[11].setDescription(axismatch.group(3));
								}
								// Either right-stick axis shows stick 0, the only stick this
								// config controls.
								if(axis == GCClientAxes.GC_AXIS_RIGHT_ANALOG_STICK_X || axis == GCClientAxes.GC_AXIS_RIGHT_ANALOG_STICK_Y) {
									if(mAnalogSticks.length >= 1) {
										mAnalogSticks[0].setVisible(true);
									}
								}
							}
						}
					}
					// Round 0 only parses the rows, then hides the first eight buttons and stick
					// 0, so round 1 shows only what the config lists.
					if(round == 0) {
						int buttons = Math.min(8, mButtons.length);
						for(int ix = 0; ix < buttons; ++ix) {
							mButtons[ix].setVisible(false);
						}
						if(mAnalogSticks.length >= 1) {
						    mAnalogSticks[0].setVisible(false);
						}
					}
				}
			}
		} catch (NullPointerException e)
		{
			return;
		}
	}

	/**
	 * The vibrator service is fetched once and kept, and dropped when vibration is disabled.
	 * Enabling puts mLastTouched three fade-out periods ahead, 15000 ms with the default 5000.
	 */
	public void onConfigUpdated() {
		GCClientConfig config = new GCClientConfig(mParent);
		if (config.getVibrationEnabled() == true) {
			if(mVibra == null) {
				mVibra = (Vibrator) mParent.getSystemService(Context.VIBRATOR_SERVICE);
			}
		} else {
			mVibra = null;
		}
		mActive = config.getGamepadEnabled();
		if(mActive) {
			mLastTouched = SystemClock.uptimeMillis() + mGamepadFadeOutMs * 3;
		}
	}

	public void setGamepadType(GamepadType gamepadType) {
		mType = gamepadType;
		// A surface that already has its size is laid out again for the new type.
		if(mScreenWidth > 0) {
			updateChangedScreen(mScreenWidth, mScreenHeight);
		}
	}

	/**
	 * Tests sticks, then the d-pad, then buttons, and the first hit claims the pointer. Returns
	 * true when the touch landed on a control; a stick vibrates 30 ms, others 40 ms.
	 */
	public boolean handleOnScreenGamepadDown(int mouseX, int mouseY, int pointerID) {
		boolean ret = false;
		if(mActive) {
			touched();

			// touched() has already run, so a rejected pointer still counts as activity.
			if(pointerID >= MAX_POINTERS || mActivePointers >= MAX_POINTERS) {
				return false;
			}

		    if(mAnalogSticks.length > 0) {
    			int sticknum = isInSticksArea(mouseX, mouseY);
    			if(sticknum >= 0) {
    				mSticksIndex[pointerID] = sticknum;
    				mAnalogSticks[mSticksIndex[pointerID]].sendValue(sticknum, mouseX, mouseY);
    				++mActivePointers;
    				if(mVibra != null) {
    					mVibra.vibrate(30);
    				}
    				return true;
    			}
		    }
			if(mDPad360 != null) {
			    int value = mDPad360.inArea(mouseX, mouseY);
			    // A touch in the deadzone counts as on the pad, so the pointer is tracked and -1
			    // is sent.
			    if(value >= -1) {
			        mDPad360Index[pointerID] = value;
	                mDPad360.sendValue(mDPad360Index[pointerID]);
	                ++mActivePointers;
	                if(mVibra != null) {
	                    mVibra.vibrate(40);
	                }
	                return true;
			    }
			}
			if(mButtons.length > 0) {
    			int buttonNum = isInButtonsArea(mouseX, mouseY);
    			if(buttonNum >= 0) {
    				mButtons[buttonNum].doDown();
    				mButtonsIndex[pointerID] = buttonNum;
    				++mActivePointers;
    				if(mVibra != null) {
    					mVibra.vibrate(40);
    				}

    				if(mHelpActive) {
    					displayHelp(mButtons[buttonNum]);
    				}
    				ret = true;
    			}
			}
		}
		return ret;
	}

	/**
	 * Releases whatever control this pointer holds, checked in the same order as presses, and
	 * returns false if it held none.
	 */
	public boolean handleOnScreenGamepadUp(int mouseX, int mouseY, int pointerID) {
		boolean ret = false;
		if(mActive) {
			touched();

			if(pointerID >= MAX_POINTERS) {
				return false;
			}

			if(mAnalogSticks.length > 0 && mSticksIndex[pointerID] >= 0) {
				mAnalogSticks[mSticksIndex[pointerID]].sendRelease(); 
				mSticksIndex[pointerID] = -1;
				--mActivePointers;
				ret = true;
			} else if(mDPad360 != null && mDPad360Index[pointerID] >= -1) {
	            mDPad360.sendValue(-1);
	            mDPad360Index[pointerID] = -2;
	            --mActivePointers;
	            ret = true;
			} else if(mButtons.length > 0) {
				int buttonNum = mButtonsIndex[pointerID];
				if(buttonNum >= 0) {
					mButtons[buttonNum].doUp();
					mButtonsIndex[pointerID] = -1;
					--mActivePointers;
					ret = true;
				}
			} 
		}
		return ret;
	}

	/**
	 * A stick follows the finger; the d-pad changes direction or falls back to -1 while the
	 * pointer stays tracked, so a later up still releases it.
	 */
	public boolean handleOnScreenGamepadMove(int mouseX, int mouseY, int pointerID) {
		boolean ret = false;
		if(mActive) { 
			touched();
			if(pointerID >= MAX_POINTERS) {
				return false;
			}
		
			if(mAnalogSticks.length > 0 && mSticksIndex[pointerID] >= 0) {
				mAnalogSticks[mSticksIndex[pointerID]].sendValue(mSticksIndex[pointerID], mouseX, mouseY);
				ret = true;
			} else if(mButtons.length > 0 && mButtonsIndex[pointerID] >= 0) {
				int newButtonNum = isInButtonsArea(mouseX, mouseY);
				// Sliding from button 2 to button 4 releases 2 and presses 4 through the normal
				// handlers. Sliding into empty space only releases, after which this pointer
				// tracks nothing and moving back onto a button does not press it.
				if(newButtonNum != mButtonsIndex[pointerID]) {
					handleOnScreenGamepadUp(mouseX, mouseY, pointerID);
					if(newButtonNum >= 0) {
						handleOnScreenGamepadDown(mouseX, mouseY, pointerID);
					}
				}
				ret = true;
			} else if(mDPad360 != null && mDPad360Index[pointerID] >= -1) {
                int value = mDPad360.inArea(mouseX, mouseY);
                if(value < 0) {
                    mDPad360.sendValue(-1);
                    mDPad360Index[pointerID] = -1;
                } else if(value != mDPad360Index[pointerID]) { 
                    mDPad360.sendValue(value);
                    mDPad360Index[pointerID] = value;
                }
                ret = true;
			}
		}
		return ret;
	}

	/**
	 * Shows a short toast at the top of the screen at most once every 2500 ms. A togglable asset
	 * needs two entries and uses entry 1 while checked; an empty or null entry shows nothing and
	 * does not start the wait.
	 */
	protected void displayHelp(GamepadAsset item) { 
		int index = 0;
		if(SystemClock.uptimeMillis() >= mNextHelp) {
			if(item.mDescription != null) {
				if(item.mTogglable) {
					if(item.mDescription.length < 2) return;
					if(item.mChecked) {
						index = 1;
					}
				} else {
					if(item.mDescription.length < 1) return;
				}
				if(item.mDescription[index] != null && item.mDescription[index].length() > 0) {
					Toast toast = Toast.makeText(mParent, item.mDescription[index], Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
					mNextHelp = SystemClock.uptimeMillis() + 2500;
				}
			}
		}
	}
}
