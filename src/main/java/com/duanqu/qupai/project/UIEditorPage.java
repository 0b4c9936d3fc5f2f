/*
 * Numbers the editor pages by declaration order. get throws ArrayIndexOutOfBoundsException for an
 * index outside 0 to 4, and moving a constant renumbers every page after it.
 */
package com.duanqu.qupai.project;

/**
 * The editor tabs. The order is the tab order of the editor screens, so index() is the tab index
 * and get(index) turns a tab index back into a page.
 */
public enum UIEditorPage {
    FILTER_EFFECT,
    DIY_ANIMATION,
    CAPTION,
    MV,
    AUDIO_MIX;

    public int index() {
        return ordinal();
    }

    public static UIEditorPage get(int index) {
        return values()[index];
    }
}
