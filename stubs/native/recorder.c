/*
 * Stand-in for the engine library that can't be had: the recording task (recorder.RecorderTask)
 * and the writers bound to it (recorder.VideoWriter, PacketWriter, AudioWriter,
 * AudioPacketWriter). The task's output file is opened at setOutPut; every byte handed to one of
 * its writers is appended to it as it comes (no encoding or muxing: ISO base media layout, the
 * bytes in mdat, the duration in mvhd). When every writer of the task has had its end of stream,
 * the file is closed and the task reports status 4 (finished) through notifyRecorderTaskStatus.
 * Timestamps are microseconds from the start of the clip.
 */
#include "common.h"

#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_WRITERS 8
#define STATUS_FINISHED 4

typedef struct recorder_task recorder_task;

typedef struct {
    recorder_task *task;
    jweak self;
    int eos;
    /* video */
    int width, height, stride, slice_height, crop_x, crop_y, format, color_range;
    int frames;
    int64_t first_ts, last_ts;
    /* audio */
    int sample_rate, channels;
    int64_t samples;
} writer;

struct recorder_task {
    pthread_mutex_t lock;
    jweak self;
    char *output, *format;
    mp4_out out;
    int duration_limit, duration, max_duration;
    int started, finished;
    writer *writers[MAX_WRITERS];
    int writer_count;
    int64_t video_bytes, audio_bytes, last_ts;
    int frames;
};

/* Duration of what the writers have received, in ms. */
static int64_t task_duration_ms(recorder_task *t) {
    int64_t us = 0;
    for (int i = 0; i < t->writer_count; i++) {
        writer *w = t->writers[i];
        int64_t d = 0;
        if (w->frames > 0) {
            int64_t interval = w->frames > 1 ? (w->last_ts - w->first_ts) / (w->frames - 1) : 0;
            d = w->last_ts + interval;
        }
        if (w->samples > 0 && w->sample_rate > 0) {
            int64_t a = w->samples * 1000000 / w->sample_rate;
            if (a > d) d = a;
        }
        if (d > us) us = d;
    }
    return us / 1000;
}

/* Closes the output once; called with the lock held. */
static void task_finish(recorder_task *t) {
    if (t->finished) return;
    t->finished = 1;
    mp4_close(&t->out, task_duration_ms(t));
}

/* ---------------------------------------------------------------- RecorderTask */

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_RecorderTask__1initialize(JNIEnv *env, jobject thiz) {
    recorder_task *t = peer_new(env, thiz, sizeof(recorder_task));
    pthread_mutex_init(&t->lock, NULL);
    t->self = (*env)->NewWeakGlobalRef(env, thiz);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_RecorderTask__1setThreshhold(JNIEnv *env, jobject thiz,
        jint duration_limit, jint duration, jint max_duration) {
    recorder_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    t->duration_limit = duration_limit;
    t->duration = duration;
    t->max_duration = max_duration;
}

EXPORT jboolean JNICALL
Java_com_duanqu_qupai_recorder_RecorderTask__1setOutPut(JNIEnv *env, jobject thiz,
        jstring output, jstring fmt) {
    recorder_task *t = peer_get(env, thiz);
    if (t == NULL) return JNI_FALSE;
    pthread_mutex_lock(&t->lock);
    string_set(env, &t->output, output);
    string_set(env, &t->format, fmt);
    if (t->out.f != NULL) mp4_close(&t->out, task_duration_ms(t));
    int rv = t->output != NULL ? mp4_open(&t->out, url_path(t->output)) : -1;
    t->finished = 0;
    pthread_mutex_unlock(&t->lock);
    return rv == 0 ? JNI_TRUE : JNI_FALSE;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_RecorderTask__1start(JNIEnv *env, jobject thiz) {
    recorder_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    t->started = 1;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_RecorderTask__1getStatisticData(JNIEnv *env, jobject thiz) {
    recorder_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    pthread_mutex_lock(&t->lock);
    jint frames = t->frames;
    jlong video = t->video_bytes, audio = t->audio_bytes, ts = t->last_ts;
    pthread_mutex_unlock(&t->lock);
    call_void(env, thiz, "setStatisticData", "(IJJJIII)V", frames, video, audio, ts,
              (jint)0, (jint)0, (jint)0);
}

/* Nothing runs behind the task, so joining ends it: the output is closed. */
EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_RecorderTask__1join(JNIEnv *env, jobject thiz) {
    recorder_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    pthread_mutex_lock(&t->lock);
    task_finish(t);
    t->started = 0;
    pthread_mutex_unlock(&t->lock);
}

/* Frees the task and its writers; the writers' Java handles are cleared. */
EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_RecorderTask__1dispose(JNIEnv *env, jobject thiz) {
    recorder_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    pthread_mutex_lock(&t->lock);
    task_finish(t);
    pthread_mutex_unlock(&t->lock);
    for (int i = 0; i < t->writer_count; i++) {
        writer *w = t->writers[i];
        jobject obj = (*env)->NewLocalRef(env, w->self);
        if (obj != NULL) {
            peer_set(env, obj, NULL);
            (*env)->DeleteLocalRef(env, obj);
        }
        (*env)->DeleteWeakGlobalRef(env, w->self);
        free(w);
    }
    (*env)->DeleteWeakGlobalRef(env, t->self);
    pthread_mutex_destroy(&t->lock);
    free(t->output);
    free(t->format);
    free(t);
    peer_set(env, thiz, NULL);
}

/* ---------------------------------------------------------------- writers */

static void writer_init(JNIEnv *env, jobject thiz, jobject task) {
    recorder_task *t = peer_get(env, task);
    if (t == NULL || t->writer_count == MAX_WRITERS) return;
    writer *w = peer_new(env, thiz, sizeof(writer));
    w->task = t;
    w->self = (*env)->NewWeakGlobalRef(env, thiz);
    w->sample_rate = 44100;
    w->channels = 1;
    pthread_mutex_lock(&t->lock);
    t->writers[t->writer_count++] = w;
    pthread_mutex_unlock(&t->lock);
}

/* Appends bytes to the task's output; called with the lock held. */
static void writer_put(writer *w, const void *data, size_t size) {
    if (!w->task->finished) mp4_write(&w->task->out, data, size);
}

static void video_put(writer *w, const void *data, size_t size, int64_t ts) {
    recorder_task *t = w->task;
    pthread_mutex_lock(&t->lock);
    writer_put(w, data, size);
    if (w->frames++ == 0) w->first_ts = ts;
    w->last_ts = ts;
    t->frames++;
    t->video_bytes += size;
    t->last_ts = ts;
    pthread_mutex_unlock(&t->lock);
}

static void audio_put(writer *w, const void *data, size_t size, int64_t ts, int64_t samples) {
    recorder_task *t = w->task;
    pthread_mutex_lock(&t->lock);
    writer_put(w, data, size);
    w->samples += samples;
    t->audio_bytes += size;
    if (ts > t->last_ts) t->last_ts = ts;
    pthread_mutex_unlock(&t->lock);
}

/* The last end of stream of a task closes its output and reports it finished. */
static void writer_eos(JNIEnv *env, jobject thiz) {
    writer *w = peer_get(env, thiz);
    if (w == NULL || w->eos) return;
    recorder_task *t = w->task;
    int done = 1;
    pthread_mutex_lock(&t->lock);
    w->eos = 1;
    for (int i = 0; i < t->writer_count; i++) done &= t->writers[i]->eos;
    int notify = done && !t->finished;
    if (notify) task_finish(t);
    pthread_mutex_unlock(&t->lock);
    if (notify) {
        jobject task = (*env)->NewLocalRef(env, t->self);
        if (task != NULL) {
            call_void(env, task, "notifyRecorderTaskStatus", "(I)V", (jint)STATUS_FINISHED);
            (*env)->DeleteLocalRef(env, task);
        }
    }
}

/* VideoWriter: NV21 frames from the camera preview. */

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_VideoWriter__1initialize(JNIEnv *env, jobject thiz, jobject task) {
    writer_init(env, thiz, task);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_VideoWriter__1configure(JNIEnv *env, jobject thiz, jint stride,
        jint slice_height, jint x, jint y, jint w, jint h, jint format, jint color_range) {
    writer *wr = peer_get(env, thiz);
    if (wr == NULL) return;
    wr->stride = stride;
    wr->slice_height = slice_height;
    wr->crop_x = x;
    wr->crop_y = y;
    wr->width = w;
    wr->height = h;
    wr->format = format;
    wr->color_range = color_range;
}

/* The frame is written at once, so the buffer is never kept: false tells the caller to release
 * it. */
EXPORT jboolean JNICALL
Java_com_duanqu_qupai_recorder_VideoWriter__1write(JNIEnv *env, jobject thiz, jbyteArray bytes,
        jlong timestamp, jobject releasable) {
    writer *w = peer_get(env, thiz);
    if (w == NULL || bytes == NULL) return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    video_put(w, data, n, timestamp);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return JNI_FALSE;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_VideoWriter__1writeEOS(JNIEnv *env, jobject thiz) {
    writer_eos(env, thiz);
}

/* PacketWriter: encoded video packets from MediaCodec. */

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_PacketWriter__1initialize(JNIEnv *env, jobject thiz, jobject task) {
    writer_init(env, thiz, task);
}

/* The codec configuration is written ahead of the packets. */
EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_PacketWriter__1configure(JNIEnv *env, jobject thiz, jint w, jint h,
        jbyteArray data) {
    writer *wr = peer_get(env, thiz);
    if (wr == NULL) return;
    wr->width = w;
    wr->height = h;
    if (data == NULL) return;
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&wr->task->lock);
    writer_put(wr, bytes, n);
    wr->task->video_bytes += n;
    pthread_mutex_unlock(&wr->task->lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

/* size bytes from the buffer's position. */
EXPORT jboolean JNICALL
Java_com_duanqu_qupai_recorder_PacketWriter__1write(JNIEnv *env, jobject thiz, jobject bb,
        jint size, jint type, jlong ts, jboolean is_avc, jboolean is_key_frame) {
    writer *w = peer_get(env, thiz);
    if (w == NULL) return JNI_FALSE;
    uint8_t *copy;
    const uint8_t *data = buffer_bytes(env, bb, buffer_position(env, bb), size, &copy);
    if (data == NULL) return JNI_FALSE;
    video_put(w, data, size, ts);
    free(copy);
    return JNI_TRUE;
}

/* Packets are written as they come, so there is no queue to clear. */
EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_PacketWriter__1clearQue(JNIEnv *env, jobject thiz) {
}

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_PacketWriter__1writeEOS(JNIEnv *env, jobject thiz) {
    writer_eos(env, thiz);
}

/* AudioWriter: 16-bit PCM. */

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_AudioWriter__1initialize(JNIEnv *env, jobject thiz, jobject task) {
    writer_init(env, thiz, task);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_AudioWriter__1configure(JNIEnv *env, jobject thiz,
        jint sample_rate, jint channel_count) {
    writer *w = peer_get(env, thiz);
    if (w == NULL) return;
    w->sample_rate = sample_rate;
    w->channels = channel_count;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_AudioWriter__1write(JNIEnv *env, jobject thiz, jobject sample,
        jint size, jlong pts) {
    writer *w = peer_get(env, thiz);
    if (w == NULL) return;
    uint8_t *copy;
    const uint8_t *data = buffer_bytes(env, sample, buffer_position(env, sample), size, &copy);
    if (data == NULL) return;
    int frame = 2 * (w->channels > 0 ? w->channels : 1);
    audio_put(w, data, size, pts, size / frame);
    free(copy);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_AudioWriter__1writeEOS(JNIEnv *env, jobject thiz) {
    writer_eos(env, thiz);
}

/* AudioPacketWriter: AAC packets of sample_count samples each. */

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_AudioPacketWriter__1initialize(JNIEnv *env, jobject thiz,
        jobject task) {
    writer_init(env, thiz, task);
}

/* The AAC specific config is written ahead of the packets. */
EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_AudioPacketWriter__1configure(JNIEnv *env, jobject thiz,
        jint sample_rate, jint channel_count, jbyteArray ext_aac) {
    writer *w = peer_get(env, thiz);
    if (w == NULL) return;
    w->sample_rate = sample_rate;
    w->channels = channel_count;
    if (ext_aac == NULL) return;
    jsize n = (*env)->GetArrayLength(env, ext_aac);
    jbyte *bytes = (*env)->GetByteArrayElements(env, ext_aac, NULL);
    pthread_mutex_lock(&w->task->lock);
    writer_put(w, bytes, n);
    w->task->audio_bytes += n;
    pthread_mutex_unlock(&w->task->lock);
    (*env)->ReleaseByteArrayElements(env, ext_aac, bytes, JNI_ABORT);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_AudioPacketWriter__1write(JNIEnv *env, jobject thiz,
        jobject sample, jlong base, jint size, jint offset, jint sample_count) {
    writer *w = peer_get(env, thiz);
    if (w == NULL) return;
    uint8_t *copy;
    const uint8_t *data = buffer_bytes(env, sample, offset, size, &copy);
    if (data == NULL) return;
    audio_put(w, data, size, base, sample_count);
    free(copy);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_recorder_AudioPacketWriter__1writeEOS(JNIEnv *env, jobject thiz) {
    writer_eos(env, thiz);
}
