/*
 * QuatetecLive stand-in.
 *
 * The real libQuatetecLive is the camera chip maker's closed decoder library and can't be had.
 * This small JNI library takes its place for com.VelreRel.VideoActivity. It reads recordings as
 * this project's wifination stand-in writes them: a file of complete JPEG frames one after
 * another (each from FF D8 to FF D9), played at 15 frames a second.
 *
 * Frames are split by walking the JPEG markers from SOI through the segments up to SOS, then
 * scanning the entropy-coded data for EOI (skipping stuffed FF 00, RSTn and fill bytes), so an
 * FF D9 inside a segment, such as an embedded EXIF thumbnail, does not end the frame. Bytes
 * outside frames are skipped, and an unfinished frame at the end of the file is dropped.
 *
 * At most one recording is open at a time; decodeinit closes any previous one.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <limits.h>

#define FPS 15

typedef struct {
    long off;
    long len;
} Frame;

static struct {
    FILE *f;
    Frame *frames;
    long count;
    long cap;
    long cur;
    int width;
    int height;
} rec;

static void rec_close(void)
{
    if (rec.f)
        fclose(rec.f);
    free(rec.frames);
    memset(&rec, 0, sizeof rec);
}

static int add_frame(long off, long len)
{
    if (len > INT_MAX)
        return 0; /* too big for one Java byte[]: skipped */
    if (rec.count == rec.cap) {
        long ncap = rec.cap ? rec.cap * 2 : 256;
        Frame *n = realloc(rec.frames, (size_t)ncap * sizeof *n);
        if (!n)
            return -1;
        rec.frames = n;
        rec.cap = ncap;
    }
    rec.frames[rec.count].off = off;
    rec.frames[rec.count].len = len;
    rec.count++;
    return 0;
}

/* SOF0..SOF15, leaving out DHT (C4), JPG (C8) and DAC (CC). */
static int is_sof(int m)
{
    return m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC;
}

/* Reads past an FF and any fill FFs; returns the marker code or EOF. */
static int marker_code(FILE *f)
{
    int m;
    do {
        m = getc(f);
    } while (m == 0xFF);
    return m;
}

/*
 * Parses one frame whose SOI (FF D8) has just been read. Returns 1 once its EOI has been read,
 * 0 when the data is not a well-formed frame, -1 at end of file.
 */
static int parse_frame(FILE *f)
{
    int m = -1; /* marker already read by the entropy scan, if any */

    for (;;) {
        if (m < 0) {
            int c = getc(f);
            if (c == EOF)
                return -1;
            if (c != 0xFF)
                return 0;
            m = marker_code(f);
        }
        if (m == EOF)
            return -1;
        if (m == 0xD9)
            return 1;
        if (m == 0x00 || m == 0xD8)
            return 0;
        if (m == 0x01 || (m >= 0xD0 && m <= 0xD7)) {
            m = -1; /* standalone markers carry no length */
            continue;
        }

        int hi = getc(f), lo = getc(f);
        if (hi == EOF || lo == EOF)
            return -1;
        long rest = (((long)hi << 8) | lo) - 2;
        if (rest < 0)
            return 0;
        if (is_sof(m) && rec.width == 0 && rest >= 5) {
            int b[5];
            for (int i = 0; i < 5; i++)
                if ((b[i] = getc(f)) == EOF)
                    return -1;
            rec.height = (b[1] << 8) | b[2];
            rec.width = (b[3] << 8) | b[4];
            rest -= 5;
        }
        for (; rest > 0; rest--)
            if (getc(f) == EOF)
                return -1;

        if (m != 0xDA) {
            m = -1;
            continue;
        }

        /* Entropy-coded data after SOS runs until a marker other than FF 00 or RSTn. */
        for (;;) {
            int c = getc(f);
            if (c == EOF)
                return -1;
            if (c != 0xFF)
                continue;
            m = marker_code(f);
            if (m == 0x00 || (m >= 0xD0 && m <= 0xD7))
                continue;
            break; /* EOI, EOF, or another segment (e.g. DHT/SOS of a progressive JPEG) */
        }
    }
}

/* Indexes every complete frame of the open file. Returns 0, or -1 on a read or memory error. */
static int index_file(FILE *f)
{
    int c, prev = -1;

    while ((c = getc(f)) != EOF) {
        if (prev == 0xFF && c == 0xD8) {
            long start = ftell(f) - 2;
            if (start < 0)
                return -1;
            int r = parse_frame(f);
            if (r < 0)
                break; /* unfinished last frame: dropped */
            if (r == 1) {
                if (add_frame(start, ftell(f) - start) < 0)
                    return -1;
            } else if (fseek(f, start + 2, SEEK_SET) != 0) {
                return -1; /* not a frame: resume the search just after its SOI */
            }
            prev = -1;
            continue;
        }
        prev = c;
    }
    return ferror(f) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_decodeinit(JNIEnv *env, jclass cls, jstring path)
{
    (void)cls;
    rec_close();
    if (path == NULL)
        return -1;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL)
        return -1;
    rec.f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (rec.f == NULL || index_file(rec.f) < 0 || rec.count == 0) {
        rec_close();
        return -1;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_stepFrame(JNIEnv *env, jclass cls)
{
    if (rec.f == NULL || rec.cur >= rec.count)
        return 0;
    const Frame *fr = &rec.frames[rec.cur];
    jbyte *buf = malloc((size_t)fr->len);
    if (buf == NULL)
        return 0;
    if (fseek(rec.f, fr->off, SEEK_SET) != 0 || fread(buf, 1, (size_t)fr->len, rec.f) != (size_t)fr->len) {
        free(buf);
        return 0;
    }
    rec.cur++;

    /* cls is com.VelreRel.VideoActivity itself, as every native here is static; looking it up by
     * name would give the same class from the same class loader. */
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "onReceiveVideoData", "([B)V");
    if (mid == NULL) {
        free(buf);
        return 0; /* NoSuchMethodError is pending */
    }
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)fr->len);
    if (arr == NULL) {
        free(buf);
        return 0; /* OutOfMemoryError is pending */
    }
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize)fr->len, buf);
    free(buf);
    (*env)->CallStaticVoidMethod(env, cls, mid, arr);
    (*env)->DeleteLocalRef(env, arr);
    return 1; /* an exception from the callback, if any, stays pending for the caller */
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_decodeClose(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    rec_close();
    return 0;
}

JNIEXPORT void JNICALL Java_com_VelreRel_VideoActivity_seekTime(JNIEnv *env, jclass cls, jint time)
{
    (void)env;
    (void)cls;
    long long frame = (long long)time * FPS;
    if (frame < 0)
        frame = 0;
    if (frame > rec.count)
        frame = rec.count;
    rec.cur = (long)frame;
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_currentTime(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return (jint)(rec.cur / FPS);
}

JNIEXPORT jdouble JNICALL Java_com_VelreRel_VideoActivity_duration(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return (jdouble)rec.count / FPS;
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_getWidth(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return rec.width;
}

JNIEXPORT jint JNICALL Java_com_VelreRel_VideoActivity_getHeigth(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return rec.height;
}
