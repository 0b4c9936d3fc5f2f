/*
 * Callback pair called when recording of a Clip starts and when it stops, each with a long
 * timestamp.
 */
package com.duanqu.qupai.media;

import com.duanqu.qupai.project.Clip;

public interface RecordListener {
	
	public void onRecordStart(long startTimeUS, Clip item);
	
	public void onRecordStop(long stopTimeUS, Clip item);

}
