/*
 * Stand-in for the engine library that can't be had: the message queue and sender peers, which
 * the media elements use to post their events.
 */
#ifndef STANDIN_JNI_GLUE_H
#define STANDIN_JNI_GLUE_H

#include <jni.h>

typedef struct {
    jobject looper;         /* global ref */
} message_queue;

typedef struct {
    jobject handler;        /* global ref: Handler(looper, callback) */
    jweak receiver;         /* msg.obj of every message */
} message_sender;

/* Posts what/arg1/arg2 with the receiver as msg.obj to the sender's callback. */
void sender_post(JNIEnv *env, message_sender *s, int what, int arg1, int arg2);

/* media.MediaEvent codes the engine posts */
#define REQUEST_FRAME 16
#define JNI_END_OF_STREAM (0x00020000 + 3)
#define JNI_PROGRESS (0x00020000 + 4)

#endif
