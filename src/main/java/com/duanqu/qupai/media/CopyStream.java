/*
 * Java front for a native stream copier: callers set a source URL and a Client, start and stop it,
 * and read flow-size and packet counters from native code. Native code reports start, completion
 * and error through the @CalledByNative methods. These post messages so Client callbacks run on
 * the thread whose Looper the Handler bound to at construction. isStart keeps repeated start or
 * stop calls from reaching native code twice in a row.
 */
package com.duanqu.qupai.media;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.duanqu.qupai.jni.ANativeObject;
import com.duanqu.qupai.jni.CalledByNative;

public class CopyStream extends ANativeObject {
    
	public static final String TAG="CopyStream";
    private boolean isStart=false;

    /**
     * Handler(Callback) binds to the calling thread's Looper, so construct this on a thread that
     * has one; that thread receives every Client callback.
     */
    public CopyStream() {
		_initialize();

		_Handler = new Handler(CALLBACK);
	}
    
	public void setClient(Client cli) {
		_Client = cli;
	}
    
	public void setDataURL(String url) {

		_setDataURL(url);
	}
    
	public long getFlowSize() {
	    return _getFlowSize();
	}
    
	public long getPacketCount() {
	    return _getPacketCount();
	}

	public void start() {
	    if(!isStart){
	        _start();
            isStart=true;
	    }
	}
	
	public void stop() {
	    if(isStart){
	        _stop();
            isStart=false;
	    }
	}
	/**
	 * Goes straight to native disposal without consulting isStart.
	 */
	public void dispose() {
	    
	    _dispose();
	}

	@CalledByNative
	private void notifyStart() {
        _Handler.obtainMessage(WHAT_STREAM_START).sendToTarget();

	}

	@CalledByNative
	private void notifyCompletion() {
        _Handler.obtainMessage(WHAT_STREAM_COMPLETION).sendToTarget();

	}

	@CalledByNative
	private void notifyError(int error) {
        // The native error code travels in arg1 and reaches Client.onError unchanged.
        _Handler.obtainMessage(WHAT_STREAM_ERROR, error, 0).sendToTarget();

	}
	public interface Client {

		void onStart();
		
		void onCompletion();
		
		void onError(int error);
	}

	private native void _initialize();
    private native void  _setDataURL(String url);
	private native long  _getFlowSize();
	private native long  _getPacketCount();
	private native void  _start();
	private native void  _stop();
	private native void  _dispose();



	private static final int WHAT_STREAM_START = 0x1;
	private static final int WHAT_STREAM_COMPLETION = 0x2;
    private static final int WHAT_STREAM_ERROR = 0x3;

    /**
     * _Client is checked when the message is delivered, not when the native event fired.
     */
    private final Handler.Callback CALLBACK = new Handler.Callback() {

		@Override
        public boolean handleMessage(Message msg) {
			switch(msg.what) {

			case WHAT_STREAM_START:
                if (_Client != null) {
                    _Client.onStart();
                }
				break;

			case WHAT_STREAM_COMPLETION:
			    Log.i(TAG,"CopyStream complete");
                if (_Client != null) {
                    _Client.onCompletion();
                }
				break;
            case WHAT_STREAM_ERROR:
                if (_Client != null) {
                    _Client.onError(msg.arg1);
                }
                break;
			}
			return false;
		}
	};

	private Client _Client;
	private Handler _Handler;

    
}
