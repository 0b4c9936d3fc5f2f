/*
 * Holds the request code used for recorder results.
 */
package com.duanqu.qupai.sdk.request;

public class ResultCode {
    public static final int RECORDER = 0xff08;
}
