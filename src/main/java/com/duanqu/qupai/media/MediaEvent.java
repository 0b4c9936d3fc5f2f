/*
 * Integer message codes shared by the Java handlers and native senders in this package.
 */
package com.duanqu.qupai.media;

public abstract class MediaEvent {

    public static final int VIDEO_RENDER_END = 5;
    public static final int CODEC_TICK = 6;

    public static final int REQUEST_FRAME = 16;
    public static final int DATA_AVAILABLE = 17;
    public static final int END_OF_STREAM = 18;

    /**
     * Session and JNI codes start at separate 0x10000 bases, 65536 and 131072. This keeps them
     * apart from the small per-element codes and from each other: SESSION_START is 65537,
     * JNI_PROGRESS is 131076.
     */
    public static final int SESSION_EVENT_FIRST = 0x00010000;
    public static final int SESSION_START = SESSION_EVENT_FIRST + 1;
    public static final int SESSION_STOP = SESSION_EVENT_FIRST + 2;
    public static final int SESSION_RELEASE = SESSION_EVENT_FIRST + 3;
    public static final int SESSION_START_PAUSED = SESSION_EVENT_FIRST + 4;

    public static final int JNI_EVENT_FIRST = 0x00020000;
    public static final int JNI_VIDEO_DATA = JNI_EVENT_FIRST + 1;
    public static final int JNI_AUDIO_DATA = JNI_EVENT_FIRST + 2;
    public static final int JNI_END_OF_STREAM = JNI_EVENT_FIRST + 3;
    public static final int JNI_PROGRESS = JNI_EVENT_FIRST + 4;
}
