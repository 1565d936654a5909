/*
 * Stores the client's settings as booleans in the app's default SharedPreferences: accelerometer
 * control, vibration, on-screen gamepad, touch mode and whether the touchpad-mode dialog has been
 * shown. Each setter writes one key and commits at once. Each getter reads it back with a fixed
 * default. configDialog edits two of these keys in a checkbox dialog, then tells the activity
 * through onConfigUpdated, so the activity can reread the values.
 */
package com.ralrerio.gcclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GCClientConfig {

	/**
	 * Static, so building a second GCClientConfig replaces the activity that every instance shows
	 * dialogs on and notifies.
	 */
	private static GCClientActivity mParent = null;
	private SharedPreferences mSettings = null;	

	public GCClientConfig(GCClientActivity context)
	{
		mParent = context;
		mSettings = PreferenceManager.getDefaultSharedPreferences(mParent);
	}
	
	private void saveConfigs(final boolean[] cfg_set)
	{
		// Set config preferences 
		SharedPreferences.Editor editor = mSettings.edit();
		// Index 0 is accelerometer control and index 1 is vibration, the order cfg_set and
		// cfg_titles use in configDialog.
		editor.putBoolean("accelerometerControl", cfg_set[0]);
		editor.putBoolean("vibration", cfg_set[1]);
		// commit writes synchronously, so a getter called next sees the new value.
		editor.commit();
	}

	/**
	 * Shows configurations dialog
	 */
	public void configDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
		builder.setTitle(mParent.getResources().getString(R.string.cfg_title));
		builder.setIcon(R.drawable.ic_launcher);
		
		// Starts from the stored values, with the same defaults as the getters: accelerometer off,
		// vibration on. The click listener updates this array, and Save or cancel then stores it.
		final boolean[] cfg_set = {mSettings.getBoolean("accelerometerControl", false),
									mSettings.getBoolean("vibration", true)};

		final CharSequence[] cfg_titles =
			{mParent.getResources().getString(R.string.cfg_accelerometer),
				mParent.getResources().getString(R.string.cfg_vibration)};

		builder.setMultiChoiceItems(cfg_titles, cfg_set,
				new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				cfg_set[which] = isChecked;
			}
		});

		builder.setPositiveButton(mParent.getResources().getString(R.string.cfg_save),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// called when the save_button is clicked
				dialog.dismiss();
				// Saves before onConfigUpdated, so the activity reads the new values when
				// notified.
				saveConfigs(cfg_set);
				mParent.onConfigUpdated();
			}
		});

		// Cancelling also saves whatever was toggled, and tells the activity as Save does.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				saveConfigs(cfg_set);
				mParent.onConfigUpdated();
			}
		});

		AlertDialog alert = builder.create();
		alert.setOwnerActivity(mParent);
		alert.show();
	}
	
	/**
	 * Toggles onscreen gamepad visibility
	 */
	public boolean toggleGamepad() {

		// Reads with default false, so the first toggle turns the gamepad on and stores true.
		boolean enable_gamepad = !mSettings.getBoolean("gamepadEnabled", false);
		setGamepad(enable_gamepad);
		
		return enable_gamepad;
	}
	
	/**
	 * Change onscreen gamepad visibility
	 */
	public boolean setGamepad(boolean enable_gamepad)
	{
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putBoolean("gamepadEnabled", enable_gamepad);
		editor.commit();
		
		return enable_gamepad;
	}
	
	public boolean getGamepadEnabled()
	{
		return mSettings.getBoolean("gamepadEnabled", false);
	}
	
	public boolean getVibrationEnabled()
	{
		return mSettings.getBoolean("vibration", true);
	}
	
	public boolean setAccelerometerControl(boolean enable)
	{
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putBoolean("accelerometerControl", enable);
		editor.commit();
		
		return enable;
	}
	
	public boolean getAccelerometerControl()
	{
		return mSettings.getBoolean("accelerometerControl", false);
	}
	
	public boolean setTouchEnabled(boolean enable)
	{
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putBoolean("touchEnabled", enable);
		editor.commit();
		
		return enable;
	}
	
	public boolean getTouchEnabled()
	{
		return mSettings.getBoolean("touchEnabled", false);
	}
	
	/**
	 * Default false: the dialog counts as not shown until setTouchpadModeDialogDisplayed(true) is
	 * called.
	 */
	public boolean isTouchpadModeDialogDisplayed() {
		return mSettings.getBoolean("touchpadModeDialogDisplayed", false);
	}
	
	public void setTouchpadModeDialogDisplayed(boolean visibility) {
		
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putBoolean("touchpadModeDialogDisplayed", visibility);
		editor.commit();
	}
}
