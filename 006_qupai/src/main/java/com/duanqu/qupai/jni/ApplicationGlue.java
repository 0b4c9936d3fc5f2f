/*
 * Loads each native library named in a string-array resource, skipping any that throw
 * UnsatisfiedLinkError, then passes the app's AssetManager to native initialization.
 */
package com.duanqu.qupai.jni;

import android.content.Context;
import android.content.res.AssetManager;

import com.duanqu.qupai.recorder.R;

public class ApplicationGlue extends ANativeObject{
	
	private final AssetManager _AssetManager;
	
	public ApplicationGlue(Context ctx){
		String[] llist = ctx.getResources().getStringArray(R.array.Qupai_ApplicationGlue_LibraryList);
		for(String l : llist){
		  try{
		    System.loadLibrary(l);
		  }catch(UnsatisfiedLinkError e){
		    // libraries that fail to load are skipped
		  }
		}
		_AssetManager = ctx.getAssets();
		
		// This runs after loading because _initialize is itself a native method and must be
		// resolved from a loaded library.
		_initialize(_AssetManager);
	}
	
	public void dispose(){
		_dispose();
	}
	
	private native void _initialize(AssetManager assetman);
	private native void _dispose();

}
