/*
 * One method giving milliseconds; AnimationPlayer wraps its value into the play span.
 */
package com.duanqu.qupai.player.play;

/**
 * A time source in milliseconds; animations that share one run in step.
 */
public interface Clock {
    long getTime();
}
