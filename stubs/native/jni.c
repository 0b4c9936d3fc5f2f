/*
 * Stand-in for the engine library that can't be had: the platform glue (jni.ApplicationGlue,
 * jni.MessageQueue, jni.MessageSender). A queue is bound to the looper it was set up on; a sender
 * delivers (what, arg1, arg2, receiver) messages to its callback on that looper through an
 * android.os.Handler.
 */
#include "common.h"
#include "jni_glue.h"

#include <stdlib.h>

static jobject g_assets;

EXPORT void JNICALL
Java_com_duanqu_qupai_jni_ApplicationGlue__1initialize(JNIEnv *env, jclass cls, jobject assets) {
    if (g_assets != NULL) (*env)->DeleteGlobalRef(env, g_assets);
    g_assets = assets != NULL ? (*env)->NewGlobalRef(env, assets) : NULL;
}

/* ---------------------------------------------------------------- MessageQueue */

EXPORT void JNICALL
Java_com_duanqu_qupai_jni_MessageQueue__1initialize(JNIEnv *env, jobject thiz) {
    message_queue *q = peer_new(env, thiz, sizeof(message_queue));
    /* runs on the queue's own looper thread */
    jclass looper = (*env)->FindClass(env, "android/os/Looper");
    jmethodID my = (*env)->GetStaticMethodID(env, looper, "myLooper", "()Landroid/os/Looper;");
    jobject l = (*env)->CallStaticObjectMethod(env, looper, my);
    q->looper = l != NULL ? (*env)->NewGlobalRef(env, l) : NULL;
    (*env)->DeleteLocalRef(env, looper);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_jni_MessageQueue__1release(JNIEnv *env, jobject thiz) {
    message_queue *q = peer_get(env, thiz);
    if (q == NULL) return;
    if (q->looper != NULL) (*env)->DeleteGlobalRef(env, q->looper);
    free(q);
    peer_set(env, thiz, NULL);
}

/* ---------------------------------------------------------------- MessageSender */

EXPORT void JNICALL
Java_com_duanqu_qupai_jni_MessageSender__1initialize(JNIEnv *env, jobject thiz, jobject mq,
                                                      jobject callback, jobject receiver) {
    message_sender *s = peer_new(env, thiz, sizeof(message_sender));
    message_queue *q = peer_get(env, mq);
    jclass handler = (*env)->FindClass(env, "android/os/Handler");
    jmethodID init = (*env)->GetMethodID(env, handler, "<init>",
                                         "(Landroid/os/Looper;Landroid/os/Handler$Callback;)V");
    jobject h = (*env)->NewObject(env, handler, init, q != NULL ? q->looper : NULL, callback);
    (*env)->DeleteLocalRef(env, handler);
    if (h == NULL) return;
    s->handler = (*env)->NewGlobalRef(env, h);
    s->receiver = receiver != NULL ? (*env)->NewWeakGlobalRef(env, receiver) : NULL;
}

void sender_post(JNIEnv *env, message_sender *s, int what, int arg1, int arg2) {
    if (s == NULL || s->handler == NULL) return;
    jobject receiver = s->receiver != NULL ? (*env)->NewLocalRef(env, s->receiver) : NULL;
    jclass handler = (*env)->FindClass(env, "android/os/Handler");
    jmethodID obtain = (*env)->GetMethodID(env, handler, "obtainMessage",
                                           "(IIILjava/lang/Object;)Landroid/os/Message;");
    jobject msg = (*env)->CallObjectMethod(env, s->handler, obtain, what, arg1, arg2, receiver);
    (*env)->DeleteLocalRef(env, handler);
    if (msg != NULL) {
        call_void(env, msg, "sendToTarget", "()V");
        (*env)->DeleteLocalRef(env, msg);
    }
    if (receiver != NULL) (*env)->DeleteLocalRef(env, receiver);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_jni_MessageSender__1sendMessage(JNIEnv *env, jobject thiz, jint what,
                                                       jint arg1, jint arg2) {
    sender_post(env, peer_get(env, thiz), what, arg1, arg2);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_jni_MessageSender__1release(JNIEnv *env, jobject thiz) {
    message_sender *s = peer_get(env, thiz);
    if (s == NULL) return;
    if (s->handler != NULL) (*env)->DeleteGlobalRef(env, s->handler);
    if (s->receiver != NULL) (*env)->DeleteWeakGlobalRef(env, s->receiver);
    free(s);
    peer_set(env, thiz, NULL);
}
