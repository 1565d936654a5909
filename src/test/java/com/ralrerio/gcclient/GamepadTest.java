/*
 * Checks how touches on GCClientActivity's view become lines sent to the game server, both as
 * plain touch input and through the on-screen gamepad layouts. The gamepad helper sends an input
 * method message with an input config in one write, waits until the layout is active and shown,
 * and drains the lines sent so far, so each assertion starts from an empty list. Touches are aimed
 * at the positions and half sizes the layout reports, so the checks follow the layout wherever it
 * puts its controls. Session.advance moves the main looper's clock for sends that fall due later,
 * while Thread.sleep waits in real time.
 */
package com.ralrerio.gcclient;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.co.broadmedia.zoidsmh.R;

@RunWith(RobolectricTestRunner.class)
public class GamepadTest {
    /**
     * Each line after the header maps a code to a label and a tab-separated description: 1:A's
     * description Jump is what help mode shows, and 130 is the axis the first stick sends on.
     */
    private static final String INPUTCONFIG = "aINPUTCONFIG:Game\nINPUTCONFIG-AXIS:\n1:A\tJump\n2:B\tFire\n3:X\t\n4:Y\t\n"
            + "5:L1\t\n6:R1\t\n7:L2\t\n8:R2\t\n19:START\tPause\n130:RX\tCamera\n";

    /**
     * Waiting for button 0, which the config lists, ensures both messages have been handled before
     * the earlier lines are drained.
     */
    private static OnScreenGamepad gamepad(Session s, String type) throws Exception {
        s.send("aTABLETINPUTMETHOD:" + type, INPUTCONFIG);
        s.waitUntil(() -> s.activity.mGamepad.mActive && s.activity.mGamepad.mButtons[0].mVisible);
        s.sent();
        return s.activity.mGamepad;
    }

    /**
     * In plain touch input, each pointer's move line uses 240 plus its pointer id and carries x, y
     * and pressure in percent. A pointer going down sends 258 1 after its move line. A pointer
     * going up sends 258 0 and then a move with pressure 0. Once the gamepad is active, a tap at
     * 100, 100 sends nothing, and button A sends its code 1.
     */
    @Test
    public void defaultTouchSendsMovesAndButtonAndGamepadModeKeepsThem() throws Exception {
        try (Session s = new Session("t").connect()) {
            // The pointer index sits in the action's upper bits, so this marks index 1 as the
            // pointer going down or up.
            int pointer1 = 1 << ACTION_POINTER_INDEX_SHIFT;
            s.touch(ACTION_DOWN, new int[] {0, 100, 100, 100});
            s.touch(ACTION_POINTER_DOWN | pointer1, new int[] {0, 100, 100, 100}, new int[] {1, 150, 160, 50});
            s.touch(ACTION_MOVE, new int[] {0, 110, 100, 100}, new int[] {1, 150, 170, 50});
            s.touch(ACTION_POINTER_UP | pointer1, new int[] {0, 110, 100, 100}, new int[] {1, 150, 170, 50});
            s.touch(ACTION_UP, new int[] {0, 110, 100, 100});
            assertEquals(List.of("gc_send_multitouch_move 240 100 100 100", "gc_send_input 258 1",
                    "gc_send_multitouch_move 241 150 160 50", "gc_send_input 258 1",
                    "gc_send_multitouch_move 240 110 100 100", "gc_send_multitouch_move 241 150 170 50",
                    "gc_send_input 258 0", "gc_send_multitouch_move 241 150 170 0",
                    "gc_send_input 258 0", "gc_send_multitouch_move 240 110 100 0"), s.sent());

            OnScreenGamepad g = gamepad(s, "gamepad");
            s.tap(100, 100);
            s.tap(g.mButtons[0].mXposition, g.mButtons[0].mYposition);
            assertEquals(List.of("gc_send_input 1 1", "gc_send_input 1 0"), s.sent());
        }
    }

    /**
     * In every layout, tapping A vibrates for 40 ms, and sliding from A onto B releases A before
     * pressing B. A stick pushed right by its half size sends 65535 on its axis; on release it
     * sends 0 on that axis and then on the next one. Stick 0 uses 130 and stick 1 uses 128. A
     * d-pad tap to the right sends 9000, then -1 on release.
     */
    @Test
    public void eachLayoutTypeTakesButtonsSticksAndDPad() throws Exception {
        try (Session s = new Session("t").connect()) {
            for (String type : new String[] {"gamepad_dpad", "gamepad_stick", "gamepad_stick_dpad"}) {
                OnScreenGamepad g = gamepad(s, type);
                OnScreenGamepad.Button a = g.mButtons[0], b = g.mButtons[1];
                s.tap(a.mXposition, a.mYposition);
                assertEquals(40, shadowOf((Vibrator) s.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
                // sliding from one button onto another
                s.touch(ACTION_DOWN, new int[] {0, a.mXposition, a.mYposition, 100});
                s.touch(ACTION_MOVE, new int[] {0, b.mXposition, b.mYposition, 100});
                s.touch(ACTION_UP, new int[] {0, b.mXposition, b.mYposition, 100});
                List<String> expected = new ArrayList<>(List.of("gc_send_input 1 1", "gc_send_input 1 0",
                        "gc_send_input 1 1", "gc_send_input 1 0", "gc_send_input 2 1", "gc_send_input 2 0"));
                for (OnScreenGamepad.AnalogStick stick : g.mAnalogSticks) {
                    if (!stick.mVisible)
                        continue;
                    int axis = stick == g.mAnalogSticks[0] ? 130 : 128;
                    s.touch(ACTION_DOWN, new int[] {0, stick.mXposition, stick.mYposition, 100});
                    s.touch(ACTION_MOVE, new int[] {0, stick.mXposition + stick.mHalfSize, stick.mYposition, 100});
                    s.touch(ACTION_UP, new int[] {0, stick.mXposition + stick.mHalfSize, stick.mYposition, 100});
                    // Moves the looper's clock on, so any stick send still scheduled falls due
                    // before the lines are collected.
                    s.advance(25);
                    expected.addAll(List.of("gc_send_input " + axis + " 65535", "gc_send_input " + axis + " 0",
                            "gc_send_input " + (axis + 1) + " 0"));
                }
                OnScreenGamepad.DPad360 pad = g.mDPad360;
                if (pad.mVisible) {
                    s.tap(pad.mXposition + pad.mHalfSize * 3 / 4, pad.mYposition);
                    expected.addAll(List.of("gc_send_input 10000 9000", "gc_send_input 10000 -1"));
                }
                assertEquals(type, expected, s.sent());
                // The type's name decides what is shown: the d-pad only for types containing dpad,
                // the second stick only for types containing stick, and the first stick for all
                // three.
                assertEquals(type.contains("dpad"), pad.mVisible);
                assertEquals(type.contains("stick"), g.mAnalogSticks[1].mVisible);
                assertTrue(g.mAnalogSticks[0].mVisible);
            }
        }
    }

    /**
     * The d-pad sends its direction as the angle times 100, clockwise from up and snapped to
     * multiples of 45. For 90 the touch lands at 100°, with x = r·sin 100° ≈ 0.98r right of centre
     * and y = −r·cos 100° ≈ 0.17r below it, and 9000 is sent. The stick sends ±65535 at its edge
     * and also 30 pixels past it.
     */
    @Test
    public void dpadSnapsToEightDirectionsAndStickClampsAtItsEdge() throws Exception {
        try (Session s = new Session("t").connect()) {
            OnScreenGamepad g = gamepad(s, "gamepad_stick_dpad");
            OnScreenGamepad.DPad360 pad = g.mDPad360;
            int r = pad.mHalfSize * 3 / 4;
            List<String> expected = new ArrayList<>();
            for (int angle = 0; angle < 360; angle += 45) {
                // 10 degrees off each direction still snaps to it
                double rad = Math.toRadians(angle + 10);
                s.touch(angle == 0 ? ACTION_DOWN : ACTION_MOVE, new int[] {0,
                        pad.mXposition + (int) Math.round(r * Math.sin(rad)),
                        pad.mYposition - (int) Math.round(r * Math.cos(rad)), 100});
                expected.add("gc_send_input 10000 " + angle * 100);
                // drawn with that direction's image
                s.activity.renderCallback();
            }
            // The move two pixels from the centre and the release together yield a single 10000
            // -1.
            s.touch(ACTION_MOVE, new int[] {0, pad.mXposition + 2, pad.mYposition + 2, 100});
            s.touch(ACTION_UP, new int[] {0, pad.mXposition + 2, pad.mYposition + 2, 100});
            expected.add("gc_send_input 10000 -1");
            assertEquals(expected, s.sent());

            OnScreenGamepad.AnalogStick stick = g.mAnalogSticks[1];
            int x = stick.mXposition, y = stick.mYposition, half = stick.mHalfSize;
            s.touch(ACTION_DOWN, new int[] {0, x, y, 100});
            s.touch(ACTION_MOVE, new int[] {0, x, y - half, 100});
            s.advance(25);
            // Past the left edge, X clamps to -65535, and bringing y back to the centre sends 0 on
            // 129 in the same move.
            s.touch(ACTION_MOVE, new int[] {0, x - half - 30, y, 100});
            s.advance(25);
            s.touch(ACTION_MOVE, new int[] {0, x + half / 2, y, 100});
            s.touch(ACTION_UP, new int[] {0, x + half / 2, y, 100});
            List<String> got = s.sent();
            assertEquals(List.of("gc_send_input 129 -65535", "gc_send_input 128 -65535", "gc_send_input 129 0"), got.subList(0, 3));
            // Only the range of the half-way value is checked.
            int inside = Integer.parseInt(got.get(3).substring("gc_send_input 128 ".length()));
            assertTrue(inside > 0 && inside < 65535);
            assertEquals(List.of("gc_send_input 128 0", "gc_send_input 129 0"), got.subList(4, 6));
        }
    }

    /**
     * A token starting with INPUTONLY: makes the client send the name Input Only Game for Android,
     * sets the gamepad fade-out to 0 and shows the touch mode image. With gamepad+touch, a quick
     * tap becomes a move with pressure 0 followed by a click on 258. A press held for 250 ms of
     * looper time and then moved sends only moves. Buttons 8, 9, 10 and 11 are menu (20), help,
     * tilt and start (19).
     */
    @Test
    public void inputOnlySessionDrivesAMouseAndItsOwnButtons() throws Exception {
        try (Session s = new Session("INPUTONLY:t")) {
            List<String> names = new ArrayList<>(s.sent());
            assertEquals("gc_set_touch_input_name Input Only Game for Android", names.get(names.size() - 1));
            s.connect();
            OnScreenGamepad g = gamepad(s, "gamepad+touch");
            assertEquals(0, g.mGamepadFadeOutMs);
            assertEquals(View.VISIBLE, s.activity.findViewById(R.id.touchmode_image).getVisibility());

            s.tap(160, 100);
            Thread.sleep(150);
            assertEquals(List.of("gc_send_multitouch_move 240 160 100 0", "gc_send_input 258 1", "gc_send_input 258 0"), s.sent());
            s.touch(ACTION_DOWN, new int[] {0, 160, 100, 100});
            s.advance(250);
            s.touch(ACTION_MOVE, new int[] {0, 170, 100, 100});
            s.touch(ACTION_UP, new int[] {0, 170, 100, 100});
            Thread.sleep(150);
            assertEquals(List.of("gc_send_multitouch_move 240 170 100 100", "gc_send_multitouch_move 240 170 100 0"), s.sent());

            OnScreenGamepad.Button menu = g.mButtons[8], help = g.mButtons[9], tilt = g.mButtons[10], start = g.mButtons[11];
            s.tap(menu.mXposition, menu.mYposition);
            s.tap(start.mXposition, start.mYposition);
            // The help button sends no line of its own; after it, tapping A shows its description
            // as a toast and still sends code 1.
            s.tap(help.mXposition, help.mYposition);
            assertEquals("Help enable mode", ShadowToast.getTextOfLatestToast());
            s.advance(3000);
            s.tap(g.mButtons[0].mXposition, g.mButtons[0].mYposition);
            assertEquals("Jump", ShadowToast.getTextOfLatestToast());
            assertEquals(List.of("gc_send_input 20 1", "gc_send_input 20 0", "gc_send_input 19 1", "gc_send_input 19 0",
                    "gc_send_input 1 1", "gc_send_input 1 0"), s.sent());

            SensorManager sensors = (SensorManager) s.activity.getSystemService(Context.SENSOR_SERVICE);
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            // Each tap on the tilt button flips accelerometer control in the saved config and
            // registers or unregisters mAccelerometerGamepad to match.
            s.tap(tilt.mXposition, tilt.mYposition);
            assertTrue(new GCClientConfig(s.activity).getAccelerometerControl());
            assertTrue(shadowOf(sensors).hasListener(s.activity.mAccelerometerGamepad));
            s.tap(tilt.mXposition, tilt.mYposition);
            assertFalse(new GCClientConfig(s.activity).getAccelerometerControl());
            assertFalse(shadowOf(sensors).hasListener(s.activity.mAccelerometerGamepad));
        }
    }
}
