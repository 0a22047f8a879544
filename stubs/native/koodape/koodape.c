/*
 * Stand-in for the app's "koodape" JNI library (ApeNative): decodes APE (Monkey's Audio) files
 * with Debian's FFmpeg libraries (libavformat, libavcodec, libswresample) into interleaved 32-bit
 * float PCM. Written from ApeNative/ApeExtractor's calls: a handle from a file descriptor that the
 * library owns (closed by close, or at once when open fails), one PCM block per read, seek by time.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>

#define IO_BUFFER_SIZE 32768
#define BLOCK_FRAMES 4096

typedef struct {
    int fd;
    AVFormatContext *fmt;
    AVIOContext *io;
    AVCodecContext *codec;
    SwrContext *swr;
    AVPacket *packet;
    AVFrame *frame;
    int stream;
    int channels;
    int rate;
    float *pending;       /* decoded samples not yet handed out */
    int pending_frames;
    int pending_offset;
    int pending_capacity; /* in frames */
    int64_t pending_us;   /* time of pending[pending_offset] */
    int64_t skip_until_us;/* samples before this time are dropped after a seek */
    int64_t last_us;
    int sync;             /* the next frame's timestamp starts the count (after open or seek) */
    int eof;
} Ape;

static int read_fd(void *opaque, uint8_t *buf, int size) {
    Ape *a = opaque;
    ssize_t n = read(a->fd, buf, size);
    if (n < 0) return AVERROR(EIO);
    return n == 0 ? AVERROR_EOF : (int) n;
}

static int64_t seek_fd(void *opaque, int64_t offset, int whence) {
    Ape *a = opaque;
    if (whence == AVSEEK_SIZE) {
        struct stat st;
        return fstat(a->fd, &st) == 0 ? st.st_size : -1;
    }
    return lseek(a->fd, offset, whence & ~AVSEEK_FORCE);
}

static void release(Ape *a) {
    if (a->fmt) avformat_close_input(&a->fmt);
    if (a->io) {
        av_freep(&a->io->buffer);
        avio_context_free(&a->io);
    }
    avcodec_free_context(&a->codec);
    swr_free(&a->swr);
    av_packet_free(&a->packet);
    av_frame_free(&a->frame);
    free(a->pending);
    if (a->fd >= 0) close(a->fd);
    free(a);
}

static Ape *open_fd(int fd) {
    Ape *a = calloc(1, sizeof(Ape));
    if (!a) { close(fd); return NULL; }
    a->fd = fd;
    a->stream = -1;
    a->sync = 1;
    uint8_t *buffer = av_malloc(IO_BUFFER_SIZE);
    a->io = buffer ? avio_alloc_context(buffer, IO_BUFFER_SIZE, 0, a, read_fd, NULL, seek_fd) : NULL;
    a->fmt = avformat_alloc_context();
    if (!a->io || !a->fmt) { if (!a->io) av_free(buffer); release(a); return NULL; }
    a->fmt->pb = a->io;
    a->fmt->flags |= AVFMT_FLAG_CUSTOM_IO;
    if (avformat_open_input(&a->fmt, NULL, NULL, NULL) < 0) { release(a); return NULL; }
    if (avformat_find_stream_info(a->fmt, NULL) < 0) { release(a); return NULL; }
    const AVCodec *decoder = NULL;
    a->stream = av_find_best_stream(a->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &decoder, 0);
    if (a->stream < 0 || !decoder) { release(a); return NULL; }
    AVStream *st = a->fmt->streams[a->stream];
    a->codec = avcodec_alloc_context3(decoder);
    if (!a->codec || avcodec_parameters_to_context(a->codec, st->codecpar) < 0 ||
        avcodec_open2(a->codec, decoder, NULL) < 0) { release(a); return NULL; }
    a->channels = a->codec->ch_layout.nb_channels;
    a->rate = a->codec->sample_rate;
    if (a->channels <= 0 || a->rate <= 0) { release(a); return NULL; }
    if (swr_alloc_set_opts2(&a->swr, &a->codec->ch_layout, AV_SAMPLE_FMT_FLT, a->rate,
                            &a->codec->ch_layout, a->codec->sample_fmt, a->rate, 0, NULL) < 0 ||
        swr_init(a->swr) < 0) { release(a); return NULL; }
    a->packet = av_packet_alloc();
    a->frame = av_frame_alloc();
    if (!a->packet || !a->frame) { release(a); return NULL; }
    return a;
}

/* Time of a decoded frame: its own timestamp after open or seek, else counted on from the last. */
static int64_t frame_time_us(Ape *a, AVFrame *f) {
    int64_t pts = f->best_effort_timestamp;
    if (!a->sync || pts == AV_NOPTS_VALUE) return a->pending_us;
    a->sync = 0;
    return av_rescale_q(pts, a->fmt->streams[a->stream]->time_base, AV_TIME_BASE_Q);
}

/* Converts one decoded frame into the pending buffer, dropping samples before skip_until_us. */
static int take_frame(Ape *a) {
    int64_t start_us = frame_time_us(a, a->frame);
    int frames = a->frame->nb_samples;
    if (frames > a->pending_capacity) {
        float *grown = realloc(a->pending, (size_t) frames * a->channels * sizeof(float));
        if (!grown) return -1;
        a->pending = grown;
        a->pending_capacity = frames;
    }
    uint8_t *out = (uint8_t *) a->pending;
    int converted = swr_convert(a->swr, &out, frames, (const uint8_t **) a->frame->extended_data, frames);
    if (converted < 0) return -1;
    int drop = 0;
    if (a->skip_until_us > start_us) {
        drop = (int) av_rescale(a->skip_until_us - start_us, a->rate, 1000000);
        /* A frame wholly before the seek target is dropped and the target kept for the next. */
        if (drop >= converted) drop = converted;
        else a->skip_until_us = INT64_MIN;
    }
    a->pending_frames = converted;
    a->pending_offset = drop;
    a->pending_us = start_us + av_rescale(drop, 1000000, a->rate);
    return 0;
}

/* Decodes until some samples are pending; returns 0 at the end of the stream, <0 on error. */
static int fill(Ape *a) {
    while (a->pending_offset >= a->pending_frames) {
        int r = avcodec_receive_frame(a->codec, a->frame);
        if (r == 0) {
            if (take_frame(a) < 0) return -1;
            continue;
        }
        if (r == AVERROR_EOF) return 0;
        if (r != AVERROR(EAGAIN)) return -2;
        if (a->eof) return 0;
        r = av_read_frame(a->fmt, a->packet);
        if (r == AVERROR_EOF) {
            a->eof = 1;
            avcodec_send_packet(a->codec, NULL);
            continue;
        }
        if (r < 0) return -3;
        if (a->packet->stream_index == a->stream && avcodec_send_packet(a->codec, a->packet) < 0) {
            av_packet_unref(a->packet);
            return -4;
        }
        av_packet_unref(a->packet);
    }
    return 1;
}

#define APE(h) ((Ape *) (intptr_t) (h))
#define FN(name) Java_com_fenberex_kood_music_player_data_ape_ApeNative_##name

JNIEXPORT jlong JNICALL FN(open)(JNIEnv *env, jobject self, jint fd, jlong sizeHint) {
    return (jlong) (intptr_t) open_fd(fd);
}

JNIEXPORT void JNICALL FN(close)(JNIEnv *env, jobject self, jlong handle) {
    if (handle) release(APE(handle));
}

JNIEXPORT jint JNICALL FN(read)(JNIEnv *env, jobject self, jlong handle, jbyteArray output) {
    Ape *a = APE(handle);
    int r = fill(a);
    if (r <= 0) return r;
    int frame_bytes = a->channels * (int) sizeof(float);
    int frames = (*env)->GetArrayLength(env, output) / frame_bytes;
    int available = a->pending_frames - a->pending_offset;
    if (frames > available) frames = available;
    if (frames <= 0) return -5;
    (*env)->SetByteArrayRegion(env, output, 0, frames * frame_bytes,
                               (const jbyte *) (a->pending + (size_t) a->pending_offset * a->channels));
    a->last_us = a->pending_us;
    a->pending_offset += frames;
    a->pending_us += av_rescale(frames, 1000000, a->rate);
    return frames * frame_bytes;
}

JNIEXPORT jint JNICALL FN(sampleRate)(JNIEnv *env, jobject self, jlong handle) {
    return APE(handle)->rate;
}

JNIEXPORT jint JNICALL FN(channels)(JNIEnv *env, jobject self, jlong handle) {
    return APE(handle)->channels;
}

JNIEXPORT jlong JNICALL FN(durationUs)(JNIEnv *env, jobject self, jlong handle) {
    Ape *a = APE(handle);
    if (a->fmt->duration != AV_NOPTS_VALUE) return a->fmt->duration;
    AVStream *st = a->fmt->streams[a->stream];
    return st->duration == AV_NOPTS_VALUE ? -1 : av_rescale_q(st->duration, st->time_base, AV_TIME_BASE_Q);
}

JNIEXPORT jboolean JNICALL FN(seekToUs)(JNIEnv *env, jobject self, jlong handle, jlong timeUs) {
    Ape *a = APE(handle);
    AVStream *st = a->fmt->streams[a->stream];
    int64_t target = av_rescale_q(timeUs, AV_TIME_BASE_Q, st->time_base);
    if (av_seek_frame(a->fmt, a->stream, target, AVSEEK_FLAG_BACKWARD) < 0) return JNI_FALSE;
    avcodec_flush_buffers(a->codec);
    a->pending_frames = a->pending_offset = 0;
    a->pending_us = timeUs;
    a->skip_until_us = timeUs;
    a->sync = 1;
    a->eof = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(seekable)(JNIEnv *env, jobject self, jlong handle) {
    return (APE(handle)->io->seekable & AVIO_SEEKABLE_NORMAL) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL FN(bitRate)(JNIEnv *env, jobject self, jlong handle) {
    return APE(handle)->fmt->bit_rate;
}

JNIEXPORT jlong JNICALL FN(positionBytes)(JNIEnv *env, jobject self, jlong handle) {
    return avio_tell(APE(handle)->io);
}

JNIEXPORT jlong JNICALL FN(lastTimestampUs)(JNIEnv *env, jobject self, jlong handle) {
    return APE(handle)->last_us;
}

JNIEXPORT jint JNICALL FN(frameCapacity)(JNIEnv *env, jobject self, jlong handle) {
    return BLOCK_FRAMES * APE(handle)->channels * (int) sizeof(float);
}
