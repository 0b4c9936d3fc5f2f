/*
 * Declares the calls one gallery page implementation takes: lifecycle and visibility hints passed
 * on by its fragment, delete, touch and select actions, and queries about the current file. It
 * holds no state or code of its own.
 */
package com.duanqu.qupai.editor;

/**
 * What ImportVideoFragment asks of the page that shows the gallery files of one kind (photos or
 * videos) and turns the chosen one into a project.
 */
public interface ImportResPresenter {

    void onResume();

    void setUserVisibleHint(boolean isVisibleToUser);

    void onStop();

    /**
     * Deletes the current file, after the user confirmed it.
     */
    void delete();

    boolean isCurrentListEmpty();

    void dispatchTouchEvent();

    /**
     * Modification time of the current file, -1 when there is none.
     */
    long getLastModifiedTimestamp();

    /**
     * Imports the current file, as a tap on it does.
     */
    void dispatchOnSelect();
}
