/*
 * Stand-in for the engine library that can't be had (the native media engine and face detector
 * that the SDK loads as qupai-media-jni and megvii). Helpers shared by the stand-in's JNI files.
 *
 * Every native peer is a small malloc'ed struct whose address is kept in the Java object's
 * ANativeObject._NativeHandle (0 when there is none). Callbacks into Java are made on the calling
 * thread, at the point where the engine would report.
 */
#ifndef STANDIN_COMMON_H
#define STANDIN_COMMON_H

#include <jni.h>
#include <stdint.h>
#include <stdio.h>

#define EXPORT JNIEXPORT __attribute__((visibility("default")))

/* The peer stored in obj's _NativeHandle, or NULL. */
void *peer_get(JNIEnv *env, jobject obj);
/* Stores p (NULL clears) in obj's _NativeHandle. */
void peer_set(JNIEnv *env, jobject obj, void *p);
/* calloc'ed peer of the given size, stored in obj. */
void *peer_new(JNIEnv *env, jobject obj, size_t size);

/* malloc'ed UTF-8 copy of a Java string, NULL for null. */
char *string_dup(JNIEnv *env, jstring s);
/* Replaces *dst with a copy of s. */
void string_set(JNIEnv *env, char **dst, jstring s);

/* Calls a void method of obj by name and signature. Returns 0, or -1 if the call threw (the
 * exception stays pending for the Java caller). */
int call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);

/* Address of the bytes of a ByteBuffer from offset (direct buffers), or a malloc'ed copy
 * (*copy set) of size bytes for heap buffers. NULL on failure. */
const uint8_t *buffer_bytes(JNIEnv *env, jobject buffer, jint offset, jint size, uint8_t **copy);
/* The buffer's position(). */
jint buffer_position(JNIEnv *env, jobject buffer);

/* Whole file in memory (NUL-terminated), NULL if unreadable. */
char *file_read(const char *path, long *size);
int file_exists(const char *path);
/* Strips a leading "file://" from a URL. */
const char *url_path(const char *url);

/* A file in the ISO base media layout: ftyp, mdat holding the bytes written, and moov/mvhd with
 * the duration; the engine's outputs (recordings, renders, imports) are written this way. An
 * http:// path is a live push: the same bytes go as they come in the body of a POST to it. */
typedef struct {
    FILE *f;
    long mdat_at;
    int64_t bytes;
} mp4_out;

int mp4_open(mp4_out *m, const char *path);
int mp4_write(mp4_out *m, const void *data, size_t size);
void mp4_close(mp4_out *m, int64_t duration_ms);
/* Reads the duration (ms) from moov/mvhd and the display angle from the first visual track's
 * tkhd matrix. Returns 0 if the file holds a moov box, -1 otherwise. */
int mp4_probe(const char *path, int64_t *duration_ms, int *angle);
/* Byte range of the first mdat payload, for copying media data. */
int mp4_mdat(const char *path, long *offset, int64_t *size);

/* Writes a w x h grey image as PNG. */
int png_write(const char *path, int w, int h);
/* Writes a one-pixel GIF. */
int gif_write(const char *path);

/* Top-level member of a JSON object: number, or string (malloc'ed). Return 0 when found. */
int json_number(const char *json, const char *key, double *out);
char *json_string(const char *json, const char *key);

/* Expands the first "%d" of a path pattern with n. */
void path_format(char *out, size_t size, const char *pattern, int n);

#endif
