/*
 * Turns gyroscope readings into shake callbacks. init fetches the SensorManager and the default
 * gyroscope, start registers this listener at UI rate, and onSensorChanged calls
 * OnShakeListener.onShake when rotation is fast enough. init must run before start or stop,
 * because both use the sensor manager that only init assigns. On a device without a gyroscope,
 * start registers nothing.
 */
package com.valmeza.livingdetection.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class GyroscopeShakeDetector implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor gyroscopeSensor;
    private float[] gyroData = new float[3];
    private static final float SHAKE_THRESHOLD = 2.5f; // Adjust this threshold as needed
    private OnShakeListener shakeListener;
    private long lastUpdate = 0; // To limit the rate of updates
    private Context mContext;

    public GyroscopeShakeDetector(Context context, OnShakeListener listener) {
        mContext = context;
        shakeListener = listener;
    }

    public void init(){
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }


    public void start() {
        if (gyroscopeSensor != null) {
            sensorManager.registerListener(this, gyroscopeSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            gyroData = event.values.clone();

            // Calculate the rotation rate
            float x = Math.abs(gyroData[0]);
            float y = Math.abs(gyroData[1]);
            float z = Math.abs(gyroData[2]);
            // This is the sum of the absolute axis rates in rad/s, not the vector magnitude; for
            // example, (1.0, -1.2, 0.5) gives 2.7, which exceeds the 2.5 threshold.
            float rotationSpeed = x + y + z;

            // Limit the rate of event processing (e.g., every 100ms)
            long currentTime = System.currentTimeMillis();
            // lastUpdate starts at 0, so the first reading always passes. It is then refreshed on
            // every processed reading, even one below the threshold, so a shake within 100 ms of
            // any processed reading is dropped.
            if ((currentTime - lastUpdate) > 100) {
                lastUpdate = currentTime;

                if (rotationSpeed > SHAKE_THRESHOLD) {
                    // Trigger shake event
                    if (shakeListener != null) {
                        shakeListener.onShake();
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake();
    }
}
