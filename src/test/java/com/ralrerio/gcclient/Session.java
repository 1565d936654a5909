package com.ralrerio.gcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.LocalServerSocket;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The test plays the game server: one session of GCClientActivity started through startClient. */
class Session implements AutoCloseable {
    final GCClientActivity activity = Robolectric.buildActivity(GCClientActivity.class).setup().get();
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    Socket client;

    /** Only the activity, with Unity's messages caught; start begins a session. */
    Session() {
        System.setOut(new PrintStream(out, true));
    }

    Session(String token) throws Exception {
        this();
        start(token);
    }

    void start(String token) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            activity.startClient("localhost", server.getLocalPort(), token);
            client = server.accept();
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; )
                    lines.add(line);
            } catch (Exception e) {
                // closed
            }
        }).start();
        assertEquals(token, lines.poll(5, TimeUnit.SECONDS));
        waitUntil(() -> activity.mGamepad.mRenderer != null);
    }

    /** Sends null-terminated messages in one write. */
    void send(String... messages) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String m : messages)
            b.append(m).append('\0');
        client.getOutputStream().write(b.toString().getBytes(StandardCharsets.UTF_8));
    }

    Session connect() throws Exception {
        send("c");
        waitUntil(() -> activity.mConnected);
        sent();
        return this;
    }

    void waitUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the main looper run briefly, as between frames. */
    void idle(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock of the main looper on, running what falls due. */
    void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Every line the server got, up to a marker the test sends now. */
    List<String> sent() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        GCClientActivity.gc_send_application_message("mark");
        List<String> got = new ArrayList<>();
        for (String line; !"gc_send_application_message mark".equals(line = lines.poll(5, TimeUnit.SECONDS)); ) {
            assertTrue("the server got no mark", line != null);
            got.add(line);
        }
        return got;
    }

    /**
     * A touch as the window hands it on; each pointer is {id, x, y, pressure in percent}, x and y
     * in the view's coordinates, to which the view's position in the window is added.
     */
    void touch(int action, int[]... pointers) {
        int[] view = new int[2];
        activity.mGCView.getLocationInWindow(view);
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = pointers[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][1] + view[0];
            coords[i].y = pointers[i][2] + view[1];
            coords[i].pressure = pointers[i][3] / 100f;
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, pointers.length,
                props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** A press and release of one finger at x, y. */
    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, new int[] {0, x, y, 100});
        touch(MotionEvent.ACTION_UP, new int[] {0, x, y, 100});
    }

    void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() throws Exception {
        System.setOut(stdout);
        activity.exitClient(false);
        if (client != null)
            client.close();
        listenerGone();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the listener's name is free again, once its last socket is gone. */
    static void listenerGone() throws Exception {
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            try {
                new LocalServerSocket(LocalSocketListener.DEFAULT_LOCALSOCKET_NAME).close();
                break;
            } catch (java.io.IOException e) {
                // still bound
            }
        }
    }
}
