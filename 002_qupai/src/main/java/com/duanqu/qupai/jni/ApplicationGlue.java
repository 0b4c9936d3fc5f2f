/*
 * Loads each native library named in a string-array resource, then hands the application's
 * AssetManager to native initialization; dispose() releases the native side again.
 */
package com.duanqu.qupai.jni;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.duanqu.qupai.recorder.R;

public class ApplicationGlue extends ANativeObject {

	public ApplicationGlue(Context context){
		
		String[] lib_list = context.getResources().getStringArray(
                R.array.Qupai_ApplicationGlue_LibraryList);
		
		for(String lib : lib_list)
		{
			try {
				System.loadLibrary(lib);
			} catch (UnsatisfiedLinkError e) {
				Log.e("ApplicationGlue" , lib + "load failed");
			}
		}
		
        _AssetManager = context.getAssets();
        _initialize(_AssetManager);
	}
	
	public void dispose() {
		_dispose();
	}
	
	private native void _initialize(AssetManager asset_manager);
	private native void _dispose();
	
	/**
	 * Holds the AssetManager passed to native code for as long as this object lives.
	 */
	private final AssetManager _AssetManager;
	
}
