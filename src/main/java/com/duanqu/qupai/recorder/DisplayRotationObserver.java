/*
 * Turns accelerometer readings into a screen rotation of 0, 90, 180 or 270 degrees. Subclasses get
 * onRotationChange only when that value changes. start registers the listener once and returns
 * false when the device has no accelerometer. stop unregisters only after a successful start.
 * Readings taken while the device lies nearly flat are ignored, so the last rotation is kept.
 */
package com.duanqu.qupai.recorder;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * @brief 屏幕水平方向角度的离散变化
 */
public abstract class DisplayRotationObserver implements SensorEventListener {

    private final SensorManager    _SensorManager;
    private final Sensor           _Sensor;
    private       boolean          _Started;

    public DisplayRotationObserver(Context context){
        _SensorManager  = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        _Sensor         = _SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * @brief 开启屏幕方向监听
     */
    public boolean start() {
        // Without an accelerometer nothing is registered and the rotation stays at 0.
        if (_Sensor == null) {
            return false;
        }
        if (_Started) {
            return true;
        }
        _SensorManager.registerListener(this, _Sensor, SensorManager.SENSOR_DELAY_NORMAL);
        _Started = true;
        return true;
    }

    public void stop() {
        if(!_Started) return;

        _SensorManager.unregisterListener(this, _Sensor);
        _Started = false;
    }

    protected abstract void onRotationChange(int degrees);

    private int         _Rotation = 0;

    /**
     * @brief 获取最后一次水平方向角度变化
     * @return 水平方向的角度，取值范围为[0,90,180,270]
     */
    public int getRotation(){
        return _Rotation;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final float x = event.values[0];
        final float y = event.values[1];
        final float z = event.values[2];

        float g = (float)Math.sqrt(x * x + y * y + z * z);

        // When at least 80% of gravity lies on z, the device is close to flat and the x/y
        // direction is unreliable, so the reading is dropped.
        if(Math.abs(z) >= 0.8f * g) return;

        // atan2 gives -PI -> PI, normalized to -1 -> 1
        double dir = Math.atan2(y, x) / Math.PI;

        // dir in [-1,1] maps to 0..4. For example, upright with y≈g gives dir 0.5 and rotation 3,
        // which becomes ((3+1)%4)*90 = 0. With x≈g, dir 0 gives 2, which becomes 270. With y≈-g, 1
        // becomes 180. dir of ±1 gives 4 or 0, and both become 90.
        int       rotation = (int)Math.round((dir + 1f) * 2);
        int   new_rot = ((rotation + 1) % 4) * 90;

        // Only a real change calls the subclass, so repeated readings at the same angle are
        // ignored.
        if(new_rot != _Rotation){
            _Rotation = new_rot;

            onRotationChange(_Rotation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
