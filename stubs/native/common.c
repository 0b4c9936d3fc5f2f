/*
 * Stand-in for the engine library that can't be had: shared helpers (peers, strings, callbacks,
 * buffers, files and the small file formats the stand-in writes and reads).
 */
#define _GNU_SOURCE /* fopencookie */
#include "common.h"

#include <netdb.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

/* ---------------------------------------------------------------- peers */

static jfieldID handle_field(JNIEnv *env, jobject obj) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, "_NativeHandle", "J");
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

void *peer_get(JNIEnv *env, jobject obj) {
    if (obj == NULL) return NULL;
    jfieldID id = handle_field(env, obj);
    if (id == NULL) return NULL;
    return (void *)(intptr_t)(*env)->GetLongField(env, obj, id);
}

void peer_set(JNIEnv *env, jobject obj, void *p) {
    jfieldID id = handle_field(env, obj);
    if (id == NULL) return;
    (*env)->SetLongField(env, obj, id, (jlong)(intptr_t)p);
}

void *peer_new(JNIEnv *env, jobject obj, size_t size) {
    void *p = calloc(1, size);
    peer_set(env, obj, p);
    return p;
}

/* ---------------------------------------------------------------- strings */

char *string_dup(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (utf == NULL) return NULL;
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

void string_set(JNIEnv *env, char **dst, jstring s) {
    free(*dst);
    *dst = string_dup(env, s);
}

const char *url_path(const char *url) {
    if (url != NULL && strncmp(url, "file://", 7) == 0) return url + 7;
    return url;
}

/* ---------------------------------------------------------------- callbacks */

int call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL) return -1;
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, obj, m, ap);
    va_end(ap);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* ---------------------------------------------------------------- buffers */

jint buffer_position(JNIEnv *env, jobject buffer) {
    jclass cls = (*env)->FindClass(env, "java/nio/Buffer");
    jmethodID m = (*env)->GetMethodID(env, cls, "position", "()I");
    jint pos = (*env)->CallIntMethod(env, buffer, m);
    (*env)->DeleteLocalRef(env, cls);
    return pos;
}

const uint8_t *buffer_bytes(JNIEnv *env, jobject buffer, jint offset, jint size, uint8_t **copy) {
    *copy = NULL;
    if (buffer == NULL || size < 0 || offset < 0) return NULL;
    uint8_t *addr = (*env)->GetDirectBufferAddress(env, buffer);
    if (addr != NULL) {
        if ((jlong)offset + size > (*env)->GetDirectBufferCapacity(env, buffer)) return NULL;
        return addr + offset;
    }
    /* A heap buffer: copy from its backing array. */
    jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jmethodID has = (*env)->GetMethodID(env, cls, "hasArray", "()Z");
    jmethodID array = (*env)->GetMethodID(env, cls, "array", "()[B");
    jmethodID array_offset = (*env)->GetMethodID(env, cls, "arrayOffset", "()I");
    (*env)->DeleteLocalRef(env, cls);
    if (!(*env)->CallBooleanMethod(env, buffer, has)) return NULL;
    jbyteArray bytes = (*env)->CallObjectMethod(env, buffer, array);
    jint base = (*env)->CallIntMethod(env, buffer, array_offset);
    if ((jlong)base + offset + size > (*env)->GetArrayLength(env, bytes)) return NULL;
    *copy = malloc(size > 0 ? size : 1);
    (*env)->GetByteArrayRegion(env, bytes, base + offset, size, (jbyte *)*copy);
    (*env)->DeleteLocalRef(env, bytes);
    return *copy;
}

/* ---------------------------------------------------------------- files */

char *file_read(const char *path, long *size) {
    if (path == NULL) return NULL;
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *data = malloc(n + 1);
    if (fread(data, 1, n, f) != (size_t)n) {
        free(data);
        fclose(f);
        return NULL;
    }
    fclose(f);
    data[n] = 0;
    if (size) *size = n;
    return data;
}

int file_exists(const char *path) {
    struct stat st;
    return path != NULL && stat(path, &st) == 0;
}

void path_format(char *out, size_t size, const char *pattern, int n) {
    const char *at = strstr(pattern, "%d");
    if (at == NULL) {
        snprintf(out, size, "%s", pattern);
    } else {
        snprintf(out, size, "%.*s%d%s", (int)(at - pattern), pattern, n, at + 2);
    }
}

/* ---------------------------------------------------------------- ISO base media files */

static void put32(uint8_t *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static uint32_t get32(const uint8_t *p) {
    return ((uint32_t)p[0] << 24) | ((uint32_t)p[1] << 16) | ((uint32_t)p[2] << 8) | p[3];
}

static uint64_t get64(const uint8_t *p) {
    return ((uint64_t)get32(p) << 32) | get32(p + 4);
}

/* An http:// output (a live push): the bytes go as the chunked body of a POST to it. */
static int send_all(int fd, const void *data, size_t size) {
    for (const char *p = data; size > 0;) {
        ssize_t n = send(fd, p, size, MSG_NOSIGNAL);
        if (n <= 0) return -1;
        p += n;
        size -= (size_t)n;
    }
    return 0;
}

static ssize_t http_write(void *cookie, const char *data, size_t size) {
    int fd = (int)(intptr_t)cookie;
    char head[24];
    int n = snprintf(head, sizeof(head), "%zx\r\n", size);
    if (size == 0) return 0;
    if (send_all(fd, head, n) || send_all(fd, data, size) || send_all(fd, "\r\n", 2)) return -1;
    return (ssize_t)size;
}

/* Ends the body and waits (5 s at most) for the answer. */
static int http_close(void *cookie) {
    int fd = (int)(intptr_t)cookie;
    char answer[256];
    struct timeval timeout = {5, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));
    if (send_all(fd, "0\r\n\r\n", 5) == 0) recv(fd, answer, sizeof(answer), 0);
    return close(fd);
}

static FILE *http_open(const char *url) {
    char host[256], port[8] = "80";
    const char *at = url + 7, *path = strchr(at, '/');
    if (path == NULL) path = at + strlen(at);
    const char *colon = memchr(at, ':', (size_t)(path - at));
    size_t host_len = (size_t)((colon != NULL ? colon : path) - at);
    if (host_len >= sizeof(host)) return NULL;
    memcpy(host, at, host_len);
    host[host_len] = 0;
    if (colon != NULL) snprintf(port, sizeof(port), "%.*s", (int)(path - colon - 1), colon + 1);
    struct addrinfo hints = {0}, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai) != 0) return NULL;
    int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    int rv = fd < 0 ? -1 : connect(fd, ai->ai_addr, ai->ai_addrlen);
    freeaddrinfo(ai);
    char head[1024];
    int n = snprintf(head, sizeof(head), "POST %s HTTP/1.1\r\nHost: %s:%s\r\n"
                     "Transfer-Encoding: chunked\r\nConnection: close\r\n\r\n",
                     *path ? path : "/", host, port);
    if (rv != 0 || n >= (int)sizeof(head) || send_all(fd, head, (size_t)n) != 0) {
        if (fd >= 0) close(fd);
        return NULL;
    }
    cookie_io_functions_t io = {NULL, http_write, NULL, http_close};
    return fopencookie((void *)(intptr_t)fd, "w", io);
}

int mp4_open(mp4_out *m, const char *path) {
    memset(m, 0, sizeof(*m));
    m->f = strncmp(path, "http://", 7) == 0 ? http_open(path) : fopen(path, "wb");
    if (m->f == NULL) return -1;
    static const uint8_t ftyp[] = {
        0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
        'i', 's', 'o', 'm', 'm', 'p', '4', '1',
    };
    fwrite(ftyp, 1, sizeof(ftyp), m->f);
    m->mdat_at = ftell(m->f);
    static const uint8_t mdat[] = {0, 0, 0, 8, 'm', 'd', 'a', 't'};
    fwrite(mdat, 1, sizeof(mdat), m->f);
    return 0;
}

int mp4_write(mp4_out *m, const void *data, size_t size) {
    if (m->f == NULL) return -1;
    if (fwrite(data, 1, size, m->f) != size) return -1;
    m->bytes += size;
    return 0;
}

void mp4_close(mp4_out *m, int64_t duration_ms) {
    if (m->f == NULL) return;
    uint8_t b[8 + 108];
    /* mdat size now that the payload is known */
    put32(b, (uint32_t)(8 + m->bytes));
    if (fseek(m->f, m->mdat_at, SEEK_SET) == 0) { /* a push can't seek: its mdat stays open */
        fwrite(b, 1, 4, m->f);
        fseek(m->f, 0, SEEK_END);
    }
    /* moov { mvhd version 0, timescale 1000 } */
    memset(b, 0, sizeof(b));
    put32(b, sizeof(b));
    memcpy(b + 4, "moov", 4);
    uint8_t *h = b + 8;
    put32(h, 108);
    memcpy(h + 4, "mvhd", 4);
    put32(h + 20, 1000);
    put32(h + 24, (uint32_t)(duration_ms > 0 ? duration_ms : 0));
    put32(h + 28, 0x00010000);          /* rate 1.0 */
    h[32] = 1;                          /* volume 1.0 */
    put32(h + 44, 0x00010000);          /* unity matrix */
    put32(h + 60, 0x00010000);
    put32(h + 76, 0x40000000);
    put32(h + 104, 1);                  /* next track id */
    fwrite(b, 1, sizeof(b), m->f);
    fclose(m->f);
    m->f = NULL;
}

/* Finds the child box `type` in [p, end); returns its payload and size. */
static const uint8_t *box_find(const uint8_t *p, const uint8_t *end, const char *type,
                               uint64_t *size) {
    while (end - p >= 8) {
        uint64_t n = get32(p);
        unsigned hdr = 8;
        if (n == 1) {
            if (end - p < 16) return NULL;
            n = get64(p + 8);
            hdr = 16;
        } else if (n == 0) {
            n = end - p;
        }
        if (n < hdr || n > (uint64_t)(end - p)) return NULL;
        if (memcmp(p + 4, type, 4) == 0) {
            *size = n - hdr;
            return p + hdr;
        }
        p += n;
    }
    return NULL;
}

/* Reads the moov box into memory (walking the top level on disk, since mdat may be large). */
static uint8_t *moov_read(const char *path, uint64_t *size) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    uint8_t h[16];
    uint8_t *moov = NULL;
    while (fread(h, 1, 8, f) == 8) {
        uint64_t n = get32(h);
        unsigned hdr = 8;
        if (n == 1) {
            if (fread(h + 8, 1, 8, f) != 8) break;
            n = get64(h + 8);
            hdr = 16;
        }
        if (n == 0 || n < hdr) break;
        if (memcmp(h + 4, "moov", 4) == 0) {
            *size = n - hdr;
            moov = malloc(*size);
            if (fread(moov, 1, *size, f) != *size) {
                free(moov);
                moov = NULL;
            }
            break;
        }
        if (fseek(f, (long)(n - hdr), SEEK_CUR) != 0) break;
    }
    fclose(f);
    return moov;
}

int mp4_probe(const char *path, int64_t *duration_ms, int *angle) {
    uint64_t size, n;
    uint8_t *moov = moov_read(path, &size);
    *duration_ms = 0;
    *angle = 0;
    if (moov == NULL) return -1;
    const uint8_t *end = moov + size;
    const uint8_t *mvhd = box_find(moov, end, "mvhd", &n);
    if (mvhd != NULL && n >= 32) {
        uint64_t scale, duration;
        if (mvhd[0] == 1) {
            scale = get32(mvhd + 20);
            duration = get64(mvhd + 24);
        } else {
            scale = get32(mvhd + 12);
            duration = get32(mvhd + 16);
        }
        if (scale > 0) *duration_ms = (int64_t)(duration * 1000 / scale);
    }
    /* the first track with a picture size gives the angle */
    const uint8_t *p = moov;
    uint64_t trak_size;
    const uint8_t *trak;
    while ((trak = box_find(p, end, "trak", &trak_size)) != NULL) {
        const uint8_t *tkhd = box_find(trak, trak + trak_size, "tkhd", &n);
        if (tkhd != NULL) {
            unsigned matrix = tkhd[0] == 1 ? 52 : 40;
            if (n >= matrix + 44 && get32(tkhd + matrix + 36) != 0) {
                int32_t a = (int32_t)get32(tkhd + matrix);
                int32_t b = (int32_t)get32(tkhd + matrix + 4);
                if (a == 0 && b > 0) *angle = 90;
                else if (a < 0 && b == 0) *angle = 180;
                else if (a == 0 && b < 0) *angle = 270;
                break;
            }
        }
        p = trak + trak_size;
    }
    free(moov);
    return 0;
}

int mp4_mdat(const char *path, long *offset, int64_t *size) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return -1;
    uint8_t h[16];
    int rv = -1;
    while (fread(h, 1, 8, f) == 8) {
        uint64_t n = get32(h);
        unsigned hdr = 8;
        if (n == 1) {
            if (fread(h + 8, 1, 8, f) != 8) break;
            n = get64(h + 8);
            hdr = 16;
        }
        if (memcmp(h + 4, "mdat", 4) == 0) {
            *offset = ftell(f);
            if (n == 0) {
                fseek(f, 0, SEEK_END);
                *size = ftell(f) - *offset;
            } else {
                *size = n - hdr;
            }
            rv = 0;
            break;
        }
        if (n < hdr || fseek(f, (long)(n - hdr), SEEK_CUR) != 0) break;
    }
    fclose(f);
    return rv;
}

/* ---------------------------------------------------------------- images */

static uint32_t crc_table[256];

static uint32_t crc32_update(uint32_t crc, const uint8_t *p, size_t n) {
    if (crc_table[1] == 0) {
        for (uint32_t i = 0; i < 256; i++) {
            uint32_t c = i;
            for (int k = 0; k < 8; k++) c = c & 1 ? 0xEDB88320u ^ (c >> 1) : c >> 1;
            crc_table[i] = c;
        }
    }
    for (size_t i = 0; i < n; i++) crc = crc_table[(crc ^ p[i]) & 0xff] ^ (crc >> 8);
    return crc;
}

static void png_chunk(FILE *f, const char *type, const uint8_t *data, size_t n) {
    uint8_t b[4];
    put32(b, (uint32_t)n);
    fwrite(b, 1, 4, f);
    uint32_t crc = crc32_update(0xffffffffu, (const uint8_t *)type, 4);
    crc = crc32_update(crc, data, n) ^ 0xffffffffu;
    fwrite(type, 1, 4, f);
    fwrite(data, 1, n, f);
    put32(b, crc);
    fwrite(b, 1, 4, f);
}

int png_write(const char *path, int w, int h) {
    if (w <= 0) w = 1;
    if (h <= 0) h = 1;
    FILE *f = fopen(path, "wb");
    if (f == NULL) return -1;
    static const uint8_t sig[] = {0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    fwrite(sig, 1, sizeof(sig), f);
    uint8_t ihdr[13] = {0};
    put32(ihdr, w);
    put32(ihdr + 4, h);
    ihdr[8] = 8;                        /* 8-bit grey */
    png_chunk(f, "IHDR", ihdr, sizeof(ihdr));
    /* rows: filter byte 0, then w grey pixels; zlib stream of stored blocks */
    size_t raw = (size_t)(w + 1) * h;
    size_t blocks = raw / 65535 + 1;
    uint8_t *z = malloc(2 + raw + blocks * 5 + 4);
    size_t at = 0;
    z[at++] = 0x78;
    z[at++] = 0x01;
    uint32_t s1 = 1, s2 = 0;
    size_t left = raw, pos = 0;
    do {
        size_t n = left > 65535 ? 65535 : left;
        z[at++] = left == n ? 1 : 0;
        z[at++] = n & 0xff;
        z[at++] = n >> 8;
        z[at++] = ~n & 0xff;
        z[at++] = (~n >> 8) & 0xff;
        for (size_t i = 0; i < n; i++, pos++) {
            uint8_t v = pos % (size_t)(w + 1) == 0 ? 0 : 0x80;
            z[at++] = v;
            s1 = (s1 + v) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        left -= n;
    } while (left > 0);
    put32(z + at, (s2 << 16) | s1);
    at += 4;
    png_chunk(f, "IDAT", z, at);
    free(z);
    png_chunk(f, "IEND", NULL, 0);
    return fclose(f) == 0 ? 0 : -1;
}

int gif_write(const char *path) {
    static const uint8_t gif[] = {
        'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x80, 0, 0,
        0x80, 0x80, 0x80, 0x80, 0x80, 0x80,
        0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0,
        0x02, 0x02, 0x44, 0x01, 0x00,
        0x3b,
    };
    FILE *f = fopen(path, "wb");
    if (f == NULL) return -1;
    fwrite(gif, 1, sizeof(gif), f);
    return fclose(f) == 0 ? 0 : -1;
}

/* ---------------------------------------------------------------- JSON */

static const char *skip_ws(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n') p++;
    return p;
}

/* Past the end of the string starting at the quote p. */
static const char *skip_string(const char *p) {
    for (p++; *p && *p != '"'; p++) {
        if (*p == '\\' && p[1]) p++;
    }
    return *p ? p + 1 : p;
}

/* Value of the top-level member key, or NULL. */
static const char *json_member(const char *json, const char *key) {
    if (json == NULL) return NULL;
    size_t len = strlen(key);
    int depth = 0;
    for (const char *p = json; *p; ) {
        if (*p == '"') {
            const char *start = p + 1;
            p = skip_string(p);
            if (depth == 1 && (size_t)(p - 1 - start) == len && strncmp(start, key, len) == 0) {
                const char *q = skip_ws(p);
                if (*q == ':') return skip_ws(q + 1);
            }
            continue;
        }
        if (*p == '{' || *p == '[') depth++;
        else if (*p == '}' || *p == ']') depth--;
        p++;
    }
    return NULL;
}

int json_number(const char *json, const char *key, double *out) {
    const char *v = json_member(json, key);
    if (v == NULL) return -1;
    char *end;
    double d = strtod(v, &end);
    if (end == v) return -1;
    *out = d;
    return 0;
}

char *json_string(const char *json, const char *key) {
    const char *v = json_member(json, key);
    if (v == NULL || *v != '"') return NULL;
    const char *end = skip_string(v);
    size_t n = end - v - 2;
    char *s = malloc(n + 1);
    memcpy(s, v + 1, n);
    s[n] = 0;
    return s;
}
