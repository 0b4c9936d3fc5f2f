/*
 * Wraps one audio encoder for a live stream: init creates it with a sample rate and bit rate,
 * start hands its output to an AudioPacketWriter, and stop tears it down so init can run again.
 */
package com.duanqu.qupai.live;

import com.duanqu.qupai.media.AudioMediaCodecRecorder;
import com.duanqu.qupai.recorder.AudioPacketWriter;

/**
 * 直播音频流
 */
public class LiveAudioStream {

    /**
     * 音频录制器
     */
    private AudioMediaCodecRecorder mAudioRecorder;

    /**
     * 初始化音频流
     * @param sample_rate 音频采样率
     * @param bit_rate 编码音频的比特率
     */
    public void init(int sample_rate, int bit_rate){
        if(mAudioRecorder != null){
            throw new RuntimeException("Audio stream has been initialized!");
        }
        mAudioRecorder = new AudioMediaCodecRecorder(sample_rate, bit_rate);
        mAudioRecorder.create();
    }

    /**
     * 开始录制音频流
     * @param audio_writer 音频录制写入组件
     * @param start_time 开始时间
     */
    protected void start(AudioPacketWriter audio_writer, long start_time){
        // The writer gets the encoder's sample rate, channel count and AAC extra data before the
        // encoder is started with it.
        audio_writer.configure(mAudioRecorder.getSampleRate(), mAudioRecorder.getChannelCount(), mAudioRecorder.getAACExtraData());
        mAudioRecorder.start(audio_writer, start_time);
    }

    /**
     * 停止音频流
     */
    protected void stop(){
        mAudioRecorder.stop();
        mAudioRecorder.destroy();
        mAudioRecorder.release();
        // Clearing the field is what lets init succeed again, since init throws while it is
        // non-null.
        mAudioRecorder = null;
    }
}
