/*
 * Drives the Camera2 manager of a freshly started host through Robolectric's camera service. It
 * checks two things: the calls the manager makes to the native core, read from NativeCoreLog, and
 * the capture requests it sends, read from a shadow session that keeps the last repeating request.
 * Each test starts the host, takes the manager out of the plug-in singleton by reflection and
 * registers a back camera. Opening, starting and switching finish on other threads, so the tests
 * wait with Host.await for the matching core call before going on.
 */
package com.rentarex.idrecoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.util.Size;

import com.rentarex.idrecoplugin.example.HostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The shadow is registered for every test in the class, so its static request is shared across
 * tests and never reset; each assertion reads it straight after the call that set it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camera2ManagerTest.ShadowRecordingSession.class)
public class Camera2ManagerTest
{
    /** Robolectric's capture session, keeping the last repeating request for the test to read. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class ShadowRecordingSession extends ShadowCameraCaptureSessionImpl
    {
        /**
         * Static so the test can read it without reaching the session object; it holds whichever
         * request was set last and is null until a capture has started.
         */
        static CaptureRequest s_repeating;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException
        {
            s_repeating = request;
            return super.setRepeatingRequest(request, callback, handler);
        }
    }

    /** The internal format in which a device lists its JPEG sizes. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    private HostActivity m_activity;
    private Camera2Manager m_manager;

    /**
     * Registers a camera under the given id with a sensor orientation of 90, two YUV sizes, one
     * JPEG size, two autofocus modes, a maximum digital zoom of 4, a 4000 by 3000 active array,
     * and one AF and one AE region; the expected crop and region rectangles below rest on these
     * numbers.
     */
    private void addCamera(String id, int facing)
    {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics device = shadowOf(characteristics);
        device.set(CameraCharacteristics.LENS_FACING, facing);
        device.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        device.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(HAL_PIXEL_FORMAT_BLOB, new Size(1920, 1080)).build());
        device.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CaptureRequest.CONTROL_AF_MODE_AUTO, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        device.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        device.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        device.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        device.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        // Uses the activity's camera service, so it must follow Host.start; a camera added later
        // is seen by the manager on its next open, as the switch to id 1 shows.
        shadowOf((android.hardware.camera2.CameraManager) m_activity.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    @Before
    public void setUp()
    {
        // Installs a new plug-in singleton and launches the host, whose view starts the plug-in
        // and so creates the manager read next.
        m_activity = Host.start();
        // The manager is a private field of the helper, so it is read by reflection, and only
        // after start, since start replaces the helper.
        m_manager = ReflectionHelpers.getField(RecoPluginHelper.getRecoPluginHelper(), "m_camera2Manager");
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        // Drops the calls made while the host started, so each test sees only its own.
        NativeCoreLog.clear();
    }

    @Test
    public void cameraIsDrivenByTheCore() throws Exception
    {
        // Without this grant, openCamera returns 18 and opens nothing, as errorPaths shows.
        shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Returns 1 at once; the open completes on another thread and is announced by
        // nativeOnOpened, hence the wait.
        assertEquals(1, m_manager.openCamera(0, 640, 480));
        Host.await("nativeOnOpened(0)");
        // The orientation is reported before the open, and a back camera's sensor value of 90
        // passes through unchanged.
        assertEquals(Arrays.asList("nativeSetCameraOrientation(90)", "nativeOnOpened(0)"), NativeCoreLog.calls());

        assertEquals(1, m_manager.startCapture());
        Host.await("nativeOnStarted()");
        // The frame size given to openCamera, 640 by 480, is reported when capture starts.
        assertTrue(NativeCoreLog.calls().contains("nativeOnFrameResized(640, 480)"));

        assertEquals(0, m_manager.setCameraFocusMode(CameraState.FOCUS_MODE_AUTO));
        // Each setter returns 0 and sends a new repeating request straight away, which the shadow
        // records.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) ShadowRecordingSession.s_repeating.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(0, m_manager.setCameraZoom(1f));
        // With zoom 1, a maximum of 4 and a 4000 by 3000 array, the expected crop is 1000 wide and
        // centred near 2000, 1500: 1500 to 2500 across and 1124 to 1876 down.
        assertEquals(new Rect(1500, 1124, 2500, 1876), ShadowRecordingSession.s_repeating.get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(0, m_manager.setTorchMode(CameraState.TORCH_MODE_ON));
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) ShadowRecordingSession.s_repeating.get(CaptureRequest.FLASH_MODE));
        // The torch request still carries the autofocus mode set earlier, so later requests keep
        // earlier settings.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) ShadowRecordingSession.s_repeating.get(CaptureRequest.CONTROL_AF_MODE));

        // close, open and start run as a chain through the command queue
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        NativeCoreLog.clear();
        // Returns 1 and runs the switch in the background; the wait is on the last step of the
        // chain.
        assertEquals(1, m_manager.setCameraPosition(CameraState.CAMERA_POSITION_FRONT));
        Host.await("nativeOnStarted()");
        // The front camera has the same sensor orientation of 90 yet reaches the core as -90, and
        // the 640 by 480 frame size carries over to the new camera.
        assertEquals(Arrays.asList("nativeOnStopped()", "nativeOnClosed()", "nativeSetCameraOrientation(-90)", "nativeOnOpened(1)",
                "nativeOnFrameResized(640, 480)", "nativeOnStarted()"), NativeCoreLog.calls());

        // a size the camera does not list: capture restarts at the nearest listed one
        NativeCoreLog.clear();
        // Of the two listed YUV sizes, 1280 by 720 is expected rather than 640 by 480, and the
        // restart reports exactly one resize.
        assertEquals(1, m_manager.setVideoCaptureFrameSize(1000, 700));
        Host.await("nativeOnStarted()");
        assertEquals(Arrays.asList("nativeOnFrameResized(1280, 720)"), Host.calls("nativeOnFrameResized"));

        NativeCoreLog.clear();
        // Both calls return 1; the wait is for the close, and the list shows the stop was reported
        // before it.
        assertEquals(1, m_manager.stopCapture());
        assertEquals(1, m_manager.closeCamera());
        Host.await("nativeOnClosed()");
        assertEquals(Arrays.asList("nativeOnStopped()", "nativeOnClosed()"), NativeCoreLog.calls());
    }

    @Test
    public void pointOfInterestIsMappedOntoTheActiveArray() throws Exception
    {
        shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Opens and starts as the first test does, so that the shadow holds a repeating request to
        // read the regions from.
        m_manager.openCamera(0, 640, 480);
        Host.await("nativeOnOpened(0)");
        m_manager.startCapture();
        Host.await("nativeOnStarted()");

        // The centre of the 640 by 480 frame should land at the centre of the array, 2000, 1500;
        // the asserted region is about 1250 square around it, 1374 to 2624 across and 874 to 2124
        // down, within one for rounding.
        assertEquals(0, m_manager.setPointOfInterest(320, 240));
        // Focus and exposure get the same rectangle, as the camera allows one region of each.
        for (CaptureRequest.Key<MeteringRectangle[]> key : Arrays.asList(CaptureRequest.CONTROL_AF_REGIONS, CaptureRequest.CONTROL_AE_REGIONS))
        {
            MeteringRectangle[] regions = ShadowRecordingSession.s_repeating.get(key);
            assertEquals(1, regions.length);
            Rect rect = regions[0].getRect();
            assertEquals(1374, rect.left, 1);
            assertEquals(874, rect.top, 1);
            assertEquals(2624, rect.right, 1);
            assertEquals(2124, rect.bottom, 1);
            assertEquals(MeteringRectangle.METERING_WEIGHT_MAX, regions[0].getMeteringWeight());
        }

        // a tap near the corner reaches beyond the array and is clipped to it
        assertEquals(0, m_manager.setPointOfInterest(0, 0));
        // Only left and top are checked: the part of the square that would fall below 0 is cut at
        // the array's edge.
        Rect corner = ShadowRecordingSession.s_repeating.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect();
        assertEquals(0, corner.left);
        assertEquals(0, corner.top);

        // The manager keeps the characteristics in a field; changing that very object makes its
        // next call see no AF region support.
        CameraCharacteristics characteristics = ReflectionHelpers.getField(m_manager, "m_cameraCharacteristics");
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0);
        // With no AF region allowed, the call returns 2 instead of 0.
        assertEquals(2, m_manager.setPointOfInterest(320, 240));
    }

    @Test
    public void errorPaths() throws Exception
    {
        // Before the permission is granted, opening gives 18.
        assertEquals(18, m_manager.openCamera(0, 640, 480));
        shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A negative width and an unknown position both give 5; position 1, which has no camera
        // registered in this test, gives 14.
        assertEquals(5, m_manager.openCamera(0, -1, 480));
        assertEquals(5, m_manager.openCamera(2, 640, 480));
        assertEquals(14, m_manager.openCamera(1, 640, 480));
        assertFalse(m_manager.isCameraPositionAccessible(1));
        // Starting with no camera open gives 8.
        assertEquals(8, m_manager.startCapture());

        assertEquals(1, m_manager.openCamera(0, 640, 480));
        Host.await("nativeOnOpened(0)");
        // With the camera open but capture not started, each setter and takeHiResPhoto give 9.
        assertEquals(9, m_manager.setCameraFocusMode(0));
        assertEquals(9, m_manager.setCameraZoom(0.5f));
        assertEquals(9, m_manager.setTorchMode(2));
        assertEquals(9, m_manager.takeHiResPhoto(1920, 1080));
        // Switching to the front still gives 14, as no front camera is registered here.
        assertEquals(14, m_manager.setCameraPosition(1));

        // another client takes the camera: the device handle is closed
        CameraDevice device = ReflectionHelpers.getField(m_manager, "m_cameraDevice");
        // A disconnect is reported to the core as nativeOnDisconnected and the manager then closes
        // the device it held; the handle was read beforehand so it can be checked afterwards.
        shadowOf((android.hardware.camera2.CameraManager) m_activity.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        Host.await("nativeOnDisconnected()");
        assertTrue(ReflectionHelpers.<Boolean>getField(Shadow.extract(device), "closed"));
    }
}
