/*
 * Stand-in for the engine library that can't be had: the media elements (media.MediaRecorder,
 * media.FrameOutPortLink, media.ByteBufferToFramePortLink), the stream copier and player
 * (media.CopyStream, media.android.XAMediaPlayer), the audio renderer (orch.android.AudioRenderer),
 * the surface glue (graphics.android.SurfaceGlue) and gl.GLES20Util's pixel read.
 *
 * A MediaRecorder pulls samples from its in-links: once started it posts REQUEST_FRAME to each
 * link, and after each sample a link takes it posts the next request. The bytes of every sample
 * are appended to the recorder's output file; progress (ms written) goes out as JNI_PROGRESS and,
 * when every in-link has had its end of stream, the file is closed and JNI_END_OF_STREAM is
 * posted. Timestamps are microseconds.
 */
#include "common.h"
#include "jni_glue.h"

#include <errno.h>
#include <stdlib.h>
#include <string.h>

typedef struct media_recorder media_recorder;

typedef struct {
    message_sender *sender;
    media_recorder *recorder;
    int eos;
    /* video */
    int stride, slice_height, crop_left, crop_top, crop_width, crop_height, pixel_format;
    int frames;
    int64_t first_ts, last_ts;
    /* audio */
    int sample_rate, channels;
    int64_t samples;
} port_link;

struct media_recorder {
    message_sender *sender;
    char *output;
    mp4_out out;
    int audio_codec, video_config, color_range;
    port_link *audio, *video;
    int started, finished;
};

/* ---------------------------------------------------------------- links */

static int64_t link_duration_us(port_link *l) {
    if (l->samples > 0 && l->sample_rate > 0) return l->samples * 1000000 / l->sample_rate;
    if (l->frames == 0) return 0;
    int64_t interval = l->frames > 1 ? (l->last_ts - l->first_ts) / (l->frames - 1) : 0;
    return l->last_ts - l->first_ts + interval;
}

static int64_t recorder_duration_ms(media_recorder *r) {
    int64_t a = r->audio != NULL ? link_duration_us(r->audio) : 0;
    int64_t v = r->video != NULL ? link_duration_us(r->video) : 0;
    return (a > v ? a : v) / 1000;
}

static void link_init(JNIEnv *env, jobject thiz, jobject ms) {
    port_link *l = peer_new(env, thiz, sizeof(port_link));
    l->sender = peer_get(env, ms);
}

/* A sample taken by a started recorder: written, progress reported, the next one requested. */
static int link_take(JNIEnv *env, port_link *l, const void *data, size_t size) {
    media_recorder *r = l->recorder;
    if (r == NULL || !r->started || r->finished) return -1;
    if (mp4_write(&r->out, data, size) != 0) return -EIO;
    sender_post(env, r->sender, JNI_PROGRESS, (int)recorder_duration_ms(r), 0);
    sender_post(env, l->sender, REQUEST_FRAME, 0, 0);
    return 0;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_FrameOutPortLink__1initialize(JNIEnv *env, jobject thiz, jobject ms) {
    link_init(env, thiz, ms);
}

EXPORT jint JNICALL
Java_com_duanqu_qupai_media_FrameOutPortLink__1prepare(JNIEnv *env, jobject thiz) {
    return peer_get(env, thiz) != NULL ? 0 : -EINVAL;
}

/* The last end of stream of a recorder's in-links closes its output. */
EXPORT void JNICALL
Java_com_duanqu_qupai_media_FrameOutPortLink__1writeEOS(JNIEnv *env, jobject thiz) {
    port_link *l = peer_get(env, thiz);
    if (l == NULL || l->eos) return;
    l->eos = 1;
    media_recorder *r = l->recorder;
    if (r == NULL || r->finished) return;
    if ((r->audio == NULL || r->audio->eos) && (r->video == NULL || r->video->eos)) {
        r->finished = 1;
        mp4_close(&r->out, recorder_duration_ms(r));
        sender_post(env, r->sender, JNI_END_OF_STREAM, 0, 0);
    }
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_FrameOutPortLink__1release(JNIEnv *env, jobject thiz) {
    port_link *l = peer_get(env, thiz);
    if (l == NULL) return;
    if (l->recorder != NULL) {
        if (l->recorder->audio == l) l->recorder->audio = NULL;
        if (l->recorder->video == l) l->recorder->video = NULL;
    }
    free(l);
    peer_set(env, thiz, NULL);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_ByteBufferToFramePortLink__1initialize(JNIEnv *env, jobject thiz,
        jobject ms) {
    link_init(env, thiz, ms);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_ByteBufferToFramePortLink__1configureVideo(JNIEnv *env, jobject thiz,
        jint stride, jint slice_height, jint crop_left, jint crop_top, jint crop_width,
        jint crop_height, jint pixel_format) {
    port_link *l = peer_get(env, thiz);
    if (l == NULL) return;
    l->stride = stride;
    l->slice_height = slice_height;
    l->crop_left = crop_left;
    l->crop_top = crop_top;
    l->crop_width = crop_width;
    l->crop_height = crop_height;
    l->pixel_format = pixel_format;
    l->frames = 0;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_ByteBufferToFramePortLink__1configureAudio(JNIEnv *env, jobject thiz,
        jint sample_rate, jint channel_count) {
    port_link *l = peer_get(env, thiz);
    if (l == NULL) return;
    l->sample_rate = sample_rate;
    l->channels = channel_count;
    l->samples = 0;
}

/* size bytes from the buffer's position; an audio sample counts size / (2 * channels). */
EXPORT jint JNICALL
Java_com_duanqu_qupai_media_ByteBufferToFramePortLink__1write(JNIEnv *env, jobject thiz,
        jobject buffer, jint size, jlong timestamp) {
    port_link *l = peer_get(env, thiz);
    if (l == NULL) return -EINVAL;
    uint8_t *copy;
    const uint8_t *data = buffer_bytes(env, buffer, buffer_position(env, buffer), size, &copy);
    if (data == NULL) return -EINVAL;
    if (l->sample_rate > 0) {
        l->samples += size / (2 * (l->channels > 0 ? l->channels : 1));
    } else {
        if (l->frames++ == 0) l->first_ts = timestamp;
        l->last_ts = timestamp;
    }
    int rv = link_take(env, l, data, size);
    free(copy);
    return rv;
}

EXPORT jlong JNICALL
Java_com_duanqu_qupai_media_ByteBufferToFramePortLink__1getDuration(JNIEnv *env, jobject thiz) {
    port_link *l = peer_get(env, thiz);
    return l != NULL ? link_duration_us(l) : 0;
}

/* sample_count samples of silence. */
EXPORT void JNICALL
Java_com_duanqu_qupai_media_ByteBufferToFramePortLink__1writeSample(JNIEnv *env, jobject thiz,
        jint sample_count) {
    port_link *l = peer_get(env, thiz);
    if (l == NULL || sample_count <= 0) return;
    size_t size = (size_t)sample_count * 2 * (l->channels > 0 ? l->channels : 1);
    void *silence = calloc(1, size);
    l->samples += sample_count;
    link_take(env, l, silence, size);
    free(silence);
}

/* ---------------------------------------------------------------- MediaRecorder */

EXPORT void JNICALL
Java_com_duanqu_qupai_media_MediaRecorder__1initialize(JNIEnv *env, jobject thiz, jobject ms) {
    media_recorder *r = peer_new(env, thiz, sizeof(media_recorder));
    r->sender = peer_get(env, ms);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_MediaRecorder__1setOutput(JNIEnv *env, jobject thiz, jstring url) {
    media_recorder *r = peer_get(env, thiz);
    if (r != NULL) string_set(env, &r->output, url);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_MediaRecorder__1configureAudio(JNIEnv *env, jobject thiz, jint codec) {
    media_recorder *r = peer_get(env, thiz);
    if (r != NULL) r->audio_codec = codec;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_MediaRecorder__1configureVideo(JNIEnv *env, jobject thiz, jint config,
        jint color_range) {
    media_recorder *r = peer_get(env, thiz);
    if (r == NULL) return;
    r->video_config = config;
    r->color_range = color_range;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_MediaRecorder__1setAudioInLink(JNIEnv *env, jobject thiz,
        jobject link) {
    media_recorder *r = peer_get(env, thiz);
    port_link *l = peer_get(env, link);
    if (r == NULL) return;
    r->audio = l;
    if (l != NULL) l->recorder = r;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_MediaRecorder__1setVideoInLink(JNIEnv *env, jobject thiz,
        jobject link) {
    media_recorder *r = peer_get(env, thiz);
    port_link *l = peer_get(env, link);
    if (r == NULL) return;
    r->video = l;
    if (l != NULL) l->recorder = r;
}

/* Opens the output file: 0, or a negative errno. */
EXPORT jint JNICALL
Java_com_duanqu_qupai_media_MediaRecorder__1prepare(JNIEnv *env, jobject thiz) {
    media_recorder *r = peer_get(env, thiz);
    if (r == NULL || r->output == NULL) return -EINVAL;
    if (r->out.f != NULL) return 0;
    if (mp4_open(&r->out, url_path(r->output)) != 0) return errno > 0 ? -errno : -EIO;
    r->finished = 0;
    return 0;
}

EXPORT jint JNICALL
Java_com_duanqu_qupai_media_MediaRecorder__1start(JNIEnv *env, jobject thiz) {
    media_recorder *r = peer_get(env, thiz);
    if (r == NULL) return -EINVAL;
    r->started = 1;
    if (r->audio != NULL) sender_post(env, r->audio->sender, REQUEST_FRAME, 0, 0);
    if (r->video != NULL) sender_post(env, r->video->sender, REQUEST_FRAME, 0, 0);
    return 0;
}

/* Ends the recording at once, without an end-of-stream event. */
EXPORT void JNICALL
Java_com_duanqu_qupai_media_MediaRecorder__1abort(JNIEnv *env, jobject thiz) {
    media_recorder *r = peer_get(env, thiz);
    if (r == NULL || r->finished) return;
    r->finished = 1;
    mp4_close(&r->out, recorder_duration_ms(r));
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_MediaRecorder__1stop(JNIEnv *env, jobject thiz) {
    media_recorder *r = peer_get(env, thiz);
    if (r == NULL) return;
    r->started = 0;
    if (!r->finished) {
        r->finished = 1;
        mp4_close(&r->out, recorder_duration_ms(r));
    }
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_MediaRecorder__1release(JNIEnv *env, jobject thiz) {
    media_recorder *r = peer_get(env, thiz);
    if (r == NULL) return;
    if (!r->finished) mp4_close(&r->out, recorder_duration_ms(r));
    if (r->audio != NULL) r->audio->recorder = NULL;
    if (r->video != NULL) r->video->recorder = NULL;
    free(r->output);
    free(r);
    peer_set(env, thiz, NULL);
}

/* ---------------------------------------------------------------- CopyStream */

typedef struct {
    char *url;
    int64_t flow_size, packet_count;
    int started;
} copy_stream;

EXPORT void JNICALL
Java_com_duanqu_qupai_media_CopyStream__1initialize(JNIEnv *env, jobject thiz) {
    peer_new(env, thiz, sizeof(copy_stream));
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_CopyStream__1setDataURL(JNIEnv *env, jobject thiz, jstring url) {
    copy_stream *s = peer_get(env, thiz);
    if (s != NULL) string_set(env, &s->url, url);
}

EXPORT jlong JNICALL
Java_com_duanqu_qupai_media_CopyStream__1getFlowSize(JNIEnv *env, jobject thiz) {
    copy_stream *s = peer_get(env, thiz);
    return s != NULL ? s->flow_size : 0;
}

EXPORT jlong JNICALL
Java_com_duanqu_qupai_media_CopyStream__1getPacketCount(JNIEnv *env, jobject thiz) {
    copy_stream *s = peer_get(env, thiz);
    return s != NULL ? s->packet_count : 0;
}

/* Reads the stream through in packets of 64 KiB, counting bytes and packets; a stream that
 * can't be opened (only local files can) is reported with notifyError(-errno). */
EXPORT void JNICALL
Java_com_duanqu_qupai_media_CopyStream__1start(JNIEnv *env, jobject thiz) {
    copy_stream *s = peer_get(env, thiz);
    if (s == NULL) return;
    s->started = 1;
    FILE *f = s->url != NULL ? fopen(url_path(s->url), "rb") : NULL;
    if (f == NULL) {
        call_void(env, thiz, "notifyError", "(I)V", (jint)(s->url != NULL ? -errno : -EINVAL));
        return;
    }
    if (call_void(env, thiz, "notifyStart", "()V") != 0) {
        fclose(f);
        return;
    }
    char *packet = malloc(65536);
    size_t n;
    while ((n = fread(packet, 1, 65536, f)) > 0) {
        s->flow_size += n;
        s->packet_count++;
    }
    free(packet);
    fclose(f);
    call_void(env, thiz, "notifyCompletion", "()V");
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_CopyStream__1stop(JNIEnv *env, jobject thiz) {
    copy_stream *s = peer_get(env, thiz);
    if (s != NULL) s->started = 0;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_CopyStream__1dispose(JNIEnv *env, jobject thiz) {
    copy_stream *s = peer_get(env, thiz);
    if (s == NULL) return;
    free(s->url);
    free(s);
    peer_set(env, thiz, NULL);
}

/* ---------------------------------------------------------------- XAMediaPlayer */

typedef struct {
    jobject surface;        /* global ref */
    int has_stream, prepared, playing, mute, volume_level;
} media_player;

EXPORT void JNICALL
Java_com_duanqu_qupai_media_android_XAMediaPlayer__1initialize(JNIEnv *env, jobject thiz) {
    peer_new(env, thiz, sizeof(media_player));
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_android_XAMediaPlayer__1setSurface(JNIEnv *env, jobject thiz,
        jobject surface) {
    media_player *p = peer_get(env, thiz);
    if (p == NULL) return;
    if (p->surface != NULL) (*env)->DeleteGlobalRef(env, p->surface);
    p->surface = surface != NULL ? (*env)->NewGlobalRef(env, surface) : NULL;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_android_XAMediaPlayer__1setStream(JNIEnv *env, jobject thiz,
        jobject stream) {
    media_player *p = peer_get(env, thiz);
    if (p != NULL) p->has_stream = stream != NULL;
}

EXPORT jint JNICALL
Java_com_duanqu_qupai_media_android_XAMediaPlayer__1prepare(JNIEnv *env, jobject thiz) {
    media_player *p = peer_get(env, thiz);
    if (p == NULL) return -EINVAL;
    p->prepared = 1;
    return 0;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_android_XAMediaPlayer__1start(JNIEnv *env, jobject thiz) {
    media_player *p = peer_get(env, thiz);
    if (p != NULL) p->playing = 1;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_android_XAMediaPlayer__1pause(JNIEnv *env, jobject thiz) {
    media_player *p = peer_get(env, thiz);
    if (p != NULL) p->playing = 0;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_android_XAMediaPlayer__1stop(JNIEnv *env, jobject thiz) {
    media_player *p = peer_get(env, thiz);
    if (p != NULL) p->playing = 0;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_android_XAMediaPlayer__1release(JNIEnv *env, jobject thiz) {
    media_player *p = peer_get(env, thiz);
    if (p == NULL) return;
    p->playing = 0;
    p->prepared = 0;
    if (p->surface != NULL) (*env)->DeleteGlobalRef(env, p->surface);
    p->surface = NULL;
}

EXPORT jboolean JNICALL
Java_com_duanqu_qupai_media_android_XAMediaPlayer__1playing(JNIEnv *env, jobject thiz) {
    media_player *p = peer_get(env, thiz);
    return p != NULL && p->playing ? JNI_TRUE : JNI_FALSE;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_android_XAMediaPlayer__1setMute(JNIEnv *env, jobject thiz,
        jboolean is_mute) {
    media_player *p = peer_get(env, thiz);
    if (p != NULL) p->mute = is_mute;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_android_XAMediaPlayer__1setVolumeLevel(JNIEnv *env, jobject thiz,
        jint level) {
    media_player *p = peer_get(env, thiz);
    if (p != NULL) p->volume_level = level;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_media_android_XAMediaPlayer__1dispose(JNIEnv *env, jobject thiz) {
    media_player *p = peer_get(env, thiz);
    if (p == NULL) return;
    if (p->surface != NULL) (*env)->DeleteGlobalRef(env, p->surface);
    free(p);
    peer_set(env, thiz, NULL);
}

/* ---------------------------------------------------------------- AudioRenderer */

typedef struct {
    char *source, *content;
    int state;
    float time, weight;
} audio_renderer;

EXPORT void JNICALL
Java_com_duanqu_qupai_orch_android_AudioRenderer__1initialize(JNIEnv *env, jobject thiz) {
    audio_renderer *a = peer_new(env, thiz, sizeof(audio_renderer));
    a->state = 1;           /* STATE_UNREALIZED */
    a->weight = 1;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_orch_android_AudioRenderer__1setSource(JNIEnv *env, jobject thiz,
        jstring url) {
    audio_renderer *a = peer_get(env, thiz);
    if (a != NULL) string_set(env, &a->source, url);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_orch_android_AudioRenderer__1setContent(JNIEnv *env, jobject thiz,
        jstring content) {
    audio_renderer *a = peer_get(env, thiz);
    if (a != NULL) string_set(env, &a->content, content);
}

EXPORT void JNICALL
Java_com_duanqu_qupai_orch_android_AudioRenderer__1setState(JNIEnv *env, jobject thiz,
        jint state) {
    audio_renderer *a = peer_get(env, thiz);
    if (a != NULL) a->state = state;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_orch_android_AudioRenderer__1setTime(JNIEnv *env, jobject thiz,
        jfloat time) {
    audio_renderer *a = peer_get(env, thiz);
    if (a != NULL) a->time = time;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_orch_android_AudioRenderer__1setWeight(JNIEnv *env, jobject thiz,
        jfloat weight) {
    audio_renderer *a = peer_get(env, thiz);
    if (a != NULL) a->weight = weight;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_orch_android_AudioRenderer__1dispose(JNIEnv *env, jobject thiz) {
    audio_renderer *a = peer_get(env, thiz);
    if (a == NULL) return;
    free(a->source);
    free(a->content);
    free(a);
    peer_set(env, thiz, NULL);
}

/* ---------------------------------------------------------------- SurfaceGlue */

typedef struct {
    jobject surface;        /* global ref */
    int width, height;
    int draw_requests;
} surface_glue;

EXPORT void JNICALL
Java_com_duanqu_qupai_graphics_android_SurfaceGlue__1initialize(JNIEnv *env, jobject thiz) {
    peer_new(env, thiz, sizeof(surface_glue));
}

EXPORT void JNICALL
Java_com_duanqu_qupai_graphics_android_SurfaceGlue__1setSurface(JNIEnv *env, jobject thiz,
        jobject surface) {
    surface_glue *g = peer_get(env, thiz);
    if (g == NULL) return;
    if (g->surface != NULL) (*env)->DeleteGlobalRef(env, g->surface);
    g->surface = surface != NULL ? (*env)->NewGlobalRef(env, surface) : NULL;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_graphics_android_SurfaceGlue__1notifySizeChange(JNIEnv *env, jobject thiz,
        jint width, jint height) {
    surface_glue *g = peer_get(env, thiz);
    if (g == NULL) return;
    g->width = width;
    g->height = height;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_graphics_android_SurfaceGlue__1notifyDrawRequest(JNIEnv *env, jobject thiz) {
    surface_glue *g = peer_get(env, thiz);
    if (g != NULL) g->draw_requests++;
}

EXPORT void JNICALL
Java_com_duanqu_qupai_graphics_android_SurfaceGlue__1dispose(JNIEnv *env, jobject thiz) {
    surface_glue *g = peer_get(env, thiz);
    if (g == NULL) return;
    if (g->surface != NULL) (*env)->DeleteGlobalRef(env, g->surface);
    free(g);
    peer_set(env, thiz, NULL);
}

/* The host has no native window behind a Surface, so there is no buffer geometry to set. */
EXPORT void JNICALL
Java_com_duanqu_qupai_graphics_android_SurfaceGlue__1setBuffersGeometry(JNIEnv *env, jclass cls,
        jobject surface, jint w, jint h, jint format) {
}

/* ---------------------------------------------------------------- GLES20Util */

/* Nothing is drawn on the host, so the framebuffer reads back as zeros: the bitmap is cleared to
 * transparent black. */
EXPORT void JNICALL
Java_com_duanqu_qupai_gl_GLES20Util__1readPixels(JNIEnv *env, jclass cls, jint x, jint y,
        jint format, jint type, jobject bitmap) {
    if (bitmap != NULL) call_void(env, bitmap, "eraseColor", "(I)V", (jint)0);
}
