/*
 * Checks the older Camera-based manager against Robolectric's camera, using a shadow that adds
 * lens parameters and cameras registered per test. Unlike the Camera2 manager, its calls finish on
 * the calling thread. Each result and each core call in NativeCoreLog is therefore asserted
 * straight after the call. The Camera object and its parameters are read by reflection and through
 * the shadow.
 */
package com.rentarex.idrecoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.rentarex.idrecoplugin.example.HostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraManagerTest.ShadowDeviceCamera.class)
public class CameraManagerTest
{
    /** Robolectric's camera, with the lens data that every device reports. */
    @Implements(Camera.class)
    public static class ShadowDeviceCamera extends ShadowCamera
    {
        @Implementation
        @Override
        protected Camera.Parameters getParameters()
        {
            Camera.Parameters params = super.getParameters();
            // Filled only when absent, so a value already written on the same parameters is kept.
            if (params.get("focal-length") == null)
            {
                params.set("focal-length", "4.0");
                params.set("horizontal-view-angle", "60.0");
            }
            return params;
        }
    }

    private HostActivity m_activity;

    private static void addCamera(int id, int facing)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Before
    public void setUp()
    {
        m_activity = Host.start();
        // ShadowCamera's camera list is static, so it is cleared first, leaving only a back camera
        // at id 0.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        NativeCoreLog.clear();
    }

    @Test
    public void cameraIsDrivenByTheCore()
    {
        // Built directly rather than taken from the plug-in, so the test owns this instance;
        // nativeInitObject is reported with it.
        CameraManager manager = new CameraManager(m_activity);
        // Returns 0 once open, having already reported the object, the opened id and the frame
        // size to the core.
        assertEquals(0, manager.openCamera(0, 640, 480));
        Camera camera = ReflectionHelpers.getField(manager, "m_camera");
        Camera.Parameters params = camera.getParameters();
        assertEquals(android.graphics.ImageFormat.NV21, params.getPreviewFormat());
        assertEquals(640, params.getPreviewSize().width);
        assertEquals(Arrays.asList("nativeInitObject(" + manager + ")", "nativeOnOpened(0)", "nativeOnFrameResized(640, 480)"), NativeCoreLog.calls());

        assertEquals(0, manager.startCapture());
        ShadowCamera device = shadowOf(camera);
        byte[] buffer = device.getAddedCallbackBuffers().get(0);
        NativeCoreLog.clear();
        device.invokePreviewCallback(buffer);
        // A 640 by 480 NV21 frame holds 640 × 480 × 3 / 2 = 460800 bytes; it reaches the core with
        // two null trailing arguments.
        assertEquals(Collections.singletonList("nativeOnFrameReceived(1, 640, 480, byte[460800], null, null)"), NativeCoreLog.calls());
        // After the frame the same buffer is added back, so the list holds it twice: once from
        // start and once from the callback.
        assertEquals(Arrays.asList(buffer, buffer), device.getAddedCallbackBuffers());

        assertEquals(0, manager.setCameraFocusMode(CameraState.FOCUS_MODE_MACRO));
        assertEquals(CameraState.FOCUS_MODE_MACRO, manager.getCameraFocusMode());

        // Zoom support and a maximum of 30 are set here, and a zoom of 0.5 is expected to become
        // step 15, half of 30.
        params.set("zoom-supported", "true");
        params.set("max-zoom", 30);
        assertEquals(0, manager.setCameraZoom(0.5f));
        assertEquals(15, camera.getParameters().getZoom());

        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        assertEquals(0, manager.setTorchMode(CameraState.TORCH_MODE_ON));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(0, manager.setTorchMode(CameraState.TORCH_MODE_OFF));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // With one focus and one metering area allowed, the point 360, 240 is expected as
        // CameraState's rectangle for a 640 by 480 frame, at weight 1000, in both lists.
        shadowOf(params).setMaxNumFocusAreas(1);
        shadowOf(params).setMaxNumMeteringAreas(1);
        assertEquals(0, manager.setPointOfInterest(360, 240));
        Camera.Area area = camera.getParameters().getFocusAreas().get(0);
        assertEquals(CameraState.getNormalizedFocusingRect(360, 240, 640, 480), area.rect);
        assertEquals(1000, area.weight);
        assertEquals(Collections.singletonList(area), camera.getParameters().getMeteringAreas());

        // a listed size becomes the picture size, the preview keeps its own; the device delivers
        // the picture to the registered callback
        assertEquals(1, manager.takeHiResPhoto(320, 240));
        // takeHiResPhoto(320, 240) returned 1: a listed size becomes the picture size while the
        // preview stays at 640.
        assertEquals(320, camera.getParameters().getPictureSize().width);
        assertEquals(240, camera.getParameters().getPictureSize().height);
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        // The JPEG callback the manager registered is read from Robolectric's camera and called by
        // hand with three bytes, acting as the device delivering the picture.
        Camera.PictureCallback jpeg = ReflectionHelpers.getField(camera, "mJpegCallback");
        NativeCoreLog.clear();
        jpeg.onPictureTaken(new byte[]{1, 2, 3}, camera);
        assertEquals("nativePhotoIsReady(byte[3])", NativeCoreLog.calls().get(0));
        // After the photo, the preview size and the running capture are both as before.
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertTrue(manager.isCaptureRunning());

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        NativeCoreLog.clear();
        // Returns 0 at once: the old camera is released, camera 1 is opened and capture keeps
        // running.
        assertEquals(0, manager.setCameraPosition(CameraState.CAMERA_POSITION_FRONT));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(Host.calls("nativeOnOpened").contains("nativeOnOpened(1)"));
        assertTrue(manager.isCaptureRunning());

        NativeCoreLog.clear();
        // Closing a running camera reports the stop before the close.
        assertEquals(0, manager.closeCamera());
        assertEquals(Arrays.asList("nativeOnStopped()", "nativeOnClosed()"), NativeCoreLog.calls());
        assertFalse(manager.isCameraOpened());
    }

    @Test
    public void errorPaths()
    {
        CameraManager manager = new CameraManager(m_activity);
        // With no camera open, start, the setters and close each give 8.
        assertEquals(8, manager.startCapture());
        assertEquals(8, manager.setCameraFocusMode(0));
        assertEquals(8, manager.setPointOfInterest(1, 1));
        assertEquals(8, manager.closeCamera());
        // A zero width and an unknown position give 5; position 1 has no registered camera and
        // gives 14.
        assertEquals(5, manager.openCamera(0, 0, 480));
        assertEquals(5, manager.openCamera(2, 640, 480));
        assertEquals(14, manager.openCamera(1, 640, 480));
        // the nearest preview size by area: 320x240 for 330x250
        assertEquals(0, manager.openCamera(0, 330, 250));
        assertEquals("nativeOnFrameResized(320, 240)", Host.calls("nativeOnFrameResized").get(0));
        // Opening again while a camera is open gives 6.
        assertEquals(6, manager.openCamera(0, 640, 480));
        // A photo before capture starts gives 9; once capture runs, 100 by 100, a size the camera
        // does not list, gives 12.
        assertEquals(9, manager.takeHiResPhoto(320, 240));
        assertEquals(0, manager.startCapture());
        assertEquals(12, manager.takeHiResPhoto(100, 100));
    }
}
