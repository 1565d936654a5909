package com.ralrerio.gcclient;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends touch events either to the on-screen gamepad or to the GC engine. In Input Only mode the
 * first finger acts as a mouse. Each handler returns TOUCH_GAMEPAD_ITEM, TOUCH_OK or TOUCH_NA so
 * the caller can tell where the event went.
 */
public class TouchHandler {
    public static final int TOUCH_NA = 0;
    public static final int TOUCH_OK = 1;
    public static final int TOUCH_GAMEPAD_ITEM = 2;
    
    // for engine with no mouse support:
    // this is the speed, in ms, below which a pointer down / pointer up event combination
    // is considered a mouse click.
    private static final int TAP_SPEED_MS = 200;
    // Delay before the button of an emulated click is released
    private static final int BUTTON_RELEASE_TIME_MS = 45;
    // number of ms to delay move events if they come too fast. 0 for no delay.
    // setting this to higher numbers will make the mouse "smoother" but slower to react
    private static final int MOVE_UPDATE_INTERVAL_MS = 20;
    // Name to report to the server when in default mode
private static final String DEVICEID = "Android";
    // Name to report to the server when in Input Only mode
private static final String DEVICEID_INPUTONLY = "Input Only Game for Android";
    
    private GCClientActivity mParent;
    // used only in input only mode:
        private int mMouseXPos = -1;
        /**
         * -1 means no finger currently owns the emulated mouse.
         */
        private int mMouseYPos = -1;
        private int mMousePointer = -1;
        private long mMouseDownTimestamp = -1;
        // Used to fake BUTTONUP events
        private Timer mButtonReleaseTimer = null;
    
    private float mPressureMax = 0.0f;
    
    private boolean mTouchEnabled = true;
    private boolean mInputOnly = false;
    
  //used only in input only mode:
    private long mLastTouchTime = 0;
    
    // the on-screen gamepad to handle touch events.
    private OnScreenGamepad mGamepad = null;
    
    public TouchHandler(GCClientActivity parent, OnScreenGamepad gamepad) {
        mParent = parent;
        mGamepad = gamepad;
    // Default mode is reported to the server until setInputOnly(true) is called.
    GCClientActivity.gc_set_touch_input_name(DEVICEID);
    }
    
    /**
     * The gamepad is checked first even when touch is disabled, so on-screen buttons keep working.
     */
    public int onActionDown(MotionEvent event) {
        // ACTION_DOWN: the first pointer down in a row
        int pointer = event.getPointerId(0);
        int x = (int)event.getX();
        int y = (int)event.getY();

        int result = TOUCH_OK;
        
        // let the gamepad handle this event, if enabled
        if ((mGamepad != null) && (mGamepad.handleOnScreenGamepadDown(x, y, pointer)))
            result = TOUCH_GAMEPAD_ITEM;
        else
        if (!mTouchEnabled)
            result = TOUCH_NA;
            else
            if (mInputOnly) {
                // Only the first free finger takes the mouse. Later fingers are ignored until it
                // lifts.
                if (mMousePointer < 0) {
                    // hijack this pointer to emulate the mouse
                    mMouseXPos = x;
                    mMouseYPos = y;
                    mMousePointer = pointer;
                    mMouseDownTimestamp = SystemClock.uptimeMillis();
                }
            }
            else {
                // The engine's touch slot id is GC_AXIS_TOUCH0 (240) plus the Android pointer id.
                // For example, pointer 2 maps to 242.
                GCClientActivity.gc_send_multitouch_move(GCClientAxes.GC_AXIS_TOUCH0 + pointer, x, y, getGcPressure(event.getPressure()));
                // send a VK_LBUTTON so that gc recognizes the event
                GCClientActivity.gc_send_input(GCClientAxes.GC_AXIS_MOUSE_BUTTON_LEFT, 1);
            }
        
        return result;
    }

    public int onActionPointerDown(MotionEvent event) {
        int result = TOUCH_NA;
        
        // The pointer index is read from the action bits. For example, a value of 0x0105 gives
        // index 1.
        int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        int pointer = event.getPointerId(index);
        int x = (int)event.getX(index);
        int y = (int)event.getY(index);
        
        if ((mGamepad != null) && (mGamepad.handleOnScreenGamepadDown(x, y, pointer)))
            result = TOUCH_GAMEPAD_ITEM;
        else
        if (!mInputOnly && mTouchEnabled) {
            GCClientActivity.gc_send_multitouch_move(GCClientAxes.GC_AXIS_TOUCH0 + pointer, x, y, getGcPressure(event.getPressure(index)));
            // send a VK_LBUTTON so that gc recognizes the event
            GCClientActivity.gc_send_input(GCClientAxes.GC_AXIS_MOUSE_BUTTON_LEFT, 1);
            result = TOUCH_OK;
        }
        
        return result;
    }

    public int onActionUp(MotionEvent event) {
        // ACTION_UP: the last pointer up in a row
        int pointer = event.getPointerId(0);
        int x = (int)event.getX();
        int y = (int)event.getY();

        int result = TOUCH_OK;
        
        // let the gamepad handle this event
        if ((mGamepad != null) && (mGamepad.handleOnScreenGamepadUp(x, y, pointer)))
            result = TOUCH_GAMEPAD_ITEM;
        else
        if (!mTouchEnabled)
            result = TOUCH_NA;
            else
            if (mInputOnly) {
                if (pointer == mMousePointer) {
                    // the mouse pointer has gone up
                    mMouseXPos = -1;
                    mMouseYPos = -1;
                    mMousePointer = -1;
                    
                    GCClientActivity.gc_send_multitouch_move(GCClientAxes.GC_AXIS_TOUCH0 + pointer, x, y, getGcPressure(0.0f));
                    
                    // Counts as a click only if the press lasted less than 200 ms. Longer presses
                    // send just the release move with no button events.
                    if (SystemClock.uptimeMillis() < mMouseDownTimestamp + TAP_SPEED_MS) {
                        // a simple press+release is considered a click
                        GCClientActivity.gc_send_input(GCClientAxes.GC_AXIS_MOUSE_BUTTON_LEFT, 1);
                        mMouseDownTimestamp = -1;
                        
                        // first make sure the GC engine gets a chance to actually act upon this
                        // event: we send button release later, via a timer.
                        mButtonReleaseTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                GCClientActivity.gc_send_input(GCClientAxes.GC_AXIS_MOUSE_BUTTON_LEFT, 0);
                            }
                        }, BUTTON_RELEASE_TIME_MS);
                    }
                    
                }
            }
            else {
                // disable the last LBUTTON that was pressed
                GCClientActivity.gc_send_input(GCClientAxes.GC_AXIS_MOUSE_BUTTON_LEFT, 0);
                
                // release the pointer that left
                GCClientActivity.gc_send_multitouch_move(GCClientAxes.GC_AXIS_TOUCH0 + pointer, x, y, getGcPressure(0.0f));
            }
        
        return result;
    }

    public int onActionPointerUp(MotionEvent event) {
        int result = TOUCH_NA;
        
        int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        int pointer = event.getPointerId(index);
        int x = (int)event.getX(index);
        int y = (int)event.getY(index);

        if ((mGamepad != null) && (mGamepad.handleOnScreenGamepadUp(x, y, pointer)))
            result = TOUCH_GAMEPAD_ITEM;
        else
        if (!mInputOnly && mTouchEnabled) {
            // disable the last LBUTTON that was pressed
            GCClientActivity.gc_send_input(GCClientAxes.GC_AXIS_MOUSE_BUTTON_LEFT, 0);

            GCClientActivity.gc_send_multitouch_move(GCClientAxes.GC_AXIS_TOUCH0 + pointer, x, y, getGcPressure(0.0f));
            
            result = TOUCH_OK;
        }
        
        return result;
    }
    
    public int onActionMove(MotionEvent event) {
        // ACTION_MOVE: one of the pointers has moved
        int ret = TOUCH_NA;
        int pointerCount = event.getPointerCount();
        for (int pi = 0; pi < pointerCount; pi++) {
            int pointer = event.getPointerId(pi);
            int x = (int)event.getX(pi);
            int y = (int)event.getY(pi);
                    
            if ((mGamepad != null) && (mGamepad.handleOnScreenGamepadMove(x, y, pointer))) {
                ret = TOUCH_GAMEPAD_ITEM;
                continue;
            }

            if (!mTouchEnabled)
                continue;
            
            if (mInputOnly) {
                if ((pointer == mMousePointer) && ((x != mMouseXPos) || (y != mMouseYPos))) {
                    // Throttles moves to at most one every 20 ms. The position is still recorded,
                    // so a skipped move does not repeat the same coordinates.
                    if (mLastTouchTime + MOVE_UPDATE_INTERVAL_MS <= SystemClock.uptimeMillis()) {
                        GCClientActivity.gc_send_multitouch_move(GCClientAxes.GC_AXIS_TOUCH0 + pointer, x, y, getGcPressure(event.getPressure(pi)));
                        mLastTouchTime = SystemClock.uptimeMillis();
                    }
                    mMouseXPos = x;
                    mMouseYPos = y;
                }
            } else {
                GCClientActivity.gc_send_multitouch_move(GCClientAxes.GC_AXIS_TOUCH0 + pointer, x, y, getGcPressure(event.getPressure(pi)));
            }
            // A gamepad hit on any pointer takes priority over TOUCH_OK for the whole event.
            if (ret == TOUCH_NA)
                ret = TOUCH_OK;
            }
        return ret;
    }
        
    private void touchGuideAnimation(boolean bShow) {
        int id = mParent.getResources().getIdentifier("touchmode_image", "id", mParent.getPackageName());
        int animId = mParent.getResources().getIdentifier("touchmode_guide", "anim", mParent.getPackageName());
        // The method does nothing if the app has no touchmode_image view or touchmode_guide
        // animation.
        if (id <= 0 || animId <= 0)
            return;
        
        ImageView imageView = (ImageView) mParent.findViewById(id);
        if (bShow) {
            imageView.setBackgroundResource(animId);
            // View.setAlpha needs API 11. Older devices just show the animation at full opacity.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                imageView.setAlpha(0.7f);
            imageView.setVisibility(View.VISIBLE);

            AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
            frameAnimation.start();
        } else {
            imageView.setVisibility(View.GONE);
        }
        
    }
    
/**
     * Enables/disables Touch functionality.
     * 
     * @param enabled true to enable touch input
     */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
        // The guide animation appears only in Input Only mode.
        if (mInputOnly) 
            touchGuideAnimation(enabled);
    }
    
    /**
     * Sets input mode. When in Input Only mode, the first finger down emulates a mouse pointer and a
     * quick tap is sent as a click.
     * 
     * @param inputOnly true to activate Input Only mode. 
     */
    public void setInputOnly(boolean inputOnly) {
        mInputOnly = inputOnly;
    if(inputOnly)
    {
        GCClientActivity.gc_set_touch_input_name(DEVICEID_INPUTONLY);
            // A daemon thread, so pending releases never keep the process alive; a timer already
            // running is kept. Leaving the mode cancels any release that has not been sent yet.
            if (mButtonReleaseTimer == null)
                mButtonReleaseTimer = new Timer("ButtonRelease", true);
        mLastTouchTime = 0;
        } 
    else
    {
        GCClientActivity.gc_set_touch_input_name(DEVICEID);
            if (mButtonReleaseTimer != null) {
                mButtonReleaseTimer.cancel();
                mButtonReleaseTimer.purge();
                mButtonReleaseTimer = null;
            }
        }
    }
    
    /**
     * Normalises pressure to a range of 0 to 100 against the highest pressure seen so far. For
     * example, after a peak of 0.8, a reading of 0.4 gives 50. Any value of 0 or below gives 0,
     * and this also avoids dividing by a zero maximum.
     */
    private int getGcPressure(float pressure) {
        int gcPressure = 0;
        
        if (pressure <= 0) {
            gcPressure = 0;
        }
        else {
            if (pressure > mPressureMax) {
                mPressureMax = pressure;
            }
            
            gcPressure = (int)(100.0f * (pressure / mPressureMax));
            if (gcPressure > 100) {
                gcPressure = 100;
            }
        }
        
        return gcPressure;
    }
}
