/*
 * Turns accelerometer readings into gamepad axis values and sends them through
 * GCClientActivity.gc_send_input, but only while the parent activity reports a connection. The
 * sensor callback stores the latest values for each sensor type, scales three accelerometer
 * components to integers and sends each axis only when it has moved by at least 5 since its last
 * sent value. start and end simply delegate to onResume and onPause, which register and unregister
 * the listener.
 */
package com.ralrerio.gcclient;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AccelerometerGamepad implements SensorEventListener {
	private static final int MATRIX_SIZE = 16; 
    SensorManager mSensorManager = null;
    private Sensor mAccelerometer = null;
    private Sensor mMagnetic = null;
	private Sensor mGyroscope = null;
	private float[] inR = new float[MATRIX_SIZE];
    private float[] outR = new float[MATRIX_SIZE]; 
    private float[] I = new float[MATRIX_SIZE]; 
    private float[] rotationMatrix = new float[9];
    float[] orientationValues = new float[3];
    float[] magneticValues = new float[3];
    float[] gyroscopeValues = new float[3];
    float[] accelerometerValues = new float[3];
    float[] attitude = new float[3];
	
	protected static final double RAD2DEG = (180f / Math.PI);

	private GCClientActivity mParent;
	private int mXAxis;
	private int mYAxis;
	private int mZAxis;
	private int mlastaxisx;
	private int mlastaxisy;
	private int mlastaxisz;

	/**
	 * Gets the default accelerometer and magnetic-field sensors from the parent's sensor service;
	 * nothing listens until onResume registers the listener.
	 */
	public AccelerometerGamepad(GCClientActivity parent) {
		mParent=parent;
		mSensorManager = null;
		mAccelerometer = null;
		mMagnetic = null;
		mGyroscope = null;

		// Starting the last-sent values at 1 means the first reading on an axis is sent only if it
		// differs from 1 by at least 5.
		mlastaxisx=1;
		mlastaxisy=1;
		mlastaxisz=1;
		mXAxis=GCClientAxes.GC_AXIS_ACCELEROMETERX;
		mYAxis=GCClientAxes.GC_AXIS_ACCELEROMETERY;
		mZAxis=GCClientAxes.GC_AXIS_ACCELEROMETERZ;

		// These overwrite the codes set just above; z stays the accelerometer's.
		mXAxis=GCClientAxes.GC_AXIS_LEFT_ANALOG_STICK_X;
		mYAxis=GCClientAxes.GC_AXIS_LEFT_ANALOG_STICK_Y;
		mZAxis=GCClientAxes.GC_AXIS_ACCELEROMETERZ;

		mSensorManager = (SensorManager)mParent.getSystemService(Context.SENSOR_SERVICE); 
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events are dropped while disconnected, so the last-sent values keep whatever they held
		// before.
		if (!mParent.mConnected) return;
		
		switch(event.sensor.getType())
		{
			case Sensor.TYPE_ACCELEROMETER:
				accelerometerValues = event.values.clone();
				break;
			  case Sensor.TYPE_MAGNETIC_FIELD:
				magneticValues = event.values.clone();
				break;
			  case Sensor.TYPE_GYROSCOPE:
				gyroscopeValues = event.values.clone();
				break;
		}
		
		if(magneticValues != null && accelerometerValues != null)
		{
			// Example: a y component of 9.81 times RAD2DEG is about 562.07 and truncates to 562;
			// starting from 1, that 561 difference is sent, while a later 564 is held back.
			int w_x=(int)(accelerometerValues[1]*RAD2DEG);
			int w_y=(int)(accelerometerValues[0]*RAD2DEG);
			int w_z=(int)(accelerometerValues[2]*RAD2DEG);
			
			int w_absx=Math.abs(mlastaxisx-w_x);
			int w_absy=Math.abs(mlastaxisy-w_y);
			int w_absz=Math.abs(mlastaxisz-w_z);
			
			// Send an axis only when it moved by at least 5 since the last sent value
			if (w_absx>=5 ) {
				sendValue(mXAxis,w_x);
				mlastaxisx=w_x;
			}
			if (w_absy>=5) {
				sendValue(mYAxis,w_y);
				mlastaxisy=w_y;							
			}
			if (w_absz>=5) {
				sendValue(mZAxis,w_z);
				mlastaxisz=w_z;							
			}
		}
	}

	/**
	 * Floors rather than truncates, so -0.5 radians (about -28.6 degrees) gives -29.
	 */
	private int radianToDegree(float rad){ 
        return (int) Math.floor( Math.toDegrees(rad) ); 
    } 
	
   public void onPause() {
       if (mSensorManager != null) { mSensorManager.unregisterListener(this); }
       // After unregistering, sends value 0 on axis code 0.
       sendValue(0,0);
   }

   public void onResume() {
	   if (mSensorManager != null) {
		   // Only the accelerometer is registered here, at the UI delivery rate.
		   mSensorManager.registerListener(this, mAccelerometer,  
	                SensorManager.SENSOR_DELAY_UI);
	   }
   }

   public void start() {
	   onResume();
   }

   public void end() {
	   onPause();
   }

   private void sendValue(int axis, int val)
   {
	   GCClientActivity.gc_send_input(axis,val);
   }
}
