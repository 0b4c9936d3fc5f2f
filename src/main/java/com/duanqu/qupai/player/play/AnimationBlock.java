/*
 * Immutable description of one animation section, with times in milliseconds, that AnimationPlayer
 * reads when it maps play positions to source frames.
 */
package com.duanqu.qupai.player.play;

/**
 * One section of an animation, in milliseconds: the source frames from beginTime to endTime, and
 * how long the section may last when played (minTime 0: may be left out when time is short;
 * maxTime 0: takes the time left over). A section given less time than its frames last is
 * squeezed when shrink is set, else cut.
 */
public class AnimationBlock {

    public final long beginTime;
    public final long endTime;
    public final long minTime;
    public final long maxTime;
    /**
     * Any non-zero value turns squeezing on. Zero plays the frames at normal speed, cutting them
     * short or looping them to fill the time.
     */
    public final int shrink;

    public AnimationBlock(long beginTime, long endTime, long minTime, long maxTime, int shrink) {
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.shrink = shrink;
    }
}
