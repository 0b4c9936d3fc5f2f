package com.duanqu.qupai.bean;

/**
 * 批次信息（类）
 */
public class DIYOverlayBatch {
	 /**
	 * 批次id
	 */
	public int batchId;
	/**
	 * 批次名称
	 */
	public String batchName;
	/**
	 * 0 ：无 1：有
	 */
	public int isNewRecommend;
}
