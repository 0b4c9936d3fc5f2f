/*
 * Base class for media-session elements whose frames are produced on the native side and pulled
 * from Java. The constructor creates a MessageSender on the session's MessageQueue with this
 * object as receiver, and then runs the native _initialize. When native code posts REQUEST_FRAME,
 * the static CALLBACK runs on the session's looper and routes it to onSampleRequest. That method
 * asks the registered SampleProvider to supply a sample. start, flush and stop do nothing here;
 * prepare and release go to native code.
 */
package com.duanqu.qupai.media;

import android.os.Handler;
import android.os.Message;

import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.MessageSender;

public abstract class FrameOutPortLink extends ANativeObject
        implements MediaElement, MediaSampleOutLink {

    public FrameOutPortLink(MediaSession session) {
        _MessageSender = new MessageSender(session.getMessageQueue()
                , CALLBACK, this);

        // _initialize is overridable, so a subclass that redeclares it (as
        // ByteBufferToFramePortLink does) has its own native version run from this constructor.
        _initialize(_MessageSender);
    }

    public void writeEOS() {
        _writeEOS();
    }

    @Override
    public int prepare(MediaSession session) {

        return _prepare();
    }

    @Override
    public boolean start(MediaSession session, boolean paused) {
        return true;
    }

    @Override
    public void flush(MediaSession session) {

    }

    @Override
    public void stop(MediaSession session) {

    }

    @Override
    public void release() {
        // Native state is released before the MessageSender it was initialized with.
        _release();
        _MessageSender.release();
    }

    public void setSampleProvider(SampleProvider provider) {
        _Provider = provider;
    }

    /**
     * With no provider set, frame requests are silently dropped.
     */
    protected void onSampleRequest() {

        if(_Provider != null)
            _Provider.requestSample(this);
    }

    protected native void _initialize(MessageSender ms);

    private native int _prepare();
    private native void _writeEOS();
    private native void _release();

    private final MessageSender _MessageSender;
    private SampleProvider _Provider;

    /**
     * msg.obj is cast to FrameOutPortLink, so the receiver passed to MessageSender is expected
     * back as msg.obj. Every message is reported as handled, even unrecognized ones.
     */
    private static final Handler.Callback CALLBACK = new Handler.Callback()  {
        @Override
        public boolean handleMessage(Message msg) {

            final FrameOutPortLink self = (FrameOutPortLink)msg.obj;

            switch(msg.what) {
                case MediaEvent.REQUEST_FRAME:
                    self.onSampleRequest();
                    break;
            }

            return true;
        }
    };


}
