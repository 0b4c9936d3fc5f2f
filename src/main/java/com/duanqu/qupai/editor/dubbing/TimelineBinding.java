/*
 * Mirrors session playback progress on a progress bar, with range and progress both in
 * milliseconds: a 12 s project sets max 12000, and progress at 3 s shows 3000. The session keeps
 * one listener, so this binding replaces any earlier one.
 */
package com.duanqu.qupai.editor.dubbing;

import android.widget.ProgressBar;

import java.util.concurrent.TimeUnit;

class TimelineBinding implements  DubbingSession.OnProgressChangeListener {

    private final ProgressBar _Progress;

    public TimelineBinding(ProgressBar progress, DubbingSession dubbingSession) {

        _Progress=progress;

        //初始化就需要 dubbingSession  所以传入 session
        dubbingSession.setOnProgressChangeListener(this);
        final long duration_nano=dubbingSession.getDurationNano();
        _Progress.setMax((int) TimeUnit.NANOSECONDS.toMillis(duration_nano));
    }

    @Override
    public void onProgressChange(DubbingSession session, long progress_nano) {

        _Progress.setProgress((int)TimeUnit.NANOSECONDS.toMillis(progress_nano));
    }
}
