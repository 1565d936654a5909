/*
 * Runs one remote game-client session on Android. startClient hands the server address and token
 * to a native library, then a background thread runs the native connect-and-receive loop; when
 * that loop ends, the thread posts exitClient to the UI thread. Keys, touches, menu choices and
 * hardware gamepad events become input codes sent through native calls. Input only goes out while
 * mConnected is set by clientConnectedCallback and mSessionEnded is still clear. Messages from the
 * server can change the input setup, offer a client update, or be passed to Unity's
 * CallBackFromAndroid.
 */
package com.ralrerio.gcclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import com.prime31.InAppBilling.R;
import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that owns the session state. Most methods run on the UI thread, but the native thread,
 * the unplug poller and the pause-release timer also reach into it.
 */
public class GCClientActivity extends Activity {
    private final static String TAG = "GCClient";
    private static final int BACKGROUND_IDLE_TIMEOUT = 120000; // 2 minutes

    /**
     * Only removeStartingDialog dismisses and clears this dialog, and every dialog-showing and
     * connect path calls it first.
     */
    private ProgressDialog mStartingDialog = null;

    protected GCClientBufferView mGCView = null;
    protected GCClientNativeThread mClient = null;
    protected OnScreenGamepad mGamepad = null;
    protected AccelerometerGamepad mAccelerometerGamepad = null;
    private TouchHandler mTouchHandler = null;
    private volatile GamepadUnplugPoller mUnplugPoller = null;
    /**
     * Set by clientConnectedCallback and cleared by closeClient; sendAxis drops input while it is
     * false.
     */
    protected boolean mConnected = false;
    /**
     * Guards exitClient so closeClient runs once per session; startClient resets it.
     */
    private boolean mSessionEnded = false;
    /**
     * Chosen from the security token prefix in startClient; it also makes INPUTCONFIG messages
     * trigger a redraw.
     */
    private boolean mInputOnly = false;
    /**
     * Maps Android input device ids to GamepadDevice state. It exists only on API 12+, where
     * startClient creates it, and the gamepad dispatchers check the same API level before using
     * it.
     */
    private SparseArray<GamepadDevice> mGamepadDevices;
    private Timer mBackgroundedIdleTimer = null;


    /**
     * Background thread that spots unplugged gamepads by checking every second whether each
     * registered Android device id still appears in InputDevice.getDeviceIds().
     */
    private class GamepadUnplugPoller extends Thread {
        @Override
        public void run() {
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_BACKGROUND);

            // numDevices changes only when a device is removed, so the thread ends once the map is
            // empty, or once closeClient drops it; getGamepadDevice starts a new poller when the
            // next pad appears. It holds the activity's lock while it reads the map, as
            // getGamepadDevice does on the UI thread.
            int numDevices = mGamepadDevices.size();
            while (numDevices > 0 && mUnplugPoller == this) {
                synchronized (GCClientActivity.this) {
                    for (int i = 0; i < mGamepadDevices.size(); i++) {
                        int deviceId = mGamepadDevices.keyAt(i);
                        int devs[] = InputDevice.getDeviceIds();

                        boolean found = false;
                        for (int n = 0; n < devs.length; n++) {
                            if (devs[n] == deviceId) {
                                found = true;
                                break;
                            }
                        }

                        if (found == false) {
                            GamepadDevice state = mGamepadDevices.get(deviceId);
                            // The server is told the id this client assigned to the pad
                            // (getGCDeviceId), not the Android device id.
                            gc_send_device_unplugged(state.getGCDeviceId());
                            mGamepadDevices.delete(deviceId);
                            numDevices = mGamepadDevices.size();
                        }
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Runs the native client loop off the UI thread and hands control back to the activity when
     * the loop returns.
     */
    public class GCClientNativeThread extends Thread {
        private GCClientActivity mParent;

        GCClientNativeThread (GCClientActivity parent) {
            mParent = parent;

            // The library is loaded while the thread object is built, on the caller's thread, so
            // startClient can make its native gc_set_* calls before start() is called.
            System.loadLibrary("gcclient");
        }

        @Override
        public void run() {
            // gc_receiver runs only when gc_create returns 0. On any other result, or when the
            // connection closes, the code falls through to the exit callback below.
            int result = gc_create();
            if (result == 0)
                try {
                    gc_receiver(); // This function will not return until the
                    // connection is closed.
                } catch (Exception e) {
                    System.out.println(e);
                }
            class Callback implements Runnable {
                public GCClientActivity parent;
                public void run()
                    //The widgets are not thread safe, so call a function in its UI Thread to update the screen.
                {
                    parent.exitClient(true);
                }
            }
            Callback cb = new Callback();
            cb.parent = mParent;
            // Always posted, whether the session failed to start, ended normally or threw, so each
            // native session ends with exitClient(true) on the UI thread.
            mParent.runOnUiThread(cb);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //-------------JNI function declarations-----------------------------------

    private static native void gc_set_server_address(String hostname, int port);
    private static native void gc_set_security_token(String security_token);

    private static native int gc_get_server_side_close_reason();
    private static native int gc_get_server_side_close_key();

    protected native static boolean gc_send_input (int keycode, int value);
    protected native static boolean gc_send_multitouch_move (int touch_id, int x, int y, int pressure);
    protected native static boolean gc_send_screen_position (int left, int top, int width, int height);
    protected native static boolean gc_send_device_plugged (int device_id, String device_name, int num_axes);
    protected native static void gc_send_device_unplugged (int device_id);
    protected native static boolean gc_send_device_axis (int device_id, int axis_id, int axis_value);
    protected native static void gc_set_touch_input_name (String inputName);
    protected native static boolean gc_set_localsocket_name (String name);
    protected native static boolean gc_send_application_message (String message);

    private native static int gc_create();
    private native static void gc_receiver();
    private native static void gc_stop();
    private native static void gc_destroy();

    private native static int gc_start_client();
    private native static void gc_stop_client();

    /**
     * Starts a new session: resets per-session state, then configures and starts the native
     * thread. It does not wait for the connection; clientConnectedCallback later sets mConnected.
     */
    public void startClient (String server_address, int server_port, String security_token) {
        mClient = null;
        mGamepad = null;
        mTouchHandler = null;
        mAccelerometerGamepad = null;
        mSessionEnded = false;
        mConnected = false;
        // A token starting with "INPUTONLY:" switches the session to input-only mode; the full
        // token, prefix included, is still passed to gc_set_security_token.
        if (security_token.startsWith("INPUTONLY:")) {
            mInputOnly = true;
        } else {
            mInputOnly = false;
        }

        LocalSocketListener localSocketListener;
        // The local socket listener is started before the native thread exists.
        localSocketListener = new LocalSocketListener(this);
        localSocketListener.start();

        // Built before the gc_set_* calls below because its constructor loads the native library
        // that those calls need.
        mClient = new GCClientNativeThread(this);

        Log.d("gc_", "gc_set_server_address : " + server_address +
                ": port = " + server_port);
        gc_set_server_address(server_address, server_port);

        Log.d("gc_", "gc_set_security_token");
        gc_set_security_token(security_token);

        // Each session shows a new view, with its own renderer and on-screen gamepad, before the
        // touch handler is given the gamepad.
        setContentView(R.layout.gcclient);
        mGCView = (GCClientBufferView) findViewById(R.id.gcview);
        if (mInputOnly == true)
            mGamepad = new OSGInputOnly(this, mGCView);
        else
            mGamepad = new OSGClient(this, mGCView);
        mGCView.startRenderer();
        mGCView.addGamepadRenderable(mGamepad);
        mStartingDialog = ProgressDialog.show(this, "", "Connecting...");

        mTouchHandler = new TouchHandler(this, mGamepad);
        // Started only after the address and token are set, so the native gc_create inside run()
        // sees them.
        mClient.start();

        if (mInputOnly == true) {
            mTouchHandler.setInputOnly(true);
            if (mGamepad != null)
                mGamepad.setFadeOutTime(0);
        }

        if (Build.VERSION.SDK_INT>=12) {
            synchronized (this) {
                mGamepadDevices = new SparseArray<GamepadDevice>();
            }
        }
    }

    /**
     * Tears down the native client, accelerometer control and render view. Dropping the unplug
     * poller reference ends that thread within a second.
     */
    public void closeClient() {
        if (mClient != null)
            gc_stop();

        mConnected = false;

        if (mAccelerometerGamepad != null)
            mAccelerometerGamepad.end();

        if (mClient != null) {
            gc_stop();
            gc_destroy();
            mClient = null;
        }

        if (mGCView != null) {
            mGCView.exitView();
            mGCView = null;
        }

        mUnplugPoller = null;
    }

    public void finishClient() {
        finish();
        Process.killProcess(Process.myPid());
    }

    /**
     * Runs closeClient only once per session, however many paths (the native thread callback,
     * dialogs) call it.
     */
    public void exitClient(boolean showClosedDialog) {
        Log.d("gcclient", "exitclient");
        removeStartingDialog();

        if (mSessionEnded == false) {
            mSessionEnded = true;
            closeClient();
        }
    }

    /**
     * Goes through sendAxis, so nothing is sent and false is logged while disconnected or after
     * the session ended.
     */
    public void sendButton(int keycode, int value) {
        boolean ret = sendAxis(keycode, value);
        Log.d("gcclient", "sendButton keycode = " + keycode + " : value = " + value +
                " : success = " + ret);
    }

    public void ToGCSendApplicationMessage(String message) {
        Log.d("gcclient", "sendMessage message = " + message);
        // Sent as is, with no check of mConnected or mSessionEnded.
        gc_send_application_message(message);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = true;

        // Gamepad and joystick keys are handled in dispatchKeyEvent. Returning true here stops
        // them from also reaching the default key handling.
        if (Build.VERSION.SDK_INT>=12) {
            int inputsource = event.getSource();
            if (((inputsource & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK) ||
                    ((inputsource & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) ||
                    ((inputsource & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
                // These are joystick/gamepad events but we don't handle them here
                // Ignore them.
                return retval;
            }
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                // Search becomes a press of the menu button code; onKeyUp sends the matching
                // release with value 0.
                if (mGCView != null)
                    sendAxis(GCClientAxes.GC_AXIS_MENU_BUTTON, 1);
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back is forwarded as the back button code and always consumed (retval stays
                // true), so it never closes the activity through the default Back handling, even
                // when mGCView is null.
                if (mGCView != null)
                    sendAxis(GCClientAxes.GC_AXIS_BACK_BUTTON, 1);
                break;

            default:
                retval = super.onKeyDown(keyCode, event);
        }
        return retval;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean retval = true;

        if (Build.VERSION.SDK_INT>=12) {
            int inputsource = event.getSource();
            if (((inputsource & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK) ||
                    ((inputsource & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) ||
                    ((inputsource & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
                // These are joystick/gamepad events but we don't handle them here
                // Ignore them.
                return retval;
            }
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                if (mGCView != null)
                    sendAxis(GCClientAxes.GC_AXIS_MENU_BUTTON, 0);
                break;
            case KeyEvent.KEYCODE_BACK:
                if (mGCView != null)
                    sendAxis(GCClientAxes.GC_AXIS_BACK_BUTTON, 0);
                break;

            default:
                retval = super.onKeyUp(keyCode, event);
        }
        return retval;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int touchResult = 0;
        int action = e.getAction();

        if (mTouchHandler == null)
            return false;

        // The window hands touches on in its own coordinates; the gamepad and the picture use
        // the view's, which sits below the action bar.
        if (mGCView != null) {
            int[] location = new int[2];
            mGCView.getLocationInWindow(location);
            e.offsetLocation(-location[0], -location[1]);
        }

        // ACTION_MASK strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match for any finger. Other actions, such as cancel, return false.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchResult = mTouchHandler.onActionDown(e);
                break;

            case MotionEvent.ACTION_MOVE:
                touchResult = mTouchHandler.onActionMove(e);
                break;

            case MotionEvent.ACTION_UP:
                touchResult = mTouchHandler.onActionUp(e);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                touchResult = mTouchHandler.onActionPointerDown(e);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                touchResult = mTouchHandler.onActionPointerUp(e);
                break;

            default:
                return false;
        }

        // A touch on the gamepad asks for a redraw
        if (touchResult == TouchHandler.TOUCH_GAMEPAD_ITEM) {
            renderCallback();
        }

        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (Build.VERSION.SDK_INT>=12) {
            // Only joystick-class ACTION_MOVE events are passed to the pad state; every event,
            // including those, still goes on to the default dispatch.
            if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) !=
                    InputDevice.SOURCE_CLASS_JOYSTICK ||
                    event.getAction() != MotionEvent.ACTION_MOVE) {
                // Ignore non joystick events
                return super.dispatchGenericMotionEvent(event);
            }

            GamepadDevice state = getGamepadDevice(event);
            if (state != null) {
                state.onJoystickMotion(event);
            }
        }

        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (Build.VERSION.SDK_INT>=12) {
            if ((event.getSource() & InputDevice.SOURCE_GAMEPAD)
                    != InputDevice.SOURCE_GAMEPAD) {
                // Ignore non gamepad events
                return super.dispatchKeyEvent(event);
            }

            // Key-down and key-up events reach the pad state; both still pass on to the default
            // dispatch, where onKeyDown and onKeyUp consume them.
            GamepadDevice state = getGamepadDevice(event);
            if (state != null) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        state.onKeyDown(event);
                        break;
                    case KeyEvent.ACTION_UP:
                        state.onKeyUp(event);
                        break;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns the state for the event's device and registers it on first sight. A device the event
     * can't resolve (getDevice() null) yields null, and callers skip it.
     */
    public synchronized GamepadDevice getGamepadDevice(InputEvent event) {
        GamepadDevice state = null;
        int deviceId = event.getDeviceId();
        state = mGamepadDevices.get(deviceId);
        if (state == null) {
            InputDevice device = event.getDevice();
            if (device == null) {
                return null;
            }
            state = new GamepadDevice(device, this);

            // Ids sent to the server follow the highest id still in use: the first pad gets 1, a
            // second pad gets 2, and a pad plugged after the first is unplugged gets 3.
            int gcDeviceId = 0;
            for (int i = 0; i < mGamepadDevices.size(); i++)
                gcDeviceId = Math.max(gcDeviceId, mGamepadDevices.valueAt(i).getGCDeviceId());
            state.setGCDeviceId(gcDeviceId + 1);
            mGamepadDevices.put(deviceId, state);

            // The server learns about a pad only when its first event arrives, not when it is
            // physically connected.
            gc_send_device_plugged(state.getGCDeviceId(), device.getName(),
                    state.getAxisCount());

            // The poller thread ends once the map empties, so a new one is started whenever a pad
            // is added and no poller is running.
            if (mUnplugPoller == null || !mUnplugPoller.isAlive()) {
                mUnplugPoller = new GamepadUnplugPoller();
                mUnplugPoller.start();
            }
        }
        return state;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false when the item is missing suppresses the menu.
        MenuItem item = menu.findItem(jp.co.broadmedia.zoidsmh.R.string.com_unicon_ltd_konect_sdk_confirm_quit_popup_button_negative);

        if(item == null)
            return false;
        GCClientConfig config = new GCClientConfig(this);

        // The title names the mode that toggling would switch to: "Touchpad" while the gamepad is
        // on, "Gamepad" while it is off.
        if(config.getGamepadEnabled())
            item.setTitle("Touchpad");
        else
            item.setTitle("Gamepad");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {


            case jp.co.broadmedia.zoidsmh.R.string.com_unicon_ltd_konect_sdk_confirm_quit_popup_title:
                if (mGCView != null) {
                    // Sends a full press and release of the menu button code at once, like
                    // pressing and releasing Search.
                    sendAxis(GCClientAxes.GC_AXIS_MENU_BUTTON, 1);
                    sendAxis(GCClientAxes.GC_AXIS_MENU_BUTTON, 0);
                }
                break;

            case jp.co.broadmedia.zoidsmh.R.string.com_unicon_ltd_konect_sdk_confirm_quit_popup_message:
                sendPauseToGame();
                break;

            case jp.co.broadmedia.zoidsmh.R.string.com_unicon_ltd_konect_sdk_confirm_quit_popup_button_negative: {
                GCClientConfig config = new GCClientConfig(this);
                // toggleGamepad returns the new state, which picks one of two toast messages.
                // onConfigUpdated runs first so the input handlers match the new setting.
                boolean ison = config.toggleGamepad();
                onConfigUpdated();

                Toast toast = Toast.makeText(this, ison ? R.string.gamepad_on : R.string.gamepad_off, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
            break;

            case jp.co.broadmedia.zoidsmh.R.string.com_unicon_ltd_konect_sdk_confirm_quit_popup_button_positive: {
                GCClientConfig config = new GCClientConfig(this);
                config.configDialog();
            }
            break;
            case jp.co.broadmedia.zoidsmh.R.string.app_name:
                exitClientDialog();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Opens url in an external viewer only if it starts with "http", and returns whether it did.
     */
    protected boolean openBrowser(String url, String message)
    {
        // Check that the link begins with http before opening.
        boolean retval = false;
        if (url != null && url.startsWith("http"))
        {
            if (message != null && message.length() > 0)
            {
                if (url.indexOf("?") > 0)
                    url = url + "&code=" + message;
                else
                    url = url + "?code=" + message;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            retval = true;
        }
        return retval;
    }

    /**
     * The single gate for button and axis input. It returns true whenever the send was attempted
     * and ignores the native call's own return value.
     */
    private boolean sendAxis(int index, int value) {
        boolean retval = false;
        if (mConnected == true && mSessionEnded == false) {
            gc_send_input(index, value);
            retval = true;
        }
        return retval;
    }

    private void sendPauseToGame() {
        // The release is scheduled only if the press was sent. The release also goes through
        // sendAxis, so it is dropped if the session ends within the 100 ms.
        if (sendAxis(GCClientAxes.GC_AXIS_PAUSE_BUTTON, 1)) {
            // Release the pause button after a 100 ms "button push".
            new Timer("PauseButtonReleaseTimer", true).schedule(new TimerTask() {
                @Override
                public void run() {
                    sendAxis(GCClientAxes.GC_AXIS_PAUSE_BUTTON, 0);
                }
            }, 100);
        }
    }

    /**
     * Applies a "+"-separated list of input methods from the server. For example,
     * "gamepad_stick+touch" enables the gamepad with the stick layout and turns touch on. It
     * returns false without changing the config for a null list or any unknown token.
     */
    private boolean handleTabletInputMethod(String inputmethods) {
        boolean retval = false;
        String[] strings;
        try {
            // The bracket class makes the plus sign literal; split on a null string throws the
            // NullPointerException caught below.
            strings = inputmethods.split("[+]");
        } catch (java.lang.NullPointerException npe) {
            return retval;
        }
        GCClientConfig config = new GCClientConfig(this);
        boolean gamepad_enabled = false;
        boolean touch_enabled = false;
        OnScreenGamepad.GamepadType gamepad_type = OnScreenGamepad.GamepadType.GAMEPAD_DPAD;

        // When several gamepad tokens are given, the last one sets gamepad_type.
        for (int i = 0; i < strings.length; i++) {
            if (strings[i].equals("gamepad")) {        // on screen gamepad
                gamepad_enabled = true;
                gamepad_type = OnScreenGamepad.GamepadType.GAMEPAD_DPAD;
            } else if (strings[i].equals("gamepad_dpad")) {
                gamepad_enabled = true;
                gamepad_type = OnScreenGamepad.GamepadType.GAMEPAD_DPAD;
            } else if (strings[i].equals("gamepad_stick")) {
                gamepad_enabled = true;
                gamepad_type = OnScreenGamepad.GamepadType.GAMEPAD_STICK;
            } else if (strings[i].equals("gamepad_stick_dpad")) {
                gamepad_enabled = true;
                gamepad_type = OnScreenGamepad.GamepadType.GAMEPAD_STICK_DPAD;
            } else if (strings[i].equals("touch")) {    // touch
                touch_enabled = true;
            } else {
                // Unknown input method, leave the configuration unchanged
                return retval;
            }
        }

        if (gamepad_enabled == true) {
            config.setGamepad(true);
            // The layout goes only to a live on-screen gamepad, while the enable flags are stored
            // in the config.
            if (mGamepad != null) {
                mGamepad.setGamepadType(gamepad_type);
            }
            if (touch_enabled == true) {
                config.setTouchEnabled(true);
            } else {
                config.setTouchEnabled(false);
            }
        } else {
            config.setGamepad(false);
        }

        onConfigUpdated();
        retval = true;
        return retval;
    }

    /**
     * Creates the accelerometer gamepad lazily and reuses it: disabling ends it, and re-enabling
     * calls start() on the same instance.
     */
    protected void enableAccelerometerControl(boolean enable) {
        if (enable) {
            if (mAccelerometerGamepad == null)
                mAccelerometerGamepad = new AccelerometerGamepad(this);
            mAccelerometerGamepad.start();
        } else if (mAccelerometerGamepad != null) {
            mAccelerometerGamepad.end();
        }
    }

    public void updateDialog(final String url)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Client Update");
        builder.setMessage("This version of client is outdated. Please update your client.");
        builder.setIcon(R.drawable.ic_launcher);

        // Update opens the link and ends the session; Cancel or Back only closes the dialog and
        // the session goes on.
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                openBrowser(url, null);
                dialog.dismiss();
                exitClient(false);
            }
        });
        builder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.setOwnerActivity(this);
        alert.show();
    }

    protected void errorDialog(String dialog_header, String dialog_message) {
        removeStartingDialog();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dialog_header);
        builder.setMessage(dialog_message);
        builder.setIcon(R.drawable.ic_launcher);

        // Both OK and dismissing with Back end the session, so an error dialog always closes the
        // client.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                exitClient(false);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                exitClient(false);
            }
        });
        AlertDialog alert = builder.create();
        alert.setOwnerActivity(this);
        alert.show();
    }

    private void exitClientDialog() {
        removeStartingDialog();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit");
        builder.setMessage(
                "Do you want to close the gaming client?");
        builder.setIcon(R.drawable.ic_launcher);

        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                exitClient(false);
            }
        });
        builder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.setOwnerActivity(this);
        alert.show();
    }

    protected void informationDialog(String dialog_header, String dialog_message, final boolean exitAfter) {
        removeStartingDialog();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dialog_header);
        builder.setMessage(dialog_message);
        builder.setIcon(R.drawable.ic_launcher);

        // When exitAfter is set, closing the dialog either way calls finishClient, which also
        // kills the process.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                if( exitAfter == true)
                    finishClient();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if( exitAfter == true)
                    finishClient();
            }
        });
        AlertDialog alert = builder.create();
        alert.setOwnerActivity(this);
        alert.show();
    }

    protected void removeStartingDialog()
    {
        if (mStartingDialog != null)
        {
            mStartingDialog.dismiss();
            mStartingDialog = null;
        }
    }

    /**
     * Handles a text message from the server. The first character is always dropped before
     * matching, and len only serves to ignore empty messages.
     */
    protected void applicationMessageCallback(String msg, int len) {
        if (len == 0)
            return;
        msg = msg.substring(1); // skip the first character
        // The catch swallows any failure here, such as the index error split gives when nothing
        // follows a prefix, so a bad message is silently ignored.
        try {
            if (msg.matches("^CLIENTUPDATE-URL:.*"))
            {
                String urlstr = msg.split("CLIENTUPDATE-URL:")[1];
                if (urlstr.length() != 0)
                {
                    updateDialog(urlstr);
                }
            }
            else if (msg.matches("^TABLETINPUTMETHOD:.*"))
            {
                String inputmethods = msg.split("TABLETINPUTMETHOD:")[1];
                if (inputmethods.length() != 0) {
                    handleTabletInputMethod(inputmethods);
                }
            }
            else if (msg.startsWith("INPUTCONFIG:")) {
                // Input config messages are used only by the on-screen gamepad
                if (mGamepad != null)
                {
                    mGamepad.inputconfigReceived(msg);
                    // In input-only mode a new input config forces a redraw.
                    if (mInputOnly == true)
                        renderCallback();
                }
            }
            else
            {
                // Any message not matched above goes to the Unity object "Execute" as a
                // CallBackFromAndroid call, with the first character already removed.
                UnityPlayer.UnitySendMessage("Execute", "CallBackFromAndroid", msg);
            }
        } catch (Exception e) {

        }
    }

    protected void badConnectionCallback() {
        Log.e(TAG, "Bad Connectivity");
    }

    /**
     * Clears the starting dialog and opens the sendAxis gate, so input from this point on is
     * forwarded.
     */
    protected void clientConnectedCallback() {
        removeStartingDialog();
        mConnected = true;
    }

    /**
     * Brings the live input handlers into line with the stored config. Called after every config
     * change made here.
     */
    protected void onConfigUpdated()
    {
        GCClientConfig config = new GCClientConfig(this);
        if (mTouchHandler != null) {
            // Touch is turned off only when the gamepad is on and touch is off; every other mix
            // enables touch.
            if ((config.getGamepadEnabled() == true) &&
                    (config.getTouchEnabled() == false)) {
                mTouchHandler.setTouchEnabled(false);
            } else {
                mTouchHandler.setTouchEnabled(true);
                if (!config.isTouchpadModeDialogDisplayed()) {
                    // Show the touchpad mode information dialog only once
                    informationDialog("Touchpad mode",
                            "This is the touchpad mode. You can control an on-screen cursor with your finger and tap items under the cursor.",
                            false);
                    // The stored flag means the touchpad explanation appears once, not on every
                    // config change.
                    config.setTouchpadModeDialogDisplayed(true);
                }
            }
        }
        if (mGamepad != null) {
            mGamepad.onConfigUpdated();
        }
        // The accelerometer is used only together with the gamepad, so disabling the gamepad also
        // ends accelerometer control.
        if ((config.getGamepadEnabled() == true) && (config.getAccelerometerControl() == true)) {
            enableAccelerometerControl(true);
        }
        else {
            enableAccelerometerControl(false);
        }
    }

    /**
     * Does nothing when no view exists, for example after closeClient has cleared mGCView.
     */
    protected void renderCallback() {
        if (mGCView != null)
            mGCView.requestRender();
    }
}
