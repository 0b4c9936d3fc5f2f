/*
 * Holds defaults; both paths are fixed once at class load, the thumbnail path being the video path
 * plus ".jpg".
 */
package com.duanqu.qupai.sdk.utils;

public class Common {
	public static String DEFAULT_VIDEO_PATH = FileUtil.newOutgoingFilePath();
	public static String DEFAULT_THUMB_PATH = DEFAULT_VIDEO_PATH + ".jpg";

	public static final int WATER_MARK_RIGHT_TOP = 1;
	public static final int WATER_MARK_RIGHT_BOTTOM = 2;

	public static final int MAX_DURATION_LIMIT = 60;

	public static final int MIN_DURATION_LIMIT = 2;

}
