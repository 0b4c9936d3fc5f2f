/*
 * Keeps a track's clips in one private list that every accessor shares. Auto-detection is off, so
 * Jackson sees that list as a clipList array and the volume as a plain value, both through
 * getter/setter pairs. Duration and validity are worked out on each call by walking the clips in
 * order, so they always follow the current list.
 */
package com.duanqu.qupai.project;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An ordered list of clips that play one after another, with the volume of the track. A project
 * holds its tracks by id (Project.TRACK_ID_PRIMARY, Project.TRACK_ID_DUBBING).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Track {

    @JsonProperty
    public String id;

    /**
     * Starts at 1.0 and is stored exactly as given, since the setter does no clamping.
     */
    private float _Volume = 1.0f;

    @JsonProperty("volume")
    public float getVolume() {
        return _Volume;
    }

    @JsonProperty("volume")
    public void setVolume(float value) {
        _Volume = value;
    }

    private final ArrayList<Clip> _ClipList = new ArrayList<Clip>();

    @JsonProperty("clipList")
    public Clip[] getClipArray() {
        // Returns a fresh array on each call, so changing the array leaves the track untouched.
        return _ClipList.toArray(new Clip[0]);
    }

    /**
     * Replaces the clips of the track.
     */
    @JsonProperty("clipList")
    public void setClipArray(Clip... clips) {
        // Clearing first makes this a full replacement, and passing no clips leaves the track
        // empty.
        _ClipList.clear();
        _ClipList.addAll(Arrays.asList(clips));
    }

    public Iterable<Clip> getClipIterable() {
        return _ClipList;
    }

    public List<Clip> getClipList() {
        // This is the live list, so adding or removing through it changes the track directly.
        return _ClipList;
    }

    public int getClipCount() {
        return _ClipList.size();
    }

    public Clip getClip(int index) {
        return _ClipList.get(index);
    }

    /**
     * Null when the track is empty.
     */
    public Clip getLastClip() {
        return _ClipList.isEmpty() ? null : _ClipList.get(_ClipList.size() - 1);
    }

    public void addClip(Clip clip) {
        _ClipList.add(clip);
    }

    public Clip removeLastClip() {
        // On an empty track this throws IndexOutOfBoundsException, so check isEmpty first.
        return _ClipList.remove(_ClipList.size() - 1);
    }

    public boolean isEmpty() {
        return _ClipList.isEmpty();
    }

    /**
     * The clips play back to back, so the track lasts as long as their durations together.
     */
    public long getDurationNano() {
        long duration = 0;
        for (Clip clip : _ClipList) {
            duration += clip.getDurationNano();
        }
        return duration;
    }

    public long getDurationMilli() {
        // The conversion truncates: 2,999,999 ns gives 2 ms.
        return TimeUnit.NANOSECONDS.toMillis(getDurationNano());
    }

    /**
     * A track is valid when every clip is.
     */
    public boolean validate() {
        // An empty track passes, because the loop never runs.
        for (Clip clip : _ClipList) {
            if (!clip.validate()) {
                return false;
            }
        }
        return true;
    }
}
