/*
 * Turns accelerometer readings into a motion state and passes it to native code on every sensor
 * event, together with the acceleration in units of gravity. The constructor stores the context
 * and then initializes the native side. start registers this object as the accelerometer listener
 * and stop unregisters it; the synchronized methods guard the running flag. Each onSensorChanged
 * call classifies the magnitude as standing, moving or shaking, swaps X and Y when the device's
 * natural orientation is landscape, and sends the negated components.
 */
package com.rentarex.idrecoplugin;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

final class MotionManager implements SensorEventListener
{
    // ***********************************************************************
    // fields
    // ***********************************************************************
    private Context         m_context            = null;
    private SensorManager   m_sensorManager      = null;            // Get a sensor manager to listen for shakes
    private Sensor          m_accelerometer      = null;    // Accelerometer sensor
    /**
     * Guarded by the synchronized methods; start returns early while it is true.
     */
    private boolean         m_running            = false;
    private long            m_lastShakingTime    = -1;   // time stamp for last shake event

    // ***********************************************************************
    // constants
    // ***********************************************************************
    private static final float      SHAKE_THRESHOLD_GRAVITY = 2.0f;
    private static final float      MOVE_THRESHOLD_GRAVITY = 1.1f;
    private static final int        SHAKE_TIMEOUT_MS = 500;
    private static final int        SHAKE_EVENT         = 1;
    private static final int        SHAKE_EVENT_STANDING= 1;
    private static final int        SHAKE_EVENT_MOVING  = 2;
    private static final int        SHAKE_EVENT_SHAKING = 3;

    // ***********************************************************************
    // ctor & dtor
    // ***********************************************************************
    public MotionManager(@NonNull Context context)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS("context = " + context);
        setContext(context);
        nativeMotionInitObj();
    }

    // ***********************************************************************
    // public methods
    // ***********************************************************************
    public void setContext (@NonNull Context context)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS("context = " + context);
        m_context = context;
    }

    public synchronized boolean start()
    {
        if (m_running)
            return true;

        m_running = true;
        // The sensor manager is fetched again on each start, while the accelerometer is looked up
        // once and then reused.
        m_sensorManager = (SensorManager)m_context.getSystemService(Context.SENSOR_SERVICE);
        if (m_accelerometer == null)
            m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // SENSOR_DELAY_GAME sets the event rate for shake detection. Without an accelerometer, or
        // when registration fails, start fails.
        if (!m_sensorManager.registerListener(this, m_accelerometer, SensorManager.SENSOR_DELAY_GAME))
        {
            m_running = false;
            return false;
        }

        return true;
    }

    public synchronized boolean stop()
    {
        // Before any start the manager is null, so only the flag is cleared; unregistering removes
        // this listener from every sensor.
        if (m_sensorManager != null)
            m_sensorManager.unregisterListener(this);
        m_running = false;
        return  true;
    }

    public synchronized boolean isRunning()
    {
        return m_running;
    }

    // ***********************************************************************
    // implements SensorEventListener: event handler
    // ***********************************************************************
    public void onAccuracyChanged (android.hardware.Sensor sensor, int accuracy) { }

    public void onSensorChanged (android.hardware.SensorEvent event)
    {
        int state = SHAKE_EVENT_SHAKING;

        // normalize to gravities
        float gX  = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY  = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ  = event.values[2] / SensorManager.GRAVITY_EARTH;
        float gF  = (float)Math.sqrt(gX * gX + gY * gY + gZ * gZ);       // gForce will be 1 when sensor is at rest

        if (gF > SHAKE_THRESHOLD_GRAVITY)
            state = SHAKE_EVENT_SHAKING;
        else if (gF <= SHAKE_THRESHOLD_GRAVITY && gF > MOVE_THRESHOLD_GRAVITY )
            state = SHAKE_EVENT_MOVING;
        else
            state = SHAKE_EVENT_STANDING;

        // correct coordinate system
        int naturalOrientation = OsHelper.getDeviceDefaultOrientation(m_context);
        // The natural orientation is checked on every event, and in landscape X and Y are
        // exchanged before they are sent.
        if (Configuration.ORIENTATION_LANDSCAPE == naturalOrientation) {
            float t = gY;
            gY = gX;
            gX = t;
        }

        // call native to notify a shake event
        nativeMotionUpdateState(state, -gX, -gY, -gZ);
    }

    // ***********************************************************************
    // callback native methods
    // ***********************************************************************
    private native void nativeMotionInitObj();
    private native void nativeMotionUpdateState (int event, float x, float y, float z);
}
