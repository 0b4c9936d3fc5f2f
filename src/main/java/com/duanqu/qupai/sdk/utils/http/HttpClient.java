/*
 * Issues blocking HTTP GET requests. Paths that don't start with "http" get a base address from
 * ServerSettings put in front of them. Each outcome is reported to a listener, which must be set
 * before get is called.
 */
package com.duanqu.qupai.sdk.utils.http;

import android.util.Log;

import com.duanqu.qupai.http.ServerSettings;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpClient {


	private static String BASE_URL = "https://cms.videosdk.example/manager/sdk.do?";

	public LoadListenner loadListenner;

	public static final int Error_HTTP = 10065;

	public void setLoadListenner(LoadListenner loadListenner) {
		this.loadListenner = loadListenner;
	}

	/**
	 * Returns the body only on status 200. On any other status or an IOException, the listener
	 * gets Error_HTTP and an empty string is returned.
	 */
	public String get(String url) {
		String result = "";
		try {
			HttpGet mHttpGet = new HttpGet(getAbsoluteUrl(url));

			HttpResponse mHttpResp = new DefaultHttpClient().execute(mHttpGet);

			if (mHttpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Log.d("appinfo", "url" + url);
				result = EntityUtils.toString(mHttpResp.getEntity());
				loadListenner.onLoadEnd(result, mHttpResp.getStatusLine().getStatusCode());

			} else {
				Log.d("appinfo", "url" + url);
				loadListenner.onLoadError(Error_HTTP, result);
			}

		} catch (IOException e) {
			loadListenner.onLoadError(Error_HTTP, result);
			e.printStackTrace();
		}
		return result;
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		// A path like "app" becomes the ServerSettings result plus "app"; absolute URLs pass
		// through unchanged.
		if (!relativeUrl.trim().startsWith("http")) {
			relativeUrl = ServerSettings.url(BASE_URL) + relativeUrl.trim();
		}
		return relativeUrl;
	}

	public static interface LoadListenner {


		public void onLoadError(int error,  Object obj);



		public void onLoadEnd( Object obj, int statusCode);
	}

}
