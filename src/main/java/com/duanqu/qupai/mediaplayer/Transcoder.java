/*
 * Contract for a transcoder: set a DataSpec source, start and stop it, read flow size and packet
 * count, and receive start, stop and error callbacks naming the transcoder.
 */
package com.duanqu.qupai.mediaplayer;

public interface Transcoder {
    void setDataSource(DataSpec argDataSource);
    void start();
    void stop();
    long getFlowSize();
    long getPacketCount();

    public interface OnInfoListener {
        void onStart(Transcoder argPlayer);
        void onStop(Transcoder argPlayer);
    }

    public interface OnErrorListener{
        void onError(Transcoder argPlayer, int errorCode);
    }

    void setInfoListener(OnInfoListener listener);
    void setErrorListener(OnErrorListener listener);
}
