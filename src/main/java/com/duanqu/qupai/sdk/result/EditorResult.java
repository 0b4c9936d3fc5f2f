/*
 * Wraps a Bundle carrying an editing result: output path, thumbnail paths, duration, timestamp and
 * the withMV flag. Setters write into the wrapped bundle and getters read from it, so get() hands
 * out the same live bundle, ready to be put into an intent.
 */
package com.duanqu.qupai.sdk.result;

import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

public class EditorResult {

	public static final String RESULT_KEY = "qupai.edit.result";
	
	private final Bundle _Bundle;
	
	public EditorResult (Bundle bundle){
		this._Bundle = bundle;
	}

	public EditorResult (Intent bundle){
		
		// Reads the nested bundle stored under RESULT_KEY; Intent.getBundleExtra returns null when
		// the intent has none.
		this._Bundle = bundle.getBundleExtra(RESULT_KEY);
	}
	
	public EditorResult(){
		
		this._Bundle = new Bundle();
	}
	
	public Bundle get(){
		
		return this._Bundle;
	}
	
	public static final String XTRA_PATH = "path";
	public static final String XTRA_THUMBNAIL = "thumbnail";
	public static final String XTRA_DURATION = "duration";
	public static final String XTRA_TIMESTAMP = "timestamp";
	/**
	 * Private, unlike the other keys, so only setWithMV and isWithMV touch it.
	 */
	private static final String XTRA_WITH_MV = "withMV";
	
	  
	public void setDuration(int value){
		// Stored as nanoseconds, so 5 seconds becomes 5,000,000,000.
		this._Bundle.putLong(XTRA_DURATION, TimeUnit.SECONDS.toNanos(value));
	}
	
	public void setExportThumbnail(String[] value){
		this._Bundle.putStringArray(XTRA_THUMBNAIL, value);
	}
	
	public void setExportPath(String value){
		this._Bundle.putString(XTRA_PATH, value);
	}
	
	public void setTimestamp(long value){

		this._Bundle.putLong(XTRA_TIMESTAMP, value);
	}
	
	public void setTimestamp(){
		// Uses wall-clock milliseconds since the epoch.
		this.setTimestamp(System.currentTimeMillis());
	}
	
	public void setWithMV(boolean value){
		
		this._Bundle.putBoolean(XTRA_WITH_MV, value);
	}
	
	public String getPath(){
		return _Bundle.getString(XTRA_PATH);
	}
	
	public String[] getThumbnail(){
		return _Bundle.getStringArray(XTRA_THUMBNAIL);
	}
	
	/**
	 * Whole seconds of the duration that the render stores in nanoseconds. Missing keys read back
	 * as 0, null or false, as Bundle getters do.
	 */
	public int getDuration(){
		return (int) TimeUnit.NANOSECONDS.toSeconds(_Bundle.getLong(XTRA_DURATION));
	}
	
	public long getTimestamp(){
		return _Bundle.getLong(XTRA_TIMESTAMP);
	}
	
	public boolean isWithMV(){
		return _Bundle.getBoolean(XTRA_WITH_MV);
	}
}
