/*
 * Base for sound-project clips: a start and end position in samples, a mix weight and a group ID.
 * The Kind is emitted as a JSON property to tag the subtype.
 */
package com.duanqu.qupai.orch.project;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class SoundClip {

    public long startTime;
    public long endTime;

    public float weight = 1;

    /**
     * 用于分组
     */
    public int groupID = 0;

    @JsonProperty
    public abstract Kind getKind();

    public static enum Kind {
        FileClip,
    }
}
