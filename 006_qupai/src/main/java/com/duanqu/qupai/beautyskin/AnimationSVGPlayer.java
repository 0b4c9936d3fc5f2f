/*
 * Loads an HTML page into a WebView that stays invisible until loading finishes, then shows it and
 * hides it again after a fixed delay. play sets everything up, and the WebViewClient callback does
 * the reveal and schedules the hide. Below KitKat the view uses a software layer; from KitKat on
 * it uses a hardware layer.
 */
package com.duanqu.qupai.beautyskin;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.duanqu.qupai.recorder.R;

/**
 * 动画svg播放控制器
 */
public class AnimationSVGPlayer {

    public static final String TAG = "AnimationSVGPlayer";
    private WebView _View ;
    private Context _Context;

    public AnimationSVGPlayer(WebView view, Context context){
        _View = view;
        _Context = context;
    }

    /**
     *
     * @param url html文件
     * @param timeMill 动画播放完毕的时间
     */
    public void play(String url, final long timeMill){
        // Alpha zero keeps the half-loaded page from showing; onPageFinished sets it back to 1.
        _View.setAlpha(0);
        _View.loadUrl(url);
        _View.setBackgroundColor(_Context.getResources().getColor(R.color.qupai_transparent));
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            _View.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }else {
            _View.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        _View.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                _View.setAlpha(1);
                _View.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
                // The Handler binds to the looper of the thread running this callback. The hide
                // runs timeMill milliseconds after loading ends, whatever the page itself is doing
                // then.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        _View.setAlpha(0);
                        _View.setVisibility(View.GONE);
                    }
                }, timeMill);
            }
        });
    }
}
