/*
 * Stand-in for the face detector library that can't be had (loaded as megvii): the natives of
 * face.faceplusplus.FaceDetectTask, faceplusplus.FaceDetectionProject and
 * faceplusplus.FaceDetectionSingleton. The detector finds no faces. A detection runs at once,
 * on the calling thread, and writes its result file in the form the Java side reads back: one
 * sample at time 0 that holds no face.
 */
#include "common.h"

#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

/* ---------------------------------------------------------------- FaceDetectTask */

typedef struct {
    char *input, *output;
    int display_rotation, mirror_x;
    int realized, done, aborted;
} face_task;

EXPORT void JNICALL
Java_com_duanqu_qupai_face_faceplusplus_FaceDetectTask__1initialize(JNIEnv *env, jobject thiz) {
    peer_new(env, thiz, sizeof(face_task));
}

EXPORT void JNICALL
Java_com_duanqu_qupai_face_faceplusplus_FaceDetectTask__1setInput(JNIEnv *env, jobject thiz,
        jstring file) {
    face_task *t = peer_get(env, thiz);
    if (t != NULL) string_set(env, &t->input, file);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_face_faceplusplus_FaceDetectTask__1setOutput(JNIEnv *env, jobject thiz,
        jstring file) {
    face_task *t = peer_get(env, thiz);
    if (t != NULL) string_set(env, &t->output, file);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_face_faceplusplus_FaceDetectTask__1configure(JNIEnv *env, jobject thiz,
        jint display_rotation, jboolean mirror_x) {
    face_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    t->display_rotation = display_rotation;
    t->mirror_x = mirror_x;
}

/* 0 when the input video can be read, else a negative errno. */
EXPORT jint JNICALL
Java_com_duanqu_qupai_face_faceplusplus_FaceDetectTask__1realize(JNIEnv *env, jobject thiz) {
    face_task *t = peer_get(env, thiz);
    if (t == NULL) return -EINVAL;
    if (t->input == NULL || !file_exists(t->input)) return -ENOENT;
    t->realized = 1;
    return 0;
}

/* No face is ever found, so there is none to give at any time. */
EXPORT jobject JNICALL
Java_com_duanqu_qupai_face_faceplusplus_FaceDetectTask__1getFrontFace(JNIEnv *env, jobject thiz,
        jlong handle, jint index) {
    return NULL;
}

EXPORT jobject JNICALL
Java_com_duanqu_qupai_face_faceplusplus_FaceDetectTask__1getBackFace(JNIEnv *env, jobject thiz,
        jlong handle, jint index) {
    return NULL;
}

EXPORT jobject JNICALL
Java_com_duanqu_qupai_face_faceplusplus_FaceDetectTask__1getFrontBigFace(JNIEnv *env,
        jobject thiz, jlong handle) {
    return NULL;
}

EXPORT jobject JNICALL
Java_com_duanqu_qupai_face_faceplusplus_FaceDetectTask__1getBackBigFace(JNIEnv *env,
        jobject thiz, jlong handle) {
    return NULL;
}

EXPORT jobject JNICALL
Java_com_duanqu_qupai_face_faceplusplus_FaceDetectTask__1getFrontFaceSet(JNIEnv *env,
        jobject thiz, jlong handle) {
    return NULL;
}

EXPORT jobject JNICALL
Java_com_duanqu_qupai_face_faceplusplus_FaceDetectTask__1getBackFaceSet(JNIEnv *env,
        jobject thiz, jlong handle) {
    return NULL;
}

/* Writes the result (a face.FaceTemplate: one FaceSet at 0 ns without faces) and reports
 * completion; notifyHaveFace never comes. */
EXPORT void JNICALL
Java_com_duanqu_qupai_face_faceplusplus_FaceDetectTask__1start(JNIEnv *env, jobject thiz) {
    face_task *t = peer_get(env, thiz);
    if (t == NULL || t->done || t->aborted) return;
    if (t->output != NULL) {
        FILE *f = fopen(t->output, "w");
        if (f != NULL) {
            fputs("{\"faceset\":[{\"faces\":[],\"timeNano\":0}]}\n", f);
            fclose(f);
        } else {
            fprintf(stderr, "FaceDetectTask: cannot write %s: %s\n", t->output, strerror(errno));
        }
    }
    t->done = 1;
    call_void(env, thiz, "notifyCompletion", "()V");
}

EXPORT void JNICALL
Java_com_duanqu_qupai_face_faceplusplus_FaceDetectTask__1stop(JNIEnv *env, jobject thiz) {
}

/* An aborted task that has not run writes nothing and does not complete. */
EXPORT void JNICALL
Java_com_duanqu_qupai_face_faceplusplus_FaceDetectTask__1abort(JNIEnv *env, jobject thiz) {
    face_task *t = peer_get(env, thiz);
    if (t != NULL) t->aborted = 1;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_face_faceplusplus_FaceDetectTask__1dispose(JNIEnv *env, jobject thiz) {
    face_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    free(t->input);
    free(t->output);
    free(t);
    peer_set(env, thiz, NULL);
}

/* ---------------------------------------------------------------- video detectors */

/* Detectors are handed to Java as ids, not addresses: the Java side keeps an id after releasing
 * it and may pass it (or 0) again, which must then read as "no detector". */
typedef struct detector {
    struct detector *next;
    jlong id;
    int finished;
    int non_face_count;
} detector;

static pthread_mutex_t detectors_lock = PTHREAD_MUTEX_INITIALIZER;
static detector *detectors;
static jlong detector_ids;

static detector *detector_find(jlong id) {
    detector *d;
    pthread_mutex_lock(&detectors_lock);
    for (d = detectors; d != NULL && d->id != id; d = d->next) {
    }
    pthread_mutex_unlock(&detectors_lock);
    return d;
}

static jlong detector_create(void) {
    detector *d = calloc(1, sizeof(detector));
    pthread_mutex_lock(&detectors_lock);
    d->id = ++detector_ids;
    d->next = detectors;
    detectors = d;
    pthread_mutex_unlock(&detectors_lock);
    return d->id;
}

static void detector_release(jlong id) {
    pthread_mutex_lock(&detectors_lock);
    for (detector **p = &detectors; *p != NULL; p = &(*p)->next) {
        if ((*p)->id == id) {
            detector *d = *p;
            *p = d->next;
            free(d);
            break;
        }
    }
    pthread_mutex_unlock(&detectors_lock);
}

/* Writes the result (a faceplusplus.FacesTemplate: one frame at 0 ms without faces). The faces
 * are not kept in memory, so the Java side reads them from this file. */
static void detector_detect(JNIEnv *env, jlong ptr, jstring input, jint rotation,
                            jboolean mirror, jstring output) {
    detector *d = detector_find(ptr);
    char *out = string_dup(env, output);
    if (out != NULL) {
        FILE *f = fopen(out, "w");
        if (f != NULL) {
            fputs("{\"nonFaceCount\":1,\"frameleaf\":[{\"timestamp\":0,\"width\":0,\"height\":0,"
                  "\"facesleaf\":[]}]}\n", f);
            fclose(f);
        } else {
            fprintf(stderr, "face detector: cannot write %s: %s\n", out, strerror(errno));
        }
        free(out);
    }
    if (d != NULL) {
        d->finished = 1;
        d->non_face_count = 1;
    }
}

/* A detector that is unknown (never made, or released) has nothing left to do. */
static jboolean detector_finished(jlong ptr) {
    detector *d = detector_find(ptr);
    return d == NULL || d->finished ? JNI_TRUE : JNI_FALSE;
}

static jobject empty_list(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jobject list = (*env)->NewObject(env, cls, init);
    (*env)->DeleteLocalRef(env, cls);
    return list;
}

#define VIDEO_DETECTOR(CLASS)                                                                     \
EXPORT void JNICALL                                                                               \
Java_com_duanqu_qupai_faceplusplus_##CLASS##__1nativeDetect(JNIEnv *env, jobject thiz,            \
        jlong ptr, jstring inputfile, jint rotation, jboolean mirror, jstring outputfile) {       \
    detector_detect(env, ptr, inputfile, rotation, mirror, outputfile);                           \
}                                                                                                 \
                                                                                                  \
EXPORT jlong JNICALL                                                                              \
Java_com_duanqu_qupai_faceplusplus_##CLASS##__1nativeCreateDetect(JNIEnv *env, jobject thiz) {    \
    return detector_create();                                                                     \
}                                                                                                 \
                                                                                                  \
EXPORT void JNICALL                                                                               \
Java_com_duanqu_qupai_faceplusplus_##CLASS##__1nativeRealseDetect(JNIEnv *env, jobject thiz,      \
        jlong ptr) {                                                                              \
    detector_release(ptr);                                                                        \
}                                                                                                 \
                                                                                                  \
EXPORT jboolean JNICALL                                                                           \
Java_com_duanqu_qupai_faceplusplus_##CLASS##__1nativeEmpytOfFacesList(JNIEnv *env, jobject thiz,  \
        jlong ptr) {                                                                              \
    return JNI_TRUE;                                                                              \
}                                                                                                 \
                                                                                                  \
EXPORT jobject JNICALL                                                                            \
Java_com_duanqu_qupai_faceplusplus_##CLASS##__1nativeFaces(JNIEnv *env, jobject thiz, jlong ptr,  \
        jlong timestamp) {                                                                        \
    return NULL;                                                                                  \
}                                                                                                 \
                                                                                                  \
EXPORT jboolean JNICALL                                                                           \
Java_com_duanqu_qupai_faceplusplus_##CLASS##__1nativeDetectFinish(JNIEnv *env, jobject thiz,      \
        jlong ptr) {                                                                              \
    return detector_finished(ptr);                                                                \
}                                                                                                 \
                                                                                                  \
EXPORT jboolean JNICALL                                                                           \
Java_com_duanqu_qupai_faceplusplus_##CLASS##__1nativeHaveFace(JNIEnv *env, jobject thiz,          \
        jlong ptr) {                                                                              \
    return JNI_FALSE;                                                                             \
}                                                                                                 \
                                                                                                  \
EXPORT jobject JNICALL                                                                            \
Java_com_duanqu_qupai_faceplusplus_##CLASS##__1nativeFacesList(JNIEnv *env, jobject thiz,         \
        jlong ptr, jlong start, jlong end) {                                                      \
    return empty_list(env);                                                                       \
}

VIDEO_DETECTOR(FaceDetectionProject)
VIDEO_DETECTOR(FaceDetectionSingleton)

/* Only FaceDetectionProject declares it: frames seen without a face. */
EXPORT jint JNICALL
Java_com_duanqu_qupai_faceplusplus_FaceDetectionProject__1nativeNonFaceCount(JNIEnv *env,
        jobject thiz, jlong ptr) {
    detector *d = detector_find(ptr);
    return d != NULL ? d->non_face_count : 0;
}
