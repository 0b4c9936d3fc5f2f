/*
 * Names two colour-space constants, PC601 and BT601, in that order.
 */
package com.duanqu.qupai.media;

public enum ColorSpace{
	PC601,
	
	BT601
}
