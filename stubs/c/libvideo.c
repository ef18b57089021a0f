/*
 * Stands in for the vendor's libVideo, the video SDK of the Wi-Fi HDMI transmitter behind
 * com.velmetec.videotrans.utils.LibVideo. It links to the stand-in device (stubs/java/standin/
 * device) at the Wi-Fi gateway the app sees, TCP port 9300, and queues what the device sends:
 * H.264 access units (Annex-B) and 16-bit PCM, which LibVideo polls, and the device state (video
 * size, frame and sample rates, phones, HDMI), of which an HDMI change is told to
 * LibVideo.onHdmiStateChange from the link thread. The wire is described in standin/device/Media.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/time.h>

#define PORT 9300
#define QUEUE 64
#define HELLO 0x01
#define ADDRESS 0x02
#define STATE 0x10
#define H264_I 0x60
#define PCM 0x08

typedef struct { unsigned char *data[QUEUE]; int len[QUEUE], type[QUEUE], head, count; } queue;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static queue video, pcm;
static JavaVM *jvm;
static jobject lib;
static jmethodID on_hdmi;
static pthread_t thread;
static volatile int running, sock = -1, connected, hdmi = 1, need_key = 1, stream_on = 1;
static volatile int width, height, fps, rate, phones, tcp_flag, wifi_level;
static char device[64];
static unsigned char hello[4 + 256];
static int hello_len;

static void clear(queue *q) {
    while (q->count > 0) {
        free(q->data[q->head]);
        q->head = (q->head + 1) % QUEUE;
        q->count--;
    }
}

/* Takes data; when full, the oldest entry goes. After a clear, video waits for an I unit. */
static void push(queue *q, unsigned char *data, int len, int type) {
    pthread_mutex_lock(&lock);
    if (!stream_on || (q == &video && need_key && type != H264_I)) {
        free(data);
    } else {
        if (q == &video) need_key = 0;
        if (q->count == QUEUE) {
            free(q->data[q->head]);
            q->head = (q->head + 1) % QUEUE;
            q->count--;
        }
        int tail = (q->head + q->count) % QUEUE;
        q->data[tail] = data;
        q->len[tail] = len;
        q->type[tail] = type;
        q->count++;
    }
    pthread_mutex_unlock(&lock);
}

static int pop(JNIEnv *env, queue *q, jbyteArray out, jbyteArray type, int offset) {
    int len = 0;
    pthread_mutex_lock(&lock);
    if (q->count > 0) {
        int cap = (*env)->GetArrayLength(env, out) - offset;
        len = q->len[q->head] < cap ? q->len[q->head] : cap;
        jbyte t = (jbyte) q->type[q->head];
        (*env)->SetByteArrayRegion(env, out, offset, len, (jbyte *) q->data[q->head]);
        (*env)->SetByteArrayRegion(env, type, 0, 1, &t);
        free(q->data[q->head]);
        q->head = (q->head + 1) % QUEUE;
        q->count--;
    }
    pthread_mutex_unlock(&lock);
    return len;
}

static int read_all(int s, void *buf, int len) {
    for (int got = 0, n; got < len; got += n) {
        if ((n = recv(s, (char *) buf + got, len - got, 0)) <= 0) return -1;
    }
    return 0;
}

static void send_message(int type, const unsigned char *body, int len) {
    unsigned char head[5] = {len >> 24, len >> 16, len >> 8, len, type};
    pthread_mutex_lock(&lock);
    if (sock >= 0) {
        send(sock, head, 5, MSG_NOSIGNAL);
        send(sock, body, len, MSG_NOSIGNAL);
    }
    pthread_mutex_unlock(&lock);
}

static int be32(const unsigned char *p) {
    return (int) ((unsigned) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]);
}

static void state(JNIEnv *env, const unsigned char *b) {
    width = be32(b);
    height = be32(b + 4);
    fps = be32(b + 8);
    rate = be32(b + 12);
    phones = be32(b + 16);
    int now = be32(b + 20);
    connected = 1;
    if (now != hdmi) {
        hdmi = now;
        (*env)->CallVoidMethod(env, lib, on_hdmi, now);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    }
}

/* Links to the device, says hello, then queues what comes until the link or the library ends. */
static void *link_thread(void *unused) {
    JNIEnv *env;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    while (running) {
        struct sockaddr_in addr = {.sin_family = AF_INET, .sin_port = htons(PORT)};
        int s = socket(AF_INET, SOCK_STREAM, 0);
        struct timeval wait = {1, 0}; /* bounds connect, so a close never waits long */
        setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &wait, sizeof wait);
        if (hello_len == 0 || inet_pton(AF_INET, device, &addr.sin_addr) != 1
                || connect(s, (struct sockaddr *) &addr, sizeof addr) != 0) {
            close(s);
            usleep(200000);
            continue;
        }
        pthread_mutex_lock(&lock);
        sock = s;
        pthread_mutex_unlock(&lock);
        send_message(HELLO, hello, hello_len);
        unsigned char head[5];
        while (running && read_all(s, head, 5) == 0) {
            int len = be32(head);
            unsigned char *body = malloc(len > 0 ? len : 1);
            if (read_all(s, body, len) != 0) {
                free(body);
                break;
            }
            if (head[4] == STATE && len >= 24) {
                state(env, body);
                free(body);
            } else {
                push(head[4] == PCM ? &pcm : &video, body, len, head[4]);
            }
        }
        pthread_mutex_lock(&lock);
        sock = -1;
        connected = 0;
        pthread_mutex_unlock(&lock);
        close(s);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_velmetec_videotrans_utils_LibVideo_##name

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

FN(jint, streamInit)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    clear(&video);
    clear(&pcm);
    need_key = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

FN(void, getStreamFrameThreadEnter)(JNIEnv *env, jobject thiz) {
    if (running) return;
    if (lib == NULL) {
        lib = (*env)->NewGlobalRef(env, thiz);
        on_hdmi = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onHdmiStateChange", "(I)V");
    }
    running = 1;
    pthread_create(&thread, NULL, link_thread, NULL);
}

/* The device is the Wi-Fi gateway, found as the app finds it; the hello carries the phone. */
FN(jint, connectHandshakeInit)(JNIEnv *env, jobject thiz, jbyteArray ip, jstring name, jint len) {
    jclass net = (*env)->FindClass(env, "com/blankj/utilcode/util/NetworkUtils");
    jmethodID gateway = net ? (*env)->GetStaticMethodID(env, net, "getGatewayByWifi", "()Ljava/lang/String;") : NULL;
    jstring gw = gateway ? (*env)->CallStaticObjectMethod(env, net, gateway) : NULL;
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (gw == NULL) return -1;
    const char *text = (*env)->GetStringUTFChars(env, gw, NULL);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    int n = len < 256 ? len : 256;
    pthread_mutex_lock(&lock);
    strncpy(device, text, sizeof device - 1);
    (*env)->GetByteArrayRegion(env, ip, 0, 4, (jbyte *) hello);
    memcpy(hello + 4, chars, n);
    hello_len = 4 + n;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    (*env)->ReleaseStringUTFChars(env, gw, text);
    return 0;
}

FN(void, updateIp)(JNIEnv *env, jobject thiz, jbyteArray ip) {
    unsigned char b[4];
    (*env)->GetByteArrayRegion(env, ip, 0, 4, (jbyte *) b);
    pthread_mutex_lock(&lock);
    memcpy(hello, b, 4);
    pthread_mutex_unlock(&lock);
    send_message(ADDRESS, b, 4);
}

/* Nothing here blocks a reader: the polls return at once. */
FN(void, getStreamFrameForceExit)(JNIEnv *env, jobject thiz) {
}

FN(jint, closeAllHandShake)(JNIEnv *env, jobject thiz, jint tcpType) {
    if (!running) return 0;
    running = 0;
    pthread_mutex_lock(&lock);
    if (sock >= 0) shutdown(sock, SHUT_RDWR);
    pthread_mutex_unlock(&lock);
    pthread_join(thread, NULL);
    return Java_com_velmetec_videotrans_utils_LibVideo_streamInit(env, thiz);
}

FN(jint, getStreamFrame)(JNIEnv *env, jobject thiz, jbyteArray out, jbyteArray type, jint offset) {
    return pop(env, &video, out, type, offset);
}

FN(jint, getStreamPcm)(JNIEnv *env, jobject thiz, jbyteArray out, jbyteArray type) {
    return pop(env, &pcm, out, type, 0);
}

FN(jint, clearStreamBuffer)(JNIEnv *env, jobject thiz) {
    return Java_com_velmetec_videotrans_utils_LibVideo_streamInit(env, thiz);
}

FN(jint, setStreamStatus)(JNIEnv *env, jobject thiz, jint on) {
    stream_on = on;
    return 0;
}

FN(void, configTcpFlag)(JNIEnv *env, jobject thiz, jint flag) {
    tcp_flag = flag;
}

FN(void, setWifiSingleLevel)(JNIEnv *env, jobject thiz, jint level) {
    wifi_level = level;
}

FN(jint, getConnectStatus)(JNIEnv *env, jobject thiz) { return connected; }
FN(jint, getHdmiStatus)(JNIEnv *env, jobject thiz) { return hdmi; }
FN(jint, machineConnected)(JNIEnv *env, jobject thiz) { return phones; }
FN(jint, getVideoWidth)(JNIEnv *env, jobject thiz) { return width; }
FN(jint, getVideoHeight)(JNIEnv *env, jobject thiz) { return height; }
FN(jint, getVideoFrameRate)(JNIEnv *env, jobject thiz) { return fps; }
FN(jint, getAudioSampleRate)(JNIEnv *env, jobject thiz) { return rate; }
