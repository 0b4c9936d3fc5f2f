/*
 * Listens through the recorder binding for changes to the clip list and to single clips. On each
 * change it recomputes the layout's progress and the time label from the clip manager's totals.
 */
package com.duanqu.qupai.recorder;

import android.widget.TextView;

import com.duanqu.qupai.project.Clip;

/**
 * Shows the recorded time in seconds above the end of the recorded part of the timeline.
 */
public class TimelineTimeBinding implements ClipManager.Listener, ClipManager.OnClipChangeListener {

    private final TimelineTimeLayout _Layout;
    private final TextView _Time;

    public TimelineTimeBinding(TimelineTimeLayout layout, RecorderBinding binding) {
        _Layout = layout;
        _Time = (TextView) layout.findViewById(R.id.timeline_time);
        binding.addListener(this);
        binding.addClipChangeListener(this);
    }

    @Override
    public void onClipListChange(ClipManager manager, int event) {
        update(manager);
    }

    @Override
    public void onClipChange(ClipManager manager, Clip clip) {
        update(manager);
    }

    private void update(ClipManager manager) {
        final int duration = manager.getDuration();
        final int max = manager.getMaxDuration();
        // Progress is duration over max, capped at 1: 4500 of 15000 gives 0.3, and a max of 0
        // gives 0.
        _Layout.setProgress(max > 0 ? Math.min(1f, (float) duration / max) : 0);
        // Milliseconds are shown as seconds (4500 as 4.5) in the string resource's format.
        _Time.setText(_Time.getResources().getString(R.string.qupai_recorder_timeline_time, duration / 1000f));
    }
}
