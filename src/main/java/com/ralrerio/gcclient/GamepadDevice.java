/*
 * Wraps one Android input device and forwards its input through
 * GCClientActivity.gc_send_device_axis, tagged with the id set by setGCDeviceId (0 until set).
 * Joystick motion goes out as the axis index, with a scaled integer. D-pad keys are turned into
 * the DPAD_X/DPAD_Y codes with -1, 1 or 0. Other game keys go out under their Android key code.
 * Axis values are cached, so only changes are sent. Pressed keys are recorded in mKeys, which
 * key-up checks.
 */
package com.ralrerio.gcclient;

import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

public class GamepadDevice {
        private final InputDevice mDevice;
        private final int[] mAxes;
        private final float[] mAxisValues;
        private final SparseIntArray mKeys;
        private final GCClientActivity mParent;
      private int mGCDeviceId;

        // Constructor
        public GamepadDevice(InputDevice device, GCClientActivity parent) {
            mDevice = device;
            mParent = parent;
            mGCDeviceId=0;
            // Two passes with the same joystick filter: the first sizes the arrays, the second
            // fills them, so both arrays have one slot per joystick axis.
            int numAxes = 0;
            List<InputDevice.MotionRange> ranges = device.getMotionRanges();
            for (InputDevice.MotionRange range : ranges) {
                if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                    numAxes += 1;
                }
            }
            mAxes = new int[numAxes];
            mAxisValues = new float[numAxes];

            int i = 0;
            // Index i of mAxes and mAxisValues is the axis index later sent as the axis argument.
            for (InputDevice.MotionRange range : device.getMotionRanges()) {
            	if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                    mAxes[i++] = range.getAxis();
                }
            }

            mKeys = new SparseIntArray();
        }

       

        public int getAxis(int axisIndex) {
            return mAxes[axisIndex];
        }
        public int getAxisCount() {
            return mAxes.length;
        }
        public float getAxisValue(int axisIndex) {
            return mAxisValues[axisIndex];
        }
        public int getKeyCode(int keyIndex) {
            return mKeys.keyAt(keyIndex);
        }
        public int getKeyCount() {
            return mKeys.size();
        }
        
        public void  setGCDeviceId(int id)
        {
        	mGCDeviceId=id;
        }
        
        public int getGCDeviceId()
        {
        	return mGCDeviceId;
        }
        
           
        public boolean onJoystickMotion(MotionEvent event) {
            for (int i = 0; i < mAxes.length; i++) {
                int axis = mAxes[i];
                float value = event.getAxisValue(axis);
                int gc_value=0;
                // Cached values start at 0, so an axis resting at 0 sends nothing until it moves.
                if (mAxisValues[i] != value) {
                             	
                	InputDevice.MotionRange range = mDevice.getMotionRange(axis, event.getSource());
                	 // Values inside the device's flat (dead) zone are sent as 0. Others are
                	 // scaled by 32768: 0.5 gives 16384, -1.0 gives -32768.
                	 if (Math.abs(value)>range.getFlat())
                      gc_value=(int)(32768f*value);
                	 // Sends index i, not the Android axis constant, and caches the raw value, not
                	 // the scaled one.
                	 GCClientActivity.gc_send_device_axis(mGCDeviceId, i,gc_value);                	
                     mAxisValues[i] = value;
                }
            }
            return true;
        }
      //Treat the dpad  in  the appropriate  axis  with integer value -1 or 1
        public boolean onKeyDown(KeyEvent event) {
            int keyCode = event.getKeyCode();
            int val=1;
            if (isGameKey(keyCode)) {
                // Key repeats send nothing but still count as handled.
                if (event.getRepeatCount() == 0) {
                    // The entry is set to 0 on release but stays in mKeys, so getKeyCount and
                    // getKeyCode also cover keys that were released.
                    mKeys.put(keyCode, 1);
                    switch (keyCode) {
                    // Intentional fall-through: LEFT sets -1, then takes RIGHT's mapping to
                    // DPAD_X. UP does the same with DOWN for DPAD_Y. DPAD_CENTER and other buttons
                    // keep their key code and value 1.
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    	val=-1;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    	keyCode=GCClientAxes.GC_AXIS_DPAD_X;
                    	break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                    	val=-1;
                	case KeyEvent.KEYCODE_DPAD_DOWN:
                		keyCode=GCClientAxes.GC_AXIS_DPAD_Y;
                
                }
                    
                GCClientActivity.gc_send_device_axis(mGCDeviceId, keyCode,val);
            }
            return true;
        }
        return false;
      }
        //Treat the dpad  in  the appropriate  axis  with integer value 0 
        public boolean onKeyUp(KeyEvent event) {
            int keyCode = event.getKeyCode();
            if (isGameKey(keyCode)) {
                int index = mKeys.indexOfKey(keyCode);
                // A release is sent only for a key that has been recorded in mKeys by an earlier
                // key-down.
                if (index >= 0) {
                    mKeys.put(keyCode, 0);
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    	keyCode=GCClientAxes.GC_AXIS_DPAD_X;
                    	break;
                	case KeyEvent.KEYCODE_DPAD_UP:
                	case KeyEvent.KEYCODE_DPAD_DOWN:
                		keyCode=GCClientAxes.GC_AXIS_DPAD_Y;
                
                }
                    GCClientActivity.gc_send_device_axis(mGCDeviceId, keyCode,0);
                }
                return true;
            }
            return false;
        }

        /// Check if it is a keycode button
        private static boolean isGameKey(int keyCode) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    return true;
            }
            // D-pad keys are listed separately because isGamepadButton does not cover them.
            return KeyEvent.isGamepadButton(keyCode);
        }

    }
