/*
 * Stand-in for the engine library that can't be had: the render task (frontend.android.RenderTask),
 * the import task (trim.ImportTask), the GIF maker (trim.GifFactory) and the preview stage
 * (stage.android.SurfaceStage). Nothing is decoded or
 * drawn: each task runs at start(), on the calling thread, writes its output file(s) and reports
 * progress and completion through the task's notify methods.
 *
 * A render reads the scene (JSON: width, height, duration, timeScale, timeStep) from its video
 * source. An output path holding "%d" is an image sequence: one grey PNG of the scene's size per
 * time step, numbered from 1. Any other output is a movie file of the scene's duration (ISO base
 * media layout, empty mdat). Progress is the scene time in seconds, as getDuration() is.
 */
#include "common.h"

#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* ---------------------------------------------------------------- RenderTask */

typedef struct {
    char *video_source, *audio_source;
    char *video_content, *audio_content, *base_url;
    char *output, *file_format;
    int video_bitrate;
    int width, height, time_scale, time_step;
    int64_t duration;       /* in time_scale units */
    int stopped;
} render_task;

static void render_scene(render_task *t, const char *json) {
    double v;
    t->width = json_number(json, "width", &v) == 0 ? (int)v : 0;
    t->height = json_number(json, "height", &v) == 0 ? (int)v : 0;
    t->duration = json_number(json, "duration", &v) == 0 ? (int64_t)v : 0;
    t->time_scale = json_number(json, "timeScale", &v) == 0 ? (int)v : 0;
    t->time_step = json_number(json, "timeStep", &v) == 0 ? (int)v : 0;
}

static float render_seconds(render_task *t, int64_t time) {
    return t->time_scale > 0 ? (float)time / t->time_scale : 0;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_frontend_android_RenderTask__1initialize(JNIEnv *env, jobject thiz) {
    peer_new(env, thiz, sizeof(render_task));
}

EXPORT void JNICALL
Java_com_duanqu_qupai_frontend_android_RenderTask__1setOutputURL(JNIEnv *env, jobject thiz,
        jstring url) {
    render_task *t = peer_get(env, thiz);
    if (t != NULL) string_set(env, &t->output, url);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_frontend_android_RenderTask__1setSource(JNIEnv *env, jobject thiz,
        jstring video_path, jstring audio_path) {
    render_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    string_set(env, &t->video_source, video_path);
    string_set(env, &t->audio_source, audio_path);
    char *json = file_read(url_path(t->video_source), NULL);
    render_scene(t, json);
    free(json);
}

/* Same as setSource, with the scene and sound given as JSON text. */
EXPORT void JNICALL
Java_com_duanqu_qupai_frontend_android_RenderTask__1setContent(JNIEnv *env, jobject thiz,
        jstring video_content, jstring audio_content, jstring base_url) {
    render_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    string_set(env, &t->video_content, video_content);
    string_set(env, &t->audio_content, audio_content);
    string_set(env, &t->base_url, base_url);
    render_scene(t, t->video_content);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_frontend_android_RenderTask__1setVideoBitrate(JNIEnv *env, jobject thiz,
        jint bitrate) {
    render_task *t = peer_get(env, thiz);
    if (t != NULL) t->video_bitrate = bitrate;
}

/* Encoder and muxer options only shape real encoding, which the stand-in does not do. */
EXPORT void JNICALL
Java_com_duanqu_qupai_frontend_android_RenderTask__1configureVideo(JNIEnv *env, jobject thiz,
        jstring name, jstring value) {
}

EXPORT void JNICALL
Java_com_duanqu_qupai_frontend_android_RenderTask__1configureMuxer(JNIEnv *env, jobject thiz,
        jstring name, jstring value) {
}

EXPORT void JNICALL
Java_com_duanqu_qupai_frontend_android_RenderTask__1setFileFormat(JNIEnv *env, jobject thiz,
        jstring name) {
    render_task *t = peer_get(env, thiz);
    if (t != NULL) string_set(env, &t->file_format, name);
}

/* Scene duration in seconds. */
EXPORT jfloat JNICALL
Java_com_duanqu_qupai_frontend_android_RenderTask__1getDuration(JNIEnv *env, jobject thiz) {
    render_task *t = peer_get(env, thiz);
    return t != NULL ? render_seconds(t, t->duration) : 0;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_frontend_android_RenderTask__1start(JNIEnv *env, jobject thiz) {
    render_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    t->stopped = 0;
    int step = t->time_step > 0 ? t->time_step : 1;
    if (t->output != NULL && strstr(t->output, "%d") != NULL) {
        /* one image per time step */
        int n = 0;
        for (int64_t time = 0; time < t->duration && !t->stopped; time += step) {
            char path[PATH_MAX];
            path_format(path, sizeof(path), url_path(t->output), ++n);
            if (png_write(path, t->width, t->height) != 0) {
                fprintf(stderr, "RenderTask: cannot write %s: %s\n", path, strerror(errno));
            }
            int64_t done = time + step < t->duration ? time + step : t->duration;
            if (call_void(env, thiz, "notifyProgress", "(F)V", render_seconds(t, done)) != 0) {
                return;
            }
        }
    } else if (t->output != NULL) {
        mp4_out out;
        if (mp4_open(&out, url_path(t->output)) != 0) {
            fprintf(stderr, "RenderTask: cannot write %s: %s\n", t->output, strerror(errno));
        }
        /* progress once per second of the scene */
        int64_t second = t->time_scale > 0 ? t->time_scale : 1;
        for (int64_t time = 0; time < t->duration && !t->stopped; time += second) {
            int64_t done = time + second < t->duration ? time + second : t->duration;
            if (call_void(env, thiz, "notifyProgress", "(F)V", render_seconds(t, done)) != 0) {
                mp4_close(&out, 0);
                return;
            }
        }
        mp4_close(&out, (int64_t)(render_seconds(t, t->duration) * 1000));
    }
    if (!t->stopped) call_void(env, thiz, "notifyCompletion", "()V");
}

EXPORT void JNICALL
Java_com_duanqu_qupai_frontend_android_RenderTask__1stop(JNIEnv *env, jobject thiz) {
    render_task *t = peer_get(env, thiz);
    if (t != NULL) t->stopped = 1;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_frontend_android_RenderTask__1dispose(JNIEnv *env, jobject thiz) {
    render_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    free(t->video_source);
    free(t->audio_source);
    free(t->video_content);
    free(t->audio_content);
    free(t->base_url);
    free(t->output);
    free(t->file_format);
    free(t);
    peer_set(env, thiz, NULL);
}

/* ---------------------------------------------------------------- ImportTask */

/* Imports the source movie: the output holds the source's media bytes and the trimmed duration.
 * Times are milliseconds. */
typedef struct {
    char *source, *output;
    int64_t trim_start, trim_duration;
    int crop_x, crop_y, crop_w, crop_h;
    int transpose, scale_w, scale_h;
    int64_t duration;
    int angle;
    int realized, cancelled;
} import_task;

static int import_realize(import_task *t) {
    if (t->source == NULL || !file_exists(url_path(t->source))) return -ENOENT;
    mp4_probe(url_path(t->source), &t->duration, &t->angle);
    t->realized = 1;
    return 0;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_ImportTask__1initialize(JNIEnv *env, jobject thiz) {
    peer_new(env, thiz, sizeof(import_task));
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_ImportTask__1setSourceURL(JNIEnv *env, jobject thiz, jstring url) {
    import_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    string_set(env, &t->source, url);
    t->realized = 0;
    import_realize(t);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_ImportTask__1setOutputURL(JNIEnv *env, jobject thiz, jstring url) {
    import_task *t = peer_get(env, thiz);
    if (t != NULL) string_set(env, &t->output, url);
}

EXPORT jint JNICALL
Java_com_duanqu_qupai_trim_ImportTask__1realize(JNIEnv *env, jobject thiz) {
    import_task *t = peer_get(env, thiz);
    return t != NULL ? import_realize(t) : -EINVAL;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_ImportTask__1start(JNIEnv *env, jobject thiz) {
    import_task *t = peer_get(env, thiz);
    if (t == NULL || t->cancelled) return;
    if (!t->realized) import_realize(t);
    int64_t length = t->duration - t->trim_start;
    if (t->trim_duration > 0 && (t->duration == 0 || t->trim_duration < length)) {
        length = t->trim_duration;
    }
    if (length < 0) length = 0;
    mp4_out out;
    if (t->output == NULL || mp4_open(&out, url_path(t->output)) != 0) {
        fprintf(stderr, "ImportTask: cannot write %s\n", t->output != NULL ? t->output : "(null)");
        out.f = NULL;
    }
    /* the media bytes: the source's mdat, or the whole file if it has none */
    const char *src = t->source != NULL ? url_path(t->source) : NULL;
    FILE *in = src != NULL ? fopen(src, "rb") : NULL;
    if (in != NULL) {
        long offset = 0;
        int64_t size;
        if (mp4_mdat(src, &offset, &size) != 0) {
            fseek(in, 0, SEEK_END);
            size = ftell(in);
            offset = 0;
        }
        fseek(in, offset, SEEK_SET);
        char *chunk = malloc(65536);
        int64_t copied = 0;
        int threw = 0;
        while (copied < size && !t->cancelled && !threw) {
            size_t n = fread(chunk, 1, size - copied < 65536 ? (size_t)(size - copied) : 65536, in);
            if (n == 0) break;
            if (out.f != NULL) mp4_write(&out, chunk, n);
            copied += n;
            threw = call_void(env, thiz, "notifyProgress", "(J)V", (jlong)(length * copied / size));
        }
        free(chunk);
        fclose(in);
        if (threw) {
            mp4_close(&out, length);
            return;
        }
    }
    mp4_close(&out, length);
    if (!t->cancelled) {
        if (call_void(env, thiz, "notifyProgress", "(J)V", (jlong)length) != 0) return;
        call_void(env, thiz, "notifyCompletion", "()V");
    }
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_ImportTask__1stop(JNIEnv *env, jobject thiz) {
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_ImportTask__1cancel(JNIEnv *env, jobject thiz) {
    import_task *t = peer_get(env, thiz);
    if (t != NULL) t->cancelled = 1;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_ImportTask__1dispose(JNIEnv *env, jobject thiz) {
    import_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    free(t->source);
    free(t->output);
    free(t);
    peer_set(env, thiz, NULL);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_ImportTask__1setTrim(JNIEnv *env, jobject thiz, jlong ts,
        jlong duration) {
    import_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    t->trim_start = ts;
    t->trim_duration = duration;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_ImportTask__1setCrop(JNIEnv *env, jobject thiz, jint x, jint y, jint w,
        jint h) {
    import_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    t->crop_x = x;
    t->crop_y = y;
    t->crop_w = w;
    t->crop_h = h;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_ImportTask__1setTranspose(JNIEnv *env, jobject thiz, jint quarter) {
    import_task *t = peer_get(env, thiz);
    if (t != NULL) t->transpose = quarter;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_ImportTask__1setScale(JNIEnv *env, jobject thiz, jint w, jint h) {
    import_task *t = peer_get(env, thiz);
    if (t == NULL) return;
    t->scale_w = w;
    t->scale_h = h;
}

/* Source duration in ms (from its moov/mvhd; 0 if unknown). */
EXPORT jlong JNICALL
Java_com_duanqu_qupai_trim_ImportTask__1getDuration(JNIEnv *env, jobject thiz) {
    import_task *t = peer_get(env, thiz);
    return t != NULL ? t->duration : 0;
}

/* Display rotation of the source's picture, in degrees. */
EXPORT jint JNICALL
Java_com_duanqu_qupai_trim_ImportTask__1getAngle(JNIEnv *env, jobject thiz) {
    import_task *t = peer_get(env, thiz);
    return t != NULL ? t->angle : 0;
}

/* ---------------------------------------------------------------- GifFactory */

/* Makes a one-frame, one-pixel GIF from the source; progress is the source duration in ms. */
typedef struct {
    char *source, *output, *filter;
    int64_t duration;
    int realized, cancelled;
} gif_factory;

static int gif_realize(gif_factory *g) {
    if (g->source == NULL || !file_exists(url_path(g->source))) return -ENOENT;
    int angle;
    mp4_probe(url_path(g->source), &g->duration, &angle);
    g->realized = 1;
    return 0;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_GifFactory__1initialize(JNIEnv *env, jobject thiz) {
    peer_new(env, thiz, sizeof(gif_factory));
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_GifFactory__1setSourceURL(JNIEnv *env, jobject thiz, jstring url) {
    gif_factory *g = peer_get(env, thiz);
    if (g == NULL) return;
    string_set(env, &g->source, url);
    g->realized = 0;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_GifFactory__1setOutputURL(JNIEnv *env, jobject thiz, jstring url) {
    gif_factory *g = peer_get(env, thiz);
    if (g != NULL) string_set(env, &g->output, url);
}

EXPORT jint JNICALL
Java_com_duanqu_qupai_trim_GifFactory__1realize(JNIEnv *env, jobject thiz) {
    gif_factory *g = peer_get(env, thiz);
    return g != NULL ? gif_realize(g) : -EINVAL;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_GifFactory__1start(JNIEnv *env, jobject thiz) {
    gif_factory *g = peer_get(env, thiz);
    if (g == NULL || g->cancelled) return;
    if (!g->realized) gif_realize(g);
    if (g->output == NULL || gif_write(url_path(g->output)) != 0) {
        fprintf(stderr, "GifFactory: cannot write %s\n", g->output != NULL ? g->output : "(null)");
    }
    if (call_void(env, thiz, "notifyProgress", "(J)V", (jlong)g->duration) != 0) return;
    call_void(env, thiz, "notifyCompletion", "()V");
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_GifFactory__1stop(JNIEnv *env, jobject thiz) {
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_GifFactory__1cancel(JNIEnv *env, jobject thiz) {
    gif_factory *g = peer_get(env, thiz);
    if (g != NULL) g->cancelled = 1;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_GifFactory__1dispose(JNIEnv *env, jobject thiz) {
    gif_factory *g = peer_get(env, thiz);
    if (g == NULL) return;
    free(g->source);
    free(g->output);
    free(g->filter);
    free(g);
    peer_set(env, thiz, NULL);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_trim_GifFactory__1setFilterDesc(JNIEnv *env, jobject thiz, jstring desc) {
    gif_factory *g = peer_get(env, thiz);
    if (g != NULL) string_set(env, &g->filter, desc);
}

/* ---------------------------------------------------------------- SurfaceStage */

/* The preview stage: it keeps the scene (read as a render's is) and the time asked for; nothing
 * is drawn. Each setTimeNano reports the frame laid out (notifyLayoutReady) from a render thread,
 * one frame time (1/30 s) later, as the engine's render thread would. */
typedef struct {
    render_task scene;
    int realized;
    int64_t time_nano;
} surface_stage;

EXPORT void JNICALL
Java_com_duanqu_qupai_stage_android_SurfaceStage__1initialize(JNIEnv *env, jobject thiz,
        jobject host, jobject surface) {
    peer_new(env, thiz, sizeof(surface_stage));
}

EXPORT void JNICALL
Java_com_duanqu_qupai_stage_android_SurfaceStage__1setContent(JNIEnv *env, jobject thiz,
        jstring content, jstring base_url) {
    surface_stage *s = peer_get(env, thiz);
    if (s == NULL) return;
    string_set(env, &s->scene.video_content, content);
    string_set(env, &s->scene.base_url, base_url);
    render_scene(&s->scene, s->scene.video_content != NULL ? s->scene.video_content : "");
}

EXPORT void JNICALL
Java_com_duanqu_qupai_stage_android_SurfaceStage__1setSource(JNIEnv *env, jobject thiz,
        jstring url) {
    surface_stage *s = peer_get(env, thiz);
    if (s == NULL) return;
    string_set(env, &s->scene.video_source, url);
    char *json = s->scene.video_source != NULL ? file_read(url_path(s->scene.video_source), NULL) : NULL;
    render_scene(&s->scene, json != NULL ? json : "");
    free(json);
}

EXPORT jlong JNICALL
Java_com_duanqu_qupai_stage_android_SurfaceStage__1getDurationNano(JNIEnv *env, jobject thiz) {
    surface_stage *s = peer_get(env, thiz);
    return s != NULL ? (jlong)(render_seconds(&s->scene, s->scene.duration) * 1e9) : 0;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_stage_android_SurfaceStage__1realize(JNIEnv *env, jobject thiz) {
    surface_stage *s = peer_get(env, thiz);
    if (s != NULL) s->realized = 1;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_stage_android_SurfaceStage__1unrealize(JNIEnv *env, jobject thiz) {
    surface_stage *s = peer_get(env, thiz);
    if (s != NULL) s->realized = 0;
}

typedef struct {
    JavaVM *vm;
    jobject stage;  /* global reference */
} layout_report;

static void *stage_render(void *arg) {
    layout_report *r = arg;
    struct timespec frame = {0, 1000000000L / 30};
    nanosleep(&frame, NULL);
    JNIEnv *env;
    if ((*r->vm)->AttachCurrentThread(r->vm, (void **)&env, NULL) == 0) {
        if (call_void(env, r->stage, "notifyLayoutReady", "()V") != 0) (*env)->ExceptionClear(env);
        (*env)->DeleteGlobalRef(env, r->stage);
        (*r->vm)->DetachCurrentThread(r->vm);
    }
    free(r);
    return NULL;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_stage_android_SurfaceStage__1setTimeNano(JNIEnv *env, jobject thiz,
        jlong time_nano) {
    surface_stage *s = peer_get(env, thiz);
    if (s == NULL) return;
    s->time_nano = time_nano;
    layout_report *r = malloc(sizeof(*r));
    pthread_t thread;
    if (r == NULL || (*env)->GetJavaVM(env, &r->vm) != 0) {
        free(r);
        return;
    }
    r->stage = (*env)->NewGlobalRef(env, thiz);
    if (pthread_create(&thread, NULL, stage_render, r) != 0) {
        (*env)->DeleteGlobalRef(env, r->stage);
        free(r);
        return;
    }
    pthread_detach(thread);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_stage_android_SurfaceStage__1dispose(JNIEnv *env, jobject thiz) {
    surface_stage *s = peer_get(env, thiz);
    if (s == NULL) return;
    free(s->scene.video_source);
    free(s->scene.video_content);
    free(s->scene.base_url);
    free(s);
    peer_set(env, thiz, NULL);
}
