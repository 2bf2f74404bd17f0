/*
 * Checks the plug-in's helpers for motion, location, system jobs and watermarks. Each helper is
 * taken from a freshly started host's singleton by reflection and driven through Robolectric's
 * sensor, location, build and looper shadows. Readings are pushed in through the shadows, and the
 * resulting native calls are read back from NativeCoreLog. A shadow location service refuses
 * updates until fine location is granted, so the permission path can be tested. The watermark is
 * drawn with Robolectric's native graphics and read back as a JPEG with ImageIO.
 */
package com.rentarex.idrecoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.Surface;
import android.view.WindowManager;

import com.rentarex.idrecoplugin.example.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHelpersTest.ShadowPermittedLocationManager.class)
public class DeviceHelpersTest
{
    /** Robolectric's location service, refusing updates without the location permission as a device does. */
    @Implements(LocationManager.class)
    public static class ShadowPermittedLocationManager extends ShadowLocationManager
    {
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener)
        {
            // The permission is read at each call, so granting it later in a test lets the same
            // request through.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                throw new SecurityException("no location permission");
            }
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    /**
     * Reads a private field of the current plug-in singleton, cast to whatever type the caller
     * assigns it to; it must follow Host.start, which installs that singleton.
     */
    private static <T> T helper(String field)
    {
        return ReflectionHelpers.getField(RecoPluginHelper.getRecoPluginHelper(), field);
    }

    @Test
    public void motionStatesReachTheCore()
    {
        HostActivity activity = Host.start();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager device = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        device.addSensor(accelerometer);
        MotionManager motion = helper("m_motionManager");
        float g = SensorManager.GRAVITY_EARTH;

        // A second start still leaves one listener registered, the helper itself, on the
        // accelerometer.
        assertTrue(motion.start());
        assertTrue(motion.start());
        assertEquals(1, device.getListeners().size());
        assertTrue(device.hasListener(motion, accelerometer));

        NativeCoreLog.clear();
        // Readings of 1, 1.5 and 2.5 g along Z reach the core divided by g and negated, as -1.0,
        // -1.5 and -2.5, with states 1, 2 and 3; the zero axes arrive as -0.0.
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, g}).build());
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 1.5f * g}).build());
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 2.5f * g}).build());
        assertEquals(Arrays.asList("nativeMotionUpdateState(1, -0.0, -0.0, -1.0)", "nativeMotionUpdateState(2, -0.0, -0.0, -1.5)",
                "nativeMotionUpdateState(3, -0.0, -0.0, -2.5)"), NativeCoreLog.calls());

        // a landscape-natural display swaps X and Y
        RuntimeEnvironment.setQualifiers("+land");
        // With a landscape configuration at rotation 0, a reading of 0.5 g, 0.25 g, 0 is expected
        // as -0.25, -0.5, -0.0.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        NativeCoreLog.clear();
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0.5f * g, 0.25f * g, 0}).build());
        assertEquals(Collections.singletonList("nativeMotionUpdateState(1, -0.25, -0.5, -0.0)"), NativeCoreLog.calls());

        // After stop, no listener is left and a further reading reaches nothing.
        assertTrue(motion.stop());
        assertFalse(motion.isRunning());
        assertTrue(device.getListeners().isEmpty());
        NativeCoreLog.clear();
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, g}).build());
        assertTrue(NativeCoreLog.calls().isEmpty());
    }

    /**
     * A GPS fix at the given latitude with a longitude of 16.5 and an altitude of 200, stamped
     * with the current wall and elapsed times.
     */
    private static Location fix(double latitude)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(16.5);
        fix.setAltitude(200);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    @Test
    public void locationFixesReachTheCore()
    {
        HostActivity activity = Host.start();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager device = shadowOf(locations);
        LocationHelper location = helper("m_locationHelper");

        // With location switched off, start fails and leaves the helper stopped.
        device.setLocationEnabled(false);
        assertFalse(location.start());
        assertFalse(location.isRunning());

        device.setLocationEnabled(true);
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // without the permission the request is refused; once granted, start registers
        assertFalse(location.start());
        assertFalse(location.isRunning());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(location.start());
        // The helper itself is the single registered listener.
        assertEquals(Collections.singletonList(location), device.getLocationUpdateListeners());

        Address address = new Address(Locale.ENGLISH);
        address.setPostalCode("1010");
        address.setCountryCode("AT");
        // The helper's geocoder is read by reflection so that its shadow can be told which
        // addresses to return.
        ShadowGeocoder geocoder = shadowOf(ReflectionHelpers.<android.location.Geocoder>getField(location, "m_geocoder"));
        geocoder.setFromLocation(Collections.singletonList(address));
        NativeCoreLog.clear();
        // The first fix resolves to the address set above and reaches the core with postal code
        // and country once the main looper runs.
        device.simulateLocation(fix(48.25));
        ShadowLooper.idleMainLooper();
        // The geocoder now finds nothing, and the looper's clock moves on 11 minutes before the
        // second fix, which arrives with null postal code and country.
        geocoder.setFromLocation(Collections.emptyList());
        ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
        device.simulateLocation(fix(49.25));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("nativeLocationUpdateData(48.25, 16.5, 200.0, 1010, AT)",
                "nativeLocationUpdateData(49.25, 16.5, 200.0, null, null)"), NativeCoreLog.calls());

        // Stop removes the listener from the location service.
        assertTrue(location.stop());
        assertTrue(device.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void osHelperJobs() throws Exception
    {
        HostActivity activity = Host.start();
        OsHelper os = helper("m_osHelper");

        // A saved string reads back, and a key never saved gives an empty string rather than null.
        assertTrue(os.saveAppString("token", "abc"));
        assertEquals("abc", os.getAppString("token"));
        assertEquals("", os.getAppString("missing"));
        assertEquals(15, os.getAndroidVersion());

        // Switching the build tags from release-keys to test-keys turns the result from false to
        // true.
        ShadowBuild.setTags("release-keys");
        assertFalse(os.isDeviceRooted());
        ShadowBuild.setTags("test-keys");
        assertTrue(os.isDeviceRooted());

        NativeCoreLog.clear();
        // Called from another thread, the work is posted: nothing reaches the core until the main
        // looper runs, and then exactly one nativeOnSwitchToMainThread arrives.
        Thread background = new Thread(os::switchToMainThread);
        background.start();
        background.join();
        assertTrue(NativeCoreLog.calls().isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("nativeOnSwitchToMainThread()"), NativeCoreLog.calls());

        Context app = RuntimeEnvironment.getApplication();
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The result depends on configuration and rotation together: portrait at rotation 0 gives
        // portrait and at rotation 90 landscape, while a landscape configuration gives portrait at
        // rotation 90 and landscape at rotation 0.
        assertEquals(Configuration.ORIENTATION_PORTRAIT, OsHelper.getDeviceDefaultOrientation(app));
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, OsHelper.getDeviceDefaultOrientation(app));
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(Configuration.ORIENTATION_PORTRAIT, OsHelper.getDeviceDefaultOrientation(app));
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, OsHelper.getDeviceDefaultOrientation(app));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void watermarkIsWrittenAsJpeg() throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mark.jpg");
        // Three lines of text should yield a 400 by 110 JPEG at the given path.
        assertTrue(RecoPluginHelper.createWatermark(file.getPath(), new String[]{"ID check", "2026-12-16", "Vienna"}));
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(file);
        assertEquals(400, image.getWidth());
        assertEquals(110, image.getHeight());

        // the light grey background, within the JPEG's error
        java.awt.Color background = new java.awt.Color(image.getRGB(395, 105));
        // A pixel near the bottom right corner is read; each channel must lie within 8 of LTGRAY's
        // red value, whose three channels are equal.
        for (int channel : new int[]{background.getRed(), background.getGreen(), background.getBlue()})
        {
            assertEquals(Color.red(Color.LTGRAY), channel, 8);
        }
        // the title's row holds dark text
        int darkPixels = 0;
        // Rows 10 to 30 across the full width are scanned for any pixel whose green is below 64.
        for (int y = 10; y <= 30; y++)
        {
            for (int x = 0; x < 400; x++)
            {
                darkPixels += new java.awt.Color(image.getRGB(x, y)).getGreen() < 64 ? 1 : 0;
            }
        }
        assertTrue(darkPixels > 0);

        // A path whose parent is a file cannot be written, and the call reports this by returning
        // false instead of throwing.
        assertFalse(RecoPluginHelper.createWatermark(new File(file, "no/such/dir.jpg").getPath(), new String[]{"ID check"}));
    }
}
