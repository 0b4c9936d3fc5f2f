/*
 * Lets a recorder expose its elapsed time and a duration cap, and push elapsed time and the
 * reaching of the cap to a registered listener.
 */
package com.duanqu.qupai.utils;

/**
 * A recording source that reports its progress and stops reporting at a duration limit.
 */
public interface ProgressIndicator {

    interface ProgressListener {

        /**
         * Milliseconds recorded so far.
         */
        void onProgress(long time_stamp);

        /**
         * Called once when the recorded time reaches the limit.
         */
        void onLimitReached();
    }

    /**
     * Limit in milliseconds; 0 means none.
     */
    void setDurationLimit(long millisecond);

    /**
     * Milliseconds recorded so far.
     */
    long getDuration();

    void setProgressListener(ProgressListener listener);
}
