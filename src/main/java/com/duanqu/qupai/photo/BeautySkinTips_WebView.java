/*
 * Shows a bundled SVG tip in a WebView each time beauty mode is switched on, making the view
 * visible when the page finishes loading and hiding it again one second later.
 */
package com.duanqu.qupai.photo;

import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BeautySkinTips_WebView implements PhotoBeautySkinListener.OnBeautyEnabledListener {
    private WebView mWebView;

    BeautySkinTips_WebView(WebView webView, int color) {
        mWebView = webView;
        mWebView.setBackgroundColor(color);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The view stays hidden until the asset has loaded, so the tip appears fully
                // drawn.
                mWebView.setAlpha(1);
                mWebView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mWebView.setAlpha(0);
                        mWebView.setVisibility(View.GONE);
                    }

                }, 1000);// hide the tip after one second
            }
        });
    }

    @Override
    public void onBeautyEnabled(boolean enabled) {
        // Only enabling loads the page. Disabling does nothing, and a tip already shown hides
        // itself through the delayed runnable.
        if (enabled == true) {
            mWebView.loadUrl("file:///android_asset/Qupai/recorder/ui/meiyan/document.svg");

        }

    }
}
