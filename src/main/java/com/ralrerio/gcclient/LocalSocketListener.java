package com.ralrerio.gcclient;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Local socket listener that gets application platform messages.
 * 
 */
class LocalSocketListener extends Thread {

	/**
	 * The name of the abstract-namespace local socket. Only one connection is accepted.
	 */
	public static final String DEFAULT_LOCALSOCKET_NAME = "com.ralrerio.gcclient.communicate";
	public static final int LOCALSOCKET_MAX_MSG_LENGTH = 8192;

	private GCClientActivity mParent;
	private String mSocketName;
    
	public LocalSocketListener(GCClientActivity parent) {

		mParent = parent;
		mSocketName = DEFAULT_LOCALSOCKET_NAME;
	}

	public LocalSocketListener(GCClientActivity parent, String socket_name) {

		mParent = parent;
		mSocketName = socket_name;
	}

	/**
	 * Dispatches an application platform message by its first character.
	 * 
	 * @param msg
	 *            Application message
	 * @param length
	 *            message length
	 * @return boolean True when the message was recognized
	 */
	private boolean messageHandler(String msg, final int length) {

		Callback cb = null;

		// Empty messages are rejected. Otherwise the first character selects the handler, and 'r'
		// runs on this listener thread rather than the UI thread.
		if (msg.length() != 0) {
			switch (msg.charAt(0)) {
			case 'b':

				// Bad network connection status change
				cb = new Callback() {
					public void run() {
						mParent.badConnectionCallback();
					}
				};
				break;
			case 'a':
				cb = new Callback() {
					public void run() {
						parent.applicationMessageCallback(msg, length);
					}
				};
				break;
			case 'c':
				cb = new Callback() {
					public void run() {
						parent.clientConnectedCallback();
					}
				};
				break;
			case 'r':
				mParent.renderCallback();
				break;
			default:
				Log.d("GCClient", "Got uncomprehensible msg: " + msg);
				return false;
			}

			if (cb != null) {
				// Send callback
				cb.parent = mParent;
				mParent.runOnUiThread(cb);
			}

			return true;
		}

		return false;
	}

	public void run() {

		LocalServerSocket serverSocket = null;
		LocalSocket receiver = null;
		try {

			serverSocket = new LocalServerSocket(mSocketName);
			receiver = serverSocket.accept();

			if (receiver != null) {
				InputStream is_stream = receiver.getInputStream();
				byte[] buffer = new byte[LOCALSOCKET_MAX_MSG_LENGTH];
				int buffer_start = 0;
				int buffer_end = 0;

				while (true) {
					// When the buffer is full, the partial message at its end moves to the front,
					// to be finished by the next read. A single message longer than 8192 bytes
					// fills the buffer alone, so it is dropped and never delivered whole.
					if (buffer.length == buffer_end){
						System.arraycopy(buffer, buffer_start, buffer, 0, buffer_end - buffer_start);
						buffer_end = buffer_start == 0 ? 0 : buffer_end - buffer_start;
						buffer_start = 0;
					}
					
					//TODO: check how to resize buffer if left without space and there are still messages to process in it
				
					int readCount = is_stream.read(buffer, buffer_end, buffer.length - buffer_end);
					if (readCount == -1) {
						break; // Stream ended
					}

					buffer_end += readCount; // Read done

					// Split messages at null bytes and pass each one to messageHandler
					for (int i = buffer_start; i < buffer_end; i++) {
						// Messages end with a null byte. Bytes after the last terminator stay in
						// the buffer from buffer_start to buffer_end and are finished by the next
						// read.
						if (buffer[i] == '\0') {
							final int size = i - buffer_start;
							// An empty message, meaning two nulls in a row, is skipped.
							if (size == 0) {
								buffer_start = i + 1;
							}
							else {
								final String cmessage = new String(buffer, buffer_start, size);
								messageHandler(cmessage, size);
								// Check if message ended with \0, otherwise (continue)
								if (i >= buffer_end - 1) {
									buffer_start = 0;
									buffer_end = 0;
								}
								else {

									// Shift zero pointer to end of message
									buffer_start = i + 1;
								}
							}
						}
					}
				}
			}

			// Notify Unity that the stream has ended
			UnityPlayer.UnitySendMessage("Execute", "CallBackFromAndroid", "CloudFinish");

			// This is reached only when the stream ends normally. On an IOException the sockets
			// are closed below.
			receiver.close();
			serverSocket.close();
		}
		catch (IOException e) {
			Log.e("GCClient", "Socket error");
			try {
				if (receiver != null)
					receiver.close();
				if (serverSocket != null)
					serverSocket.close();
			}
			catch (IOException e2) {
			}
		}

		// The client exits on the UI thread whenever the listener stops, whether the stream ended
		// or an error occurred.
		Callback cb = new Callback() {
			public void run() {
				mParent.exitClient(true);
			}
		};
		// Send callback
		cb.parent = mParent;
		mParent.runOnUiThread(cb);
	}

	/** Runnable class object for calling main thread functions */
	class Callback implements Runnable
	{
		public GCClientActivity parent;

		public void run() { }
	}
}
