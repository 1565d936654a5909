/*
 * Tests a session of GCClientActivity from start to end, with Session playing the game server and
 * the captured standard output standing in for Unity. Server messages are null-terminated strings.
 * The text after a leading a reaches Unity as a UnitySendMessage line, while messages such as
 * aTABLETINPUTMETHOD, aINPUTCONFIG and aCLIENTUPDATE-URL change the input setup or open a dialog.
 * Lines the client sends are collected with Session.sent. Each way a session can end (the server
 * closing, a failed connect, the update dialog or the Exit item) is checked through mClient,
 * mConnected and, where relevant, the CloudFinish message to Unity.
 */
package com.ralrerio.gcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.net.ServerSocket;
import java.util.List;

import jp.co.broadmedia.zoidsmh.R;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Lists only 2:B and 130:RX, so the first button stays hidden while the second one and the
     * first stick show.
     */
    private static final String INPUTCONFIG = "aINPUTCONFIG:Game\nINPUTCONFIG-AXIS:\n2:B\tFire\n130:RX\tCamera\n";

    @Test
    public void optionsMenuHasItsFiveItems() {
        GCClientActivity activity = Robolectric.buildActivity(GCClientActivity.class).setup().get();
        Menu menu = new RoboMenu(activity);
        // Android shows the options menu only when both callbacks return true.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onPrepareOptionsMenu(menu));
        String titles = "";
        for (int i = 0; i < menu.size(); i++)
            titles += menu.getItem(i).getTitle() + " ";
        assertEquals("Menu Pause Gamepad Settings Exit ", titles);
    }

    /**
     * Before connecting, a progress dialog shows and keys send nothing; the only line is the touch
     * input name sent when the client starts. Once connected, the dialog is gone, Search sends 20,
     * Back sends 10001, and ToGCSendApplicationMessage passes its text to the server.
     */
    @Test
    public void sessionConnectsAndSendsKeysOnlyOnceConnected() throws Exception {
        try (Session s = new Session("token-1")) {
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            s.key(KeyEvent.KEYCODE_SEARCH);
            assertEquals(List.of("gc_set_touch_input_name Android"), s.sent());
            s.connect();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            s.key(KeyEvent.KEYCODE_SEARCH);
            s.key(KeyEvent.KEYCODE_BACK);
            s.activity.ToGCSendApplicationMessage("from unity");
            assertEquals(List.of("gc_send_input 20 1", "gc_send_input 20 0", "gc_send_input 10001 1",
                    "gc_send_input 10001 0", "gc_send_application_message from unity"), s.sent());
        }
    }

    /**
     * The update dialog's negative button leaves the session running; its positive button opens
     * the URL with ACTION_VIEW and ends the client.
     */
    @Test
    public void clientUpdateDialog() throws Exception {
        try (Session s = new Session("t").connect()) {
            s.send("aCLIENTUPDATE-URL:http://localhost/update");
            s.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
            Session.click(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(s.activity.mConnected);
            s.send("aCLIENTUPDATE-URL:http://localhost/update");
            s.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
            Session.click(DialogInterface.BUTTON_POSITIVE);
            Intent intent = shadowOf(s.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://localhost/update", intent.getDataString());
            assertNull(s.activity.mClient);
        }
    }

    /**
     * A type joined with +touch enables both the gamepad and touch input, while
     * gamepad_dpad+joystick is expected to change nothing. The input config message also turns
     * accelerometer control off.
     */
    @Test
    public void serverMessagesChangeTheInputSetup() throws Exception {
        try (Session s = new Session("t").connect()) {
            GCClientConfig config = new GCClientConfig(s.activity);
            s.send("aTABLETINPUTMETHOD:gamepad_stick+touch");
            s.waitUntil(() -> config.getGamepadEnabled());
            assertTrue(config.getTouchEnabled());
            assertEquals(OnScreenGamepad.GamepadType.GAMEPAD_STICK, s.activity.mGamepad.mType);

            s.send("aTABLETINPUTMETHOD:gamepad_dpad+joystick");
            // There is no change to wait for, so the test idles for a fixed 100 ms instead of
            // calling waitUntil.
            s.idle(100);
            assertTrue(config.getTouchEnabled());
            assertEquals(OnScreenGamepad.GamepadType.GAMEPAD_STICK, s.activity.mGamepad.mType);

            s.send("aTABLETINPUTMETHOD:touch");
            s.waitUntil(() -> !config.getGamepadEnabled());
            assertFalse(s.activity.mGamepad.mActive);

            config.setAccelerometerControl(true);
            s.send(INPUTCONFIG);
            s.waitUntil(() -> s.activity.mGamepad.mButtons[1].mVisible);
            assertFalse(s.activity.mGamepad.mButtons[0].mVisible);
            assertEquals("Fire", s.activity.mGamepad.mButtons[1].mDescription[0]);
            assertTrue(s.activity.mGamepad.mAnalogSticks[0].mVisible);
            assertFalse(config.getAccelerometerControl());
        }
    }

    /**
     * One write carries five messages. The b message logs Bad Connectivity, and the batch draws
     * the added renderable once. Only the a text reaches Unity, so the empty message adds nothing
     * there. The unknown x message is logged with its text. None of them ends the session.
     */
    @Test
    public void otherMessagesGoToUnityOrAreDropped() throws Exception {
        try (Session s = new Session("t").connect()) {
            int[] draws = {0};
            // Counting calls to renderGamepad shows how many redraws the messages cause.
            s.activity.mGCView.addGamepadRenderable(new OSGClient(s.activity, s.activity.mGCView) {
                public void renderGamepad() {
                    draws[0]++;
                }
            });
            s.send("bslow", "r", "", "aFor Unity", "xwhat");
            s.waitUntil(() -> s.out.toString().contains("For Unity"));
            s.waitUntil(() -> draws[0] == 1);
            assertEquals("UnitySendMessage Execute CallBackFromAndroid For Unity\n", s.out.toString());
            assertTrue(ShadowLog.getLogsForTag("GCClient").stream().anyMatch(l -> l.msg.equals("Bad Connectivity")));
            assertTrue(ShadowLog.getLogsForTag("GCClient").stream().anyMatch(l -> l.msg.endsWith("msg: xwhat")));
            assertTrue(s.activity.mConnected);
        }
    }

    /**
     * A partial message must be kept until its null byte arrives, both across separate reads and
     * past the end of the reader's buffer.
     */
    @Test
    public void messagesAreSplitAtNullBytesAcrossReads() throws Exception {
        try (Session s = new Session("t").connect()) {
            s.send("aone", "atwo");
            // With no null byte yet, athr must be held, and the rest follows after a pause.
            s.client.getOutputStream().write("athr".getBytes());
            Thread.sleep(100);
            s.client.getOutputStream().write("ee\0".getBytes());
            s.waitUntil(() -> s.out.toString().contains("three"));
            assertEquals("UnitySendMessage Execute CallBackFromAndroid one\nUnitySendMessage Execute CallBackFromAndroid two\n"
                    + "UnitySendMessage Execute CallBackFromAndroid three\n", s.out.toString());

            // 9004 bytes: the second message runs past the end of the 8192-byte buffer
            s.out.reset();
            s.send("a" + "x".repeat(6000), "a" + "y".repeat(3000));
            s.waitUntil(() -> s.out.toString().contains("yyy"));
            assertEquals("UnitySendMessage Execute CallBackFromAndroid " + "x".repeat(6000) + "\n"
                    + "UnitySendMessage Execute CallBackFromAndroid " + "y".repeat(3000) + "\n", s.out.toString());
        }
    }

    /**
     * Closing the server's end ends the session: mClient and mGCView are cleared, mConnected is
     * false, the accelerometer listener is removed, and Unity gets CloudFinish.
     */
    @Test
    public void sessionEndsWhenTheServerCloses() throws Exception {
        try (Session s = new Session("t").connect()) {
            SensorManager sensors = (SensorManager) s.activity.getSystemService(Context.SENSOR_SERVICE);
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            s.activity.enableAccelerometerControl(true);
            s.client.close();
            s.waitUntil(() -> s.activity.mClient == null);
            // Idling longer shows that no further line reaches Unity after CloudFinish.
            s.idle(200);
            assertEquals("UnitySendMessage Execute CallBackFromAndroid CloudFinish\n", s.out.toString());
            assertFalse(s.activity.mConnected);
            assertNull(s.activity.mGCView);
            assertFalse(shadowOf(sensors).hasListener(s.activity.mAccelerometerGamepad));
        }
    }

    /**
     * The port comes from a socket that is closed again at once, so the connect is expected to
     * find nothing listening. After the failure, Unity has CloudFinish and the progress dialog is
     * gone; a new session then connects and sends keys, and the output still holds a single
     * CloudFinish.
     */
    @Test
    public void failedConnectionEndsForUnityAndTheNextSessionWorks() throws Exception {
        try (Session s = new Session()) {
            int port;
            try (ServerSocket unused = new ServerSocket(0)) {
                port = unused.getLocalPort();
            }
            s.activity.startClient("localhost", port, "t");
            s.waitUntil(() -> s.activity.mClient == null && s.out.toString().contains("CloudFinish"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // start needs the previous listener's local socket name to be free again.
            Session.listenerGone();
            s.start("t2");
            s.connect().key(KeyEvent.KEYCODE_SEARCH);
            assertEquals(List.of("gc_send_input 20 1", "gc_send_input 20 0"), s.sent());
            assertEquals("UnitySendMessage Execute CallBackFromAndroid CloudFinish\n", s.out.toString());
        }
    }

    /**
     * The first two items send 20 and then 19, each as a press and release. The app_name item asks
     * first, and only its positive button ends the client.
     */
    @Test
    public void menuPauseAndExitItems() throws Exception {
        try (Session s = new Session("t").connect()) {
            s.menu(R.string.com_unicon_ltd_konect_sdk_confirm_quit_popup_title);
            s.menu(R.string.com_unicon_ltd_konect_sdk_confirm_quit_popup_message);
            Thread.sleep(200);
            assertEquals(List.of("gc_send_input 20 1", "gc_send_input 20 0", "gc_send_input 19 1", "gc_send_input 19 0"), s.sent());

            s.menu(R.string.app_name);
            Session.click(AlertDialog.BUTTON_NEGATIVE);
            assertTrue(s.activity.mConnected);
            s.menu(R.string.app_name);
            Session.click(AlertDialog.BUTTON_POSITIVE);
            assertNull(s.activity.mClient);
            assertFalse(s.activity.mConnected);
        }
    }
}
