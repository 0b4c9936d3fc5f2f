/*
 * Public static code 10001, read by callers as ResultCode.SHOW_RECORD.
 */
package com.duanqu.qupai.sdk.request;

public class ResultCode {
	public static int SHOW_RECORD = 10001;
}
