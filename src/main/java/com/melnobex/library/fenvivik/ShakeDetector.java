/*
 * Turns accelerometer readings into shake events. The constructor gets the sensor service and
 * registers at once, so listening starts without a separate start call. Each reading is sampled at
 * most every 100 ms by the change in summed acceleration. Seven strong samples, each within 250 ms
 * of the last, call onShake on the listener, with at least 1750 ms between calls.
 */
package com.melnobex.library.fenvivik;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.utils.utils.AppUtils;

public class ShakeDetector implements SensorEventListener
{
    private OnShakeListener listener;
    private Context context;
    private SensorManager sensorManager;
    /**
     * With these start values and lastSample at 0, the first sample's time gap is the whole clock
     * reading, so its speed comes out tiny and never counts.
     */
    private float lastX = -1.0f, lastY = -1.0f, lastZ = -1.0f;
    private long lastUpdate;
    private long lastShakeTime = 0L;
    private int shakeCount = 0;
    private long lastSample = 0L;

    public ShakeDetector(Context context)
    {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager == null)
            AppUtils.helper.log("samplestudio.fenvivik", "Sensors not supported");

        start();
    }

    public void stop()
    {
        if(sensorManager == null)
            return; // No sensor available
        sensorManager.unregisterListener(this);
    }

    public void start()
    {
        if(sensorManager == null)
            return; // No sensor available
        boolean supported = false;
        try
        {
             supported = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }
        catch(Exception ex) {}
        // After a false result or an exception from registerListener, the listener is unregistered
        // so no partial registration is left.
        if(!supported)
            sensorManager.unregisterListener(this);
    }

    public void setListener(OnShakeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;

        long curTime = System.currentTimeMillis();

        // Too long since the last strong movement: start counting again
        if ((curTime - lastUpdate) > 250)
            shakeCount = 0;

        // Sample at most every 100 ms
        if ((curTime - lastSample) > 100)
        {
            // Example: summed values changing by 7 over 120 ms give 7 / 120 * 10000 ≈ 583, above
            // 500; the same change over 150 ms gives ≈ 467 and is ignored.
            float speed = Math.abs(event.values[0] + event.values[1] + event.values[2] - lastX - lastY - lastZ) / (curTime - lastSample) * 10000;
            if(speed > 500)
            {
                shakeCount++;
                // Seven samples more than 100 ms apart take over 600 ms; the 1750 ms gap keeps one
                // long shake from firing again and again.
                if ((shakeCount >= 7) && (curTime - lastShakeTime) > 1750)
                {
                    lastShakeTime = curTime;
                    shakeCount = 0;

                    if(listener != null)
                        listener.onShake();
                }
                lastUpdate = curTime;
            }
            // The baseline updates after every sample, strong or not, so each speed is measured
            // against the previous sample.
            lastSample = curTime;
            lastX = event.values[0];
            lastY = event.values[1];
            lastZ = event.values[2];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    public interface OnShakeListener
    {
        void onShake();
    }
}
