package com.duanqu.qupai.tracking;

import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import java.util.Map;

/**
 * 事件与监听器描述,用于兼容Fragment语境下的使用
 */
public class Tracker implements CompoundButton.OnCheckedChangeListener {

    private final Tracker _Parent;

    /**
     * 构造带语义的上下文
     */
    public Tracker(Tracker parent) {
        _Parent = parent;
    }

    /**
     * 构造根上下文
     */
    public Tracker() {
        this(null);
    }

    /********************************************************************************
     * Fragment 生命周期事件
     ********************************************************************************/
    public void onResume() {}
    public void onPause() {}

    /**
     * onVisibilityChange fires only when the visibility actually changes. Setting the current
     * value does nothing.
     */
    public void setVisibility(View v, int val) {
        int old = v.getVisibility();
        if(old == val) return;

        v.setVisibility(val);
        onVisibilityChange(v, old, val);
    }

    public void onDestroy() {}

    /********************************************************************************
     * UI 回调
     ********************************************************************************/
    public void onVisibilityChange(View v, int old, int val) {}
    public void onActivatedChange(View v) {};

    // Listener for check-box, radio-button, toggle-button
    public void onCheckedChanged(CompoundButton btn, boolean val) {}
    /**
     * Final, so subclasses override the two-argument form, and plain clicks reach it with a null
     * tag.
     */
    public final void onClick(View v) { onClick(v, null); }
    public void onClick(View v, Object tag) {};
    public void onTouch() {};
    public void onDoubleTap(View v) {};

    /********************************************************************************
     * 分析事件
     ********************************************************************************/
    public final void track(int id) { track(id, null); }
    public void track(int id, Object data) {};
    public void track(int id, Map<String,String> params){}




    /**
     * Track event
     * @param event
     * @param context
     */
    public void sendEvent(String event, Context context) {
        // The event is passed up to the parent, and only the root records it. In a chain n
        // trackers deep, the base behaviour queues one copy of the event.
        if(_Parent != null) {
            _Parent.sendEvent(event, context);
            return;
        }
        QupaiTrackAgent.onEvent(event, context);
    }

    /**
     * Track event
     * @param event
     * @param context
     */
    public void sendEvent(String event, Map<String,String> params, Context context) {
        if(_Parent != null) {
            _Parent.sendEvent(event, params, context);
            return;
        }
        QupaiTrackAgent.onEvent(event, params,context);
    }

    public void onCreate(Fragment f) {
        // Creation goes up the parent chain only; the root does nothing here.
        if(_Parent != null) {
            _Parent.onCreate(f);
        }
    }

} // Tracker
