/*
 * Holds relative request paths that HttpClient.get prefixes with its base address.
 */
package com.duanqu.qupai.sdk.utils.http;

public class URLHelper {



	public static final String GET_APPINFO = "app";

}
