/*
 * Keeps all timing state behind the object's monitor, since the UI thread sets it and a drawing
 * thread reads it. start, pause and stop move the own clock between a running base in uptime and a
 * held position. getCurrentPosition picks a time source by priority, and getSourceTime lays the
 * sections end to end over the span to find the frame time.
 */
package com.duanqu.qupai.player.play;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * The timing of an overlay animation. The overlay plays from the play start to the play end
 * (milliseconds of video time); its position is the time since the play start. Where the position
 * comes from:
 * - an external clock, when one is set: the animations that share it loop in step;
 * - in preview (the video plays), the video time that VideoPlay reports;
 * - otherwise its own clock, looping over the play span while started.
 * The position is turned into a time of the animation's source frames through its sections the
 * way the renderer does it, so the preview shows the frames that the exported video shows.
 */
public class AnimationPlayer {

    public interface VideoPlay {
        /**
         * @return the video time in milliseconds
         */
        long getTime();
    }

    private final List<AnimationBlock> _BlockList = new ArrayList<AnimationBlock>();
    private long _DefaultDuration;
    private long _PlayStart;
    private long _PlayEnd;
    private boolean _Preview;
    private VideoPlay _VideoPlay;
    private Clock _ExternalClock;

    private boolean _Running;
    /**
     * Own clock: uptime at position 0 while running, the position itself while not.
     */
    private long _LoopBase;
    private long _PausedPosition;

    public synchronized void setAnimationBlocks(List<AnimationBlock> blocks) {
        _BlockList.clear();
        _BlockList.addAll(blocks);
    }

    /**
     * The natural length of the animation, in milliseconds.
     */
    public synchronized void setDefaltDuration(long duration) {
        _DefaultDuration = duration;
    }

    public synchronized void setPlayTime(long start, long end) {
        _PlayStart = start;
        _PlayEnd = end;
    }

    public synchronized void setPreview(boolean value) {
        _Preview = value;
    }

    public synchronized void setOnVideoPlayListener(VideoPlay listener) {
        _VideoPlay = listener;
    }

    public synchronized void setExternalClock(Clock clock) {
        _ExternalClock = clock;
    }

    public synchronized void start() {
        if (_Running) return;
        _Running = true;
        // Backdating the base by the held position resumes where pause left off; e.g. paused at
        // 1200 ms and started at uptime 50000 gives base 48800.
        _LoopBase = SystemClock.uptimeMillis() - _PausedPosition;
    }

    public synchronized void pause() {
        if (!_Running) return;
        _PausedPosition = SystemClock.uptimeMillis() - _LoopBase;
        _Running = false;
    }

    public synchronized void stop() {
        _Running = false;
        // Unlike pause, stop discards the held position, so the next start begins at 0.
        _PausedPosition = 0;
    }

    public synchronized boolean isRunning() {
        return _Running;
    }

    private long getSpan() {
        final long span = _PlayEnd - _PlayStart;
        // An empty or reversed span falls back to the natural length; e.g. start 2000 and end 2000
        // give the default duration.
        return span > 0 ? span : _DefaultDuration;
    }

    /**
     * @return the position in the play span, in milliseconds
     */
    public synchronized long getCurrentPosition() {
        final long span = getSpan();
        if (span <= 0) {
            return 0;
        }
        if (_ExternalClock != null) {
            // Wraps the shared clock into the span; e.g. clock 7500 with span 3000 gives 1500.
            return _ExternalClock.getTime() % span;
        }
        if (_Preview && _VideoPlay != null) {
            final long t = _VideoPlay.getTime() - _PlayStart;
            // Video time is clamped rather than wrapped: before the play start the position is 0,
            // and past the end it stays at span.
            return Math.max(0, Math.min(t, span));
        }
        final long t = _Running ? SystemClock.uptimeMillis() - _LoopBase : _PausedPosition;
        return t % span;
    }

    /**
     * @return the time of the source frame shown at position, in milliseconds
     */
    public synchronized long getSourceTime(long position) {
        final long duration = getSpan();

        if (_BlockList.isEmpty()) {
            return _DefaultDuration > 0 ? position % _DefaultDuration : position;
        }

        // Sections that may be left out are left out when the span is shorter than the
        // animation; sections without a maximum share what the others leave.
        final boolean short_mode = duration < _DefaultDuration;
        final int count = _BlockList.size();
        final long[] duration_list = new long[count];
        long fixed_duration = 0;
        for (int i = 0; i < count; ++i) {
            final AnimationBlock b = _BlockList.get(i);
            if (short_mode && b.minTime == 0) {
                duration_list[i] = 0;
            } else if (b.maxTime == 0) {
                // -1 marks a section that takes the time left over; it is filled in below.
                duration_list[i] = -1;
            } else {
                duration_list[i] = b.maxTime;
                fixed_duration += b.maxTime;
            }
        }
        final long ext_duration = duration - fixed_duration;
        // If the fixed sections already exceed the span, the open sections keep -1 and are skipped
        // like sections given no time.
        if (ext_duration >= 0) {
            for (int i = 0; i < count; ++i) {
                if (duration_list[i] < 0) duration_list[i] = ext_duration;
            }
        }

        long start_time = 0;
        long last_end = 0;
        for (int i = 0; i < count; ++i) {
            final long requested = duration_list[i];
            if (requested <= 0) continue;

            final AnimationBlock b = _BlockList.get(i);
            last_end = b.endTime;
            // Example: sections [0-1000, max 1000] and [1000-3000, max 0] with span 2500 get 1000
            // and 1500; position 1800 falls in the second section at local 800.
            if (position < start_time + requested) {
                final long local = position - start_time;
                final long length = b.endTime - b.beginTime;
                if (length > requested && b.shrink != 0) {
                    // Squeezing maps local time linearly onto the whole section; in the example,
                    // length 2000 over 1500 gives 1000 + 800*2000/1500 = 2066.
                    return b.beginTime + local * length / requested;
                }
                // Without squeezing the frames play at normal speed and repeat when the section is
                // given more time than its frames last. A zero-length section stays on beginTime.
                return b.beginTime + (length > 0 ? local % length : 0);
            }
            start_time += requested;
        }
        // A position past every section shows the end of the last section that was given time, or
        // 0 if none was.
        return last_end;
    }
}
