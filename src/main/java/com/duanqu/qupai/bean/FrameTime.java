/*
 * Serializable timing limits: minimum, maximum, begin and end times plus a shrink value, under a
 * fixed serial version.
 */
package com.duanqu.qupai.bean;

import java.io.Serializable;

public class FrameTime implements Serializable{
	
	private static final long serialVersionUID = 7821490823848983173L;
	public int shrink;
	/**
	 * 最小时间
	 */
	public float minTime;
	/**
	 * 最大时间
	 */
	public float maxTime;
	/**
	 * 启始时间
	 */
	public float beginTime;
	/**
	 * 结束时间
	 */
	public float endTime;
}
