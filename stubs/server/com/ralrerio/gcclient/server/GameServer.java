/*
 * Stand-in for the game server, which is not rebuilt here. It listens on a localhost port, takes
 * one client, prints the token line and every line it receives, sends the bytes of a message
 * file as they are, and closes the connection after a given delay.
 */
package com.ralrerio.gcclient.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class GameServer extends Thread {
    private final ServerSocket mServer;
    private final byte[] mMessages;
    private final long mCloseAfterMs;

    public GameServer(byte[] messages, long closeAfterMs) throws IOException {
        mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        mMessages = messages;
        mCloseAfterMs = closeAfterMs;
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    @Override
    public void run() {
        try (ServerSocket server = mServer; Socket client = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            System.out.println("server: token " + in.readLine());
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; )
                        System.out.println("server: got " + line);
                } catch (IOException e) {
                    // the connection closed
                }
            });
            reader.start();
            client.getOutputStream().write(mMessages);
            Thread.sleep(mCloseAfterMs);
            System.out.println("server: closing");
        } catch (IOException | InterruptedException e) {
            System.out.println("server: " + e);
        }
    }
}
