/*
 * Plays a page-based animation in a WebView for a fixed time. The view stays hidden while the page
 * loads, is shown when loading finishes, and is hidden again after the given delay. Call play
 * before release, which destroys the view.
 */
package com.duanqu.qupai.beautyskin;

import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.duanqu.qupai.recorder.R;

public class AnimationSVGPlayer {

    public static final String TAG = "AnimationSVGPlayer";
    private WebView _View;
    private Resources _Resources;

    public AnimationSVGPlayer(WebView view, Resources resources) {
        _View = view;
        _Resources = resources;
    }

    public void play(String url, final long timeMill) {
        // Zero alpha keeps the partly loaded page invisible until onPageFinished restores it.
        _View.setAlpha(0.0f);

        _View.loadUrl(url);
        _View.setBackgroundColor(_Resources.getColor(R.color.qupai_transparent));
        _View.setLayerType(View.LAYER_TYPE_SOFTWARE, null); //关闭硬件加速
        _View.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                _View.setAlpha(1.0f);
                _View.setVisibility(View.VISIBLE);

                super.onPageFinished(view, url);
                // The hide runs timeMill milliseconds after the page finishes loading, not after
                // play is called.
                Handler handler = new Handler();
                //timeMill 毫秒后隐藏
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _View.setAlpha(0.0f);
                        _View.setVisibility(View.GONE);
                    }
                }, timeMill);
            }
        });
    }

    public void release() {
        _View.destroy();
    }
}
