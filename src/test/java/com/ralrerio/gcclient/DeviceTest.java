/*
 * Drives GCClientActivity's handling of hardware gamepads, the accelerometer, menu items and
 * dialogs through a Session, in which the test plays the game server. Pads are added and removed
 * through Robolectric's InputManager shadow, and key and motion events are dispatched with their
 * device set on them. Menu items are clicked by their ids. The tests then check the lines sent
 * since the last sent() call, along with toasts, menu titles, dialogs and the values
 * GCClientConfig reads back.
 */
package com.ralrerio.gcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jp.co.broadmedia.zoidsmh.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Menu item ids, used as they stand from these string resources: GAMEPAD switches between
     * gamepad and touchpad mode, and SETTINGS opens the settings list.
     */
    private static final int GAMEPAD = R.string.com_unicon_ltd_konect_sdk_confirm_quit_popup_button_negative;
    private static final int SETTINGS = R.string.com_unicon_ltd_konect_sdk_confirm_quit_popup_button_positive;

    /**
     * Registers a pad that reports both gamepad and joystick sources, with X and Y from -1 to 1
     * and a flat zone of 0.1.
     */
    private static void addPad(Session s, int id, String name) {
        shadowOf(s.activity.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(id).setName(name).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0).build());
    }

    /**
     * A full press, down then up, so each key yields a line with value 1 and then one with value
     * 0.
     */
    private static void padKey(Session s, int device, int keyCode) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(0, 0, action, keyCode, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD);
            // Robolectric's events find their device only when it is set on them
            shadowOf(event).setDevice(InputDevice.getDevice(device));
            s.activity.dispatchKeyEvent(event);
        }
    }

    /**
     * Pushes one reading, in x, y, z order, to the listeners registered for the accelerometer,
     * which the caller must have added beforehand.
     */
    private static void tilt(Session s, float x, float y, float z) {
        SensorManager sensors = (SensorManager) s.activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build());
    }

    /**
     * Pads are numbered in the order they appear: 7 is 1 and 8 is 2, and after 7 is unplugged, pad
     * 9 becomes 3 rather than reusing 1. X at 0.5 is expected as 16384, while Y at 0.05 lies
     * inside the 0.1 flat zone and arrives as 0. D-pad left and right share one axis code with -1
     * and 1, and up and down share another; each is followed by 0 on release. Buttons A and B
     * carry their Android key codes 96 and 97.
     */
    @Test
    public void hardwareGamepadIsPluggedSendsAxesAndKeysAndIsUnplugged() throws Exception {
        try (Session s = new Session("t").connect()) {
            addPad(s, 7, "Pad");
            MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
            coords[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
            coords[0].setAxisValue(MotionEvent.AXIS_Y, 0.05f);
            MotionEvent motion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, coords,
                    0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
            shadowOf(motion).setDevice(InputDevice.getDevice(7));
            s.activity.dispatchGenericMotionEvent(motion);
            for (int key : new int[] {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A})
                padKey(s, 7, key);
            addPad(s, 8, "Pad2");
            padKey(s, 8, KeyEvent.KEYCODE_BUTTON_B);
            assertEquals(List.of("gc_send_device_plugged 1 Pad 2", "gc_send_device_axis 1 0 16384", "gc_send_device_axis 1 1 0",
                    "gc_send_device_axis 1 2049 -1", "gc_send_device_axis 1 2049 0",
                    "gc_send_device_axis 1 2049 1", "gc_send_device_axis 1 2049 0",
                    "gc_send_device_axis 1 2050 -1", "gc_send_device_axis 1 2050 0",
                    "gc_send_device_axis 1 2050 1", "gc_send_device_axis 1 2050 0",
                    "gc_send_device_axis 1 96 1", "gc_send_device_axis 1 96 0",
                    "gc_send_device_plugged 2 Pad2 2", "gc_send_device_axis 2 97 1", "gc_send_device_axis 2 97 0"), s.sent());

            shadowOf(s.activity.getSystemService(InputManager.class)).removeInputDevice(7);
            // The real-time wait gives the activity time to notice the removal before the lines
            // are collected.
            Thread.sleep(1500);
            assertEquals(List.of("gc_send_device_unplugged 1"), s.sent());
            addPad(s, 9, "Pad3");
            padKey(s, 9, KeyEvent.KEYCODE_BUTTON_A);
            assertEquals(List.of("gc_send_device_plugged 3 Pad3 2", "gc_send_device_axis 3 96 1",
                    "gc_send_device_axis 3 96 0"), s.sent());
        }
    }

    /**
     * Readings taken before connect() send nothing. The expected list holds every line from the
     * three readings after connecting and from the final mode toggle, whose line gc_send_input 0 0
     * comes last.
     */
    @Test
    public void tiltSendsLargeChangesOnlyWhileConnectedAndEndsWithAxisZero() throws Exception {
        try (Session s = new Session("t")) {
            SensorManager sensors = (SensorManager) s.activity.getSystemService(Context.SENSOR_SERVICE);
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            GCClientConfig config = new GCClientConfig(s.activity);
            // The setting is stored before the mode toggle, so it is in place when gamepad mode
            // starts.
            config.setAccelerometerControl(true);
            s.menu(GAMEPAD);
            tilt(s, 1f, 2f, 9.8f);
            s.connect();
            tilt(s, 1f, 2f, 9.8f);
            tilt(s, 1.03f, 2.03f, 9.8f);
            tilt(s, 1.1f, 2f, 9.8f);
            s.menu(GAMEPAD);
            assertEquals(List.of("gc_send_input 128 114", "gc_send_input 129 57", "gc_send_input 232 561",
                    "gc_send_input 129 63", "gc_send_input 0 0"), s.sent());
        }
    }

    /**
     * Each toggle flips mGamepad.mActive and shows a toast; the menu title then names the mode the
     * item will switch to, not the current one.
     */
    @Test
    public void gamepadItemTogglesModeAndTouchpadDialogShowsOnce() throws Exception {
        try (Session s = new Session("t").connect()) {
            Menu menu = new RoboMenu(s.activity);
            s.activity.onCreateOptionsMenu(menu);
            s.menu(GAMEPAD);
            assertEquals("Gamepad mode", ShadowToast.getTextOfLatestToast());
            s.activity.onPrepareOptionsMenu(menu);
            assertEquals("Touchpad", menu.findItem(GAMEPAD).getTitle());
            assertTrue(s.activity.mGamepad.mActive);
            // In gamepad mode this tap is expected to send nothing; in touchpad mode the same tap
            // sends four lines.
            s.tap(160, 100);
            assertEquals(List.of(), s.sent());

            s.menu(GAMEPAD);
            assertEquals("Touchpad mode", ShadowToast.getTextOfLatestToast());
            s.activity.onPrepareOptionsMenu(menu);
            assertEquals("Gamepad", menu.findItem(GAMEPAD).getTitle());
            assertFalse(s.activity.mGamepad.mActive);
            s.tap(160, 100);
            assertEquals(4, s.sent().size());
            // The explanation dialog appears on the first switch to touchpad mode. Once it is
            // dismissed, two more toggles open no new dialog, so the latest dialog is still the
            // same object.
            AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Touchpad mode", shadowOf(explanation).getTitle());
            Session.click(AlertDialog.BUTTON_POSITIVE);
            s.menu(GAMEPAD);
            s.menu(GAMEPAD);
            assertSame(explanation, ShadowDialog.getLatestDialog());
        }
    }

    /**
     * Item 0 of the list toggles accelerometer control and item 1 toggles vibration. Changes are
     * kept both when the dialog closes with its positive button and when it is cancelled.
     */
    @Test
    public void settingsAreSavedBySaveAndByCancel() throws Exception {
        try (Session s = new Session("t").connect()) {
            GCClientConfig config = new GCClientConfig(s.activity);
            s.menu(SETTINGS);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getListView().performItemClick(null, 0, 0);
            dialog.getListView().performItemClick(null, 1, 1);
            Session.click(AlertDialog.BUTTON_POSITIVE);
            assertTrue(config.getAccelerometerControl());
            assertFalse(config.getVibrationEnabled());

            s.menu(SETTINGS);
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getListView().performItemClick(null, 1, 1);
            dialog.cancel();
            // idle(0) runs the main looper once, so the cancel handling has run before the config
            // is read.
            s.idle(0);
            assertTrue(config.getVibrationEnabled());
        }
    }

    /**
     * With true as its last argument, the information dialog's positive button finishes the
     * activity; the error dialog's positive button ends the session and clears mClient.
     */
    @Test
    public void errorDialogEndsTheSessionAndInformationDialogCanEndTheClient() throws Exception {
        try (Session s = new Session("t").connect()) {
            s.activity.informationDialog("Info", "Closing", true);
            Session.click(AlertDialog.BUTTON_POSITIVE);
            assertTrue(s.activity.isFinishing());
            s.activity.errorDialog("Error", "Lost");
            Session.click(AlertDialog.BUTTON_POSITIVE);
            assertNull(s.activity.mClient);
        }
    }
}
