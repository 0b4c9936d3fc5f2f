/*
 * Public static settings fields, all null until some code assigns them.
 */
package com.duanqu.qupai.utils;

/**
 * 启动app后初始化
 */
public class Contant {

    public static String space;

    public static String appkey;

    /**
     * 第三方app的Secret
     */
    public static String appSecret;

}
