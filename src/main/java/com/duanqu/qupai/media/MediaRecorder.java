/*
 * A MediaElement that drives a native recorder. It is fed by audio and video
 * ByteBufferToFramePortLinks and writes to an output file. Native events reach the static CALLBACK
 * through a MessageSender on the session's queue. End-of-stream and progress events each fire a
 * caller-supplied Message at most once. The caller must re-arm that Message to receive another
 * notification, and stop() disarms both.
 */
package com.duanqu.qupai.media;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.MessageSender;

public class MediaRecorder extends ANativeObject implements MediaElement {

  public static final int VIDEO_PRESET_DRAFT = 1;
  public static final int VIDEO_PRESET_PUBLISH = 2;

	public MediaRecorder(MediaSession session) {
		_MessageSender = new MessageSender(session.getMessageQueue()
				, CALLBACK, this);
		_initialize(_MessageSender);
	}

	/**
	 * Null or empty names are rejected with false before any native call.
	 */
	public boolean setOutput(String filename) {

		if(TextUtils.isEmpty(filename)) {
			return false;
		}
		_setOutput(filename);
		return true;
	}

	public void configureVideo(int config, ColorRange colorRange) {
    // Only the enum's numeric value crosses to native code.
    _configureVideo(config, colorRange.value);
  }

	public void configureAudio(int codec) {

		_configureAudio(codec);
	}

	public void setAudioInLink(ByteBufferToFramePortLink link) {

		_setAudioInLink(link);
	}

	public void setVideoInLink(ByteBufferToFramePortLink queue) {

		_setVideoInLink(queue);
	}

	@Override
	public int prepare(MediaSession session) {

		return _prepare();
	}

	/**
	 * The native start result is discarded; this always reports success.
	 */
	@Override
	public boolean start(MediaSession session, boolean paused) {

		_start();

		return true;
	}

	@Override
	public void flush(MediaSession session) {

	}

	@Override
	public void stop(MediaSession session) {

		_stop();

		// Clearing both messages means no completion or progress notice is delivered after stop().
		_CompletionMessage = null;
		_ProgressMessage = null;
	}

	@Override
	public void release() {

		_release();

		_MessageSender.release();
	}

	private native void _initialize(MessageSender ms);
	private native void _setOutput(String url);
	private native void _configureAudio(int codec);
	private native void _configureVideo(int config, int colorRange);
	private native void _setAudioInLink(ByteBufferToFramePortLink link);
	private native void _setVideoInLink(ByteBufferToFramePortLink queue);
	private native int _prepare();
	private native int _start();
	private native void _abort();
	private native void _stop();
	private native void _release();

	public void abort() {

	  _abort();
  }

	public void setCompletionMessage(Message msg) {

		_CompletionMessage = msg;
	}

	public synchronized void setProgressMessage(Message msg) {

		_ProgressMessage = msg;
	}

	/**
	 * One-shot: the field is cleared before sending, so a repeated end-of-stream event sends
	 * nothing.
	 */
	private void onEndOfStream() {

		if(_CompletionMessage != null) {
			Message msg = _CompletionMessage;

			_CompletionMessage = null;

			msg.sendToTarget();
		}
	}

	/**
	 * The progress value goes into arg2 of the caller's Message, leaving what and arg1 as the
	 * caller set them. The message is then sent and dropped, so setProgressMessage must be called
	 * again for each further report.
	 */
	private void onProgress(int progress) {

		synchronized (this) {
			if(_ProgressMessage != null) {
				_ProgressMessage.arg2 = progress;
				_ProgressMessage.sendToTarget();
				_ProgressMessage = null;
			}
		}
	}

	private final MessageSender _MessageSender;
	private Message             _CompletionMessage;
	private Message             _ProgressMessage;

	/**
	 * Both the Java and JNI end-of-stream codes complete the recording. Progress arrives in arg1
	 * and is re-delivered in arg2.
	 */
	private static final Handler.Callback CALLBACK = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			final MediaRecorder self = (MediaRecorder)msg.obj;

			switch (msg.what) {
				case MediaEvent.END_OF_STREAM:
				case MediaEvent.JNI_END_OF_STREAM:
					self.onEndOfStream();
					break;
				case MediaEvent.JNI_PROGRESS:
					self.onProgress(msg.arg1);
					break;
			}

			return true;
		}
	};
}
