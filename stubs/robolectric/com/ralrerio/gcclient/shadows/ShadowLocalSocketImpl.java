/*
 * Stand-in for the host's local sockets, which Robolectric lacks (its LocalServerSocket fails at
 * once): a Robolectric shadow of android.net.LocalSocketImpl over real abstract-namespace AF_UNIX
 * stream sockets, made through a small JNI part (localsocket.c). Only what LocalServerSocket and
 * LocalSocketListener call is here.
 */
package com.ralrerio.gcclient.shadows;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;

/**
 * Each shadow holds one native descriptor in fd, -1 when none; accept fills the passed socket's
 * shadow.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    static {
        System.loadLibrary("localsocket");
    }

    private int fd = -1;

    private static native int nativeSocket();
    private static native int nativeBind(int fd, String name);
    private static native int nativeListen(int fd, int backlog);
    private static native int nativeAccept(int fd);
    private static native int nativeRead(int fd, byte[] b, int off, int len);
    private static native int nativeClose(int fd);

    private static int check(int result) throws IOException {
        if (result < 0)
            throw new IOException("local socket error " + -result);
        return result;
    }

    /**
     * sockType is ignored here, unlike Android, which creates a stream, datagram or seqpacket
     * socket according to it.
     */
    @Implementation
    protected void create(int sockType) throws IOException {
        if (fd < 0)
            fd = check(nativeSocket());
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        check(nativeBind(fd, endpoint.getName()));
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        check(nativeListen(fd, backlog));
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object s) throws IOException {
        ShadowLocalSocketImpl accepted = Shadow.extract(s);
        accepted.fd = check(nativeAccept(fd));
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = check(nativeRead(fd, b, off, len));
                return n == 0 ? -1 : n;
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (fd >= 0)
            nativeClose(fd);
        fd = -1;
    }
}
