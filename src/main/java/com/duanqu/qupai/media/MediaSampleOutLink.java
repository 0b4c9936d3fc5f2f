package com.duanqu.qupai.media;

/**
 * 媒体数据的输出
 */
public interface MediaSampleOutLink {

    /**
     * 输出一个Sample.
     * Sample的所有权转交给接收方.
     */
    int writeSample(Sample s);

    /**
     * 输出一个EOS.
     */
    void writeEOS();

    /**
     * Pull side of the link: the receiver calls requestSample with this link, and the provider
     * answers by calling writeSample or writeEOS on it.
     */
    public interface SampleProvider {

        /**
         * 请求一个Sample.
         */
        int requestSample(MediaSampleOutLink link);
    }

    /**
     * 设置一个SampleProvider,
     * 用于接收方 {@link SampleProvider#requestSample(MediaSampleOutLink)} 方法 请求一个Sample.
     */
    void setSampleProvider(SampleProvider p);
}
