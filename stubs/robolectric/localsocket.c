/*
 * The native part of ShadowLocalSocketImpl, the stand-in for the host's local sockets under
 * Robolectric: real AF_UNIX stream sockets in the abstract namespace. Each call returns its
 * result, or -errno on failure.
 */
#include <errno.h>
#include <jni.h>
#include <stddef.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_ralrerio_gcclient_shadows_ShadowLocalSocketImpl_##name

static int result(int r)
{
    return r < 0 ? -errno : r;
}

FN(jint, nativeSocket)(JNIEnv *env, jclass c)
{
    return result(socket(AF_UNIX, SOCK_STREAM, 0));
}

FN(jint, nativeBind)(JNIEnv *env, jclass c, jint fd, jstring name)
{
    struct sockaddr_un addr = {0};
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    size_t len = strlen(n);
    int r = -ENAMETOOLONG;

    addr.sun_family = AF_UNIX;
    if (len < sizeof(addr.sun_path) - 1) {
        memcpy(addr.sun_path + 1, n, len);
        r = result(bind(fd, (struct sockaddr *)&addr, offsetof(struct sockaddr_un, sun_path) + 1 + len));
    }
    (*env)->ReleaseStringUTFChars(env, name, n);
    return r;
}

FN(jint, nativeListen)(JNIEnv *env, jclass c, jint fd, jint backlog)
{
    return result(listen(fd, backlog));
}

FN(jint, nativeAccept)(JNIEnv *env, jclass c, jint fd)
{
    return result(accept(fd, NULL, NULL));
}

FN(jint, nativeRead)(JNIEnv *env, jclass c, jint fd, jbyteArray b, jint off, jint len)
{
    jbyte buf[8192];
    ssize_t n = read(fd, buf, len < (jint)sizeof(buf) ? len : (jint)sizeof(buf));
    if (n > 0)
        (*env)->SetByteArrayRegion(env, b, off, n, buf);
    return result(n);
}

FN(jint, nativeClose)(JNIEnv *env, jclass c, jint fd)
{
    return result(close(fd));
}
