/*
 * The example: does Unity's part of a session and no more. It builds GCClientActivity under
 * Robolectric, starts the game-server stand-in with a message file, calls startClient against
 * it, sends one application message once connected, and runs the main looper until the session
 * ends. Run by `mvn -Pexample test` (see README.md).
 */
package com.ralrerio.gcclient;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrerio.gcclient.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void session() throws Exception {
        byte[] messages = Files.readAllBytes(Paths.get(System.getProperty("messages", "stubs/server/messages.bin")));
        GameServer server = new GameServer(messages, 3000);
        server.start();

        GCClientActivity activity = Robolectric.buildActivity(GCClientActivity.class).setup().get();
        activity.startClient("localhost", server.getPort(), System.getProperty("token", "EXAMPLE-TOKEN"));
        boolean sent = false;
        while (activity.mClient != null) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.mConnected && !sent) {
                activity.ToGCSendApplicationMessage("hello from unity");
                sent = true;
            }
            Thread.sleep(20);
        }
        server.join();
        System.out.println("example: session ended");
    }
}
