/*
 * Stand-in for libgcclient, the native streaming core, which is not rebuilt here. It holds one
 * TCP connection to the game server (or its stand-in): gc_create connects and sends the token
 * as the first line (or, when it can't connect, closes the activity's local socket at once, as
 * the end of a session), gc_receiver copies every byte the server sends into the activity's local
 * socket, and each gc_send_* call writes one text line, its name and arguments.
 */
#include <jni.h>
#include <netdb.h>
#include <stddef.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define LOCALSOCKET_NAME "com.ralrerio.gcclient.communicate"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char host[256];
static int port;
static char *token;
static char *touch_name;
static int sock = -1;
static int receiving;

static char *dup_string(JNIEnv *env, jstring s)
{
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static int write_all(int fd, const char *buf, size_t len)
{
    while (len > 0) {
        ssize_t n = send(fd, buf, len, MSG_NOSIGNAL);
        if (n <= 0)
            return -1;
        buf += n;
        len -= n;
    }
    return 0;
}

/* Writes one line to the server; false without a connection. */
static jboolean send_line(const char *fmt, ...)
{
    char line[8192];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof(line) - 1, fmt, ap);
    va_end(ap);
    strcat(line, "\n");
    pthread_mutex_lock(&lock);
    jboolean ok = sock >= 0 && write_all(sock, line, strlen(line)) == 0;
    pthread_mutex_unlock(&lock);
    return ok;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_ralrerio_gcclient_GCClientActivity_##name

FN(void, gc_1set_1server_1address)(JNIEnv *env, jclass c, jstring hostname, jint p)
{
    const char *h = (*env)->GetStringUTFChars(env, hostname, NULL);
    snprintf(host, sizeof(host), "%s", h);
    (*env)->ReleaseStringUTFChars(env, hostname, h);
    port = p;
}

FN(void, gc_1set_1security_1token)(JNIEnv *env, jclass c, jstring t)
{
    free(token);
    token = dup_string(env, t);
}

/* The name is kept, so a connection made later still reports it. */
FN(void, gc_1set_1touch_1input_1name)(JNIEnv *env, jclass c, jstring name)
{
    pthread_mutex_lock(&lock);
    free(touch_name);
    touch_name = dup_string(env, name);
    pthread_mutex_unlock(&lock);
    send_line("gc_set_touch_input_name %s", touch_name);
}

/*
 * Connects to the activity's local socket, waiting while its listener starts; -1 if it never
 * listens. The abstract namespace takes a leading null byte.
 */
static int connect_local(void)
{
    struct sockaddr_un addr = {0};
    socklen_t len = offsetof(struct sockaddr_un, sun_path) + 1 + strlen(LOCALSOCKET_NAME);
    int local = socket(AF_UNIX, SOCK_STREAM, 0);
    int tries;

    addr.sun_family = AF_UNIX;
    memcpy(addr.sun_path + 1, LOCALSOCKET_NAME, strlen(LOCALSOCKET_NAME));
    for (tries = 0; connect(local, (struct sockaddr *)&addr, len) != 0; tries++) {
        if (tries == 100) {
            close(local);
            return -1;
        }
        usleep(20000);
    }
    return local;
}

/* A failed start still connects to the listener and closes, so the listener ends the session. */
static jint create_failed(void)
{
    int local = connect_local();
    if (local >= 0)
        close(local);
    return -1;
}

FN(jint, gc_1create)(JNIEnv *env, jclass c)
{
    struct addrinfo hints = {0}, *res, *ai;
    char service[16];
    int fd = -1;

    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0)
        return create_failed();
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        if (fd >= 0)
            close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    if (fd < 0)
        return create_failed();

    char name[1024] = "";
    pthread_mutex_lock(&lock);
    sock = fd;
    /* copied under the lock: gc_set_touch_input_name may replace it from another thread */
    if (touch_name)
        snprintf(name, sizeof(name), "%s", touch_name);
    pthread_mutex_unlock(&lock);
    send_line("%s", token ? token : "");
    if (name[0])
        send_line("gc_set_touch_input_name %s", name);
    return 0;
}

FN(void, gc_1receiver)(JNIEnv *env, jclass c)
{
    char buf[8192];
    int local, fd;
    ssize_t n;

    pthread_mutex_lock(&lock);
    fd = sock;
    receiving = 1;
    pthread_mutex_unlock(&lock);

    local = fd >= 0 ? connect_local() : -1;
    if (local >= 0) {
        while ((n = recv(fd, buf, sizeof(buf), 0)) > 0)
            if (write_all(local, buf, n) != 0)
                break;
        close(local);
    }
    pthread_mutex_lock(&lock);
    receiving = 0;
    if (sock >= 0 && sock == fd) {
        close(sock);
        sock = -1;
    }
    pthread_mutex_unlock(&lock);
}

FN(void, gc_1stop)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    if (sock >= 0)
        shutdown(sock, SHUT_RDWR);
    pthread_mutex_unlock(&lock);
}

/* The receiver closes the socket it reads; otherwise it is closed here. */
FN(void, gc_1destroy)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    if (sock >= 0 && !receiving) {
        close(sock);
        sock = -1;
    }
    pthread_mutex_unlock(&lock);
}

FN(jboolean, gc_1send_1input)(JNIEnv *env, jclass c, jint keycode, jint value)
{
    return send_line("gc_send_input %d %d", keycode, value);
}

FN(jboolean, gc_1send_1multitouch_1move)(JNIEnv *env, jclass c, jint id, jint x, jint y, jint pressure)
{
    return send_line("gc_send_multitouch_move %d %d %d %d", id, x, y, pressure);
}

FN(jboolean, gc_1send_1device_1plugged)(JNIEnv *env, jclass c, jint id, jstring name, jint axes)
{
    char *n = dup_string(env, name);
    jboolean ok = send_line("gc_send_device_plugged %d %s %d", id, n, axes);
    free(n);
    return ok;
}

FN(void, gc_1send_1device_1unplugged)(JNIEnv *env, jclass c, jint id)
{
    send_line("gc_send_device_unplugged %d", id);
}

FN(jboolean, gc_1send_1device_1axis)(JNIEnv *env, jclass c, jint id, jint axis, jint value)
{
    return send_line("gc_send_device_axis %d %d %d", id, axis, value);
}

FN(jboolean, gc_1send_1application_1message)(JNIEnv *env, jclass c, jstring message)
{
    char *m = dup_string(env, message);
    jboolean ok = send_line("gc_send_application_message %s", m);
    free(m);
    return ok;
}
