/*
 * Collects the mix settings and, through addClip, an ordered clip list that Jackson serializes.
 */
package com.duanqu.qupai.orch.project;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * The audio of a project for the mixer: its clips, placed in samples at sampleRate, and the length
 * of the mix. Written as JSON.
 */
public class SoundProject {

    public int sampleRate;

    /**
     * In samples.
     */
    public long duration;

    /**
     * Jackson writes this private list under the key clipList, in the order addClip received the
     * clips.
     */
    @JsonProperty("clipList")
    private final ArrayList<SoundClip> _ClipList = new ArrayList<SoundClip>();

    public void addClip(SoundClip clip) {
        _ClipList.add(clip);
    }
}
