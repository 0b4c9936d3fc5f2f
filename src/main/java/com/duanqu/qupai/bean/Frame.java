/*
 * One configured frame step: picture id, alpha and duration, serializable under a fixed version
 * id.
 */
package com.duanqu.qupai.bean;

import java.io.Serializable;

/**
 * 帧调度类（配置文件中）
 */
public class Frame implements Serializable{
	
	private static final long serialVersionUID = 3336548451326761341L;
	/**
	 * 图片资源ID
	 */
	public int pic;
	/**
	 * 透明度
	 */
	public float alpha;
	/**
	 * 持续时间
	 */
	public float time;
}
