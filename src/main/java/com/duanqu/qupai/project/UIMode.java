/*
 * Modes a project's UI can be in; JSON values must match a constant name exactly, and an unmatched
 * or null value becomes RECORDER.
 */
package com.duanqu.qupai.project;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 *
 * @see UIConfiguration#setUIMode(UIMode)
 */
public enum UIMode {
    RECORDER,
    EDITOR,
    Live,
    Photo;

    @JsonCreator
    public static UIMode create(String value) {
        try {
            return UIMode.valueOf(value);
        } catch (Throwable tr) {
            return RECORDER;
        }
    }
}
