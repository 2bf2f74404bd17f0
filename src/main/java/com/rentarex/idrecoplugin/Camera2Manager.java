/*
 * Drives an Android camera2 device and reports every result through CameraCallback: it opens a
 * back or front camera, streams YUV_420_888 frames from an ImageReader, takes single JPEG photos,
 * and changes focus, focus point, zoom and torch on the running session. One semaphore permit,
 * m_cameraLock, serializes all state changes. Open, close, start and stop return ERROR_PENDING and
 * leave the permit held until the matching CameraDevice or CameraCaptureSession callback stores
 * the new state and releases it. Multi-step changes such as switching camera, resizing frames or
 * taking a photo queue their later steps in CommandQueue and start the first one; the device
 * opened and closed callbacks and the session closed callback then run the next queued step on the
 * main thread. The focus, focus-point, zoom and torch setters only update stored settings and
 * replace the repeating request that buildCaptureRequest builds from them.
 */
package com.rentarex.idrecoplugin;

import static com.rentarex.idrecoplugin.LogHelper.LOG_ENTRY_FUN;
import static com.rentarex.idrecoplugin.LogHelper.LOG_ENTRY_FUN_ARGS;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/*package*/ @SuppressLint("NewApi") class Camera2Manager
{
    // Note: Use only with API 21+

    public void setContext(@NonNull Context context)
    {
        LOG_ENTRY_FUN_ARGS("context = " + context);

        // The stored context is read by checkCameraPermission and by hasDeviceTorch for the flash
        // feature check.
        m_context = context;
    }

    public boolean checkCameraPermission()
    {
        LOG_ENTRY_FUN();

        return CameraState.checkCameraPermissions(m_context);
    }

    /**
     * Starts an asynchronous open and returns ERROR_PENDING on success; the camera is usable only
     * after onOpened stores the device, and failures after that point arrive through onError.
     */
    public int openCamera(int cameraPosition, int frameWidth, int frameHeight)
    {
        LOG_ENTRY_FUN_ARGS("cameraPosition = " + cameraPosition
                + " frameWidth = " + frameWidth
                + " frameHeight = " + frameHeight);

        // Arguments are checked before the permit is taken, so these early returns have nothing to
        // release.
        if (frameWidth <= 0 || frameHeight <= 0)
        {
            return CameraState.ERROR_FAILTURE_OUT_OF_RANGE;
        }

        if (cameraPosition != CameraState.CAMERA_POSITION_BACK && cameraPosition != CameraState.CAMERA_POSITION_FRONT)
        {
            return CameraState.ERROR_FAILTURE_OUT_OF_RANGE;
        }

        if (!checkCameraPermission())
        {
            return CameraState.ERROR_VIDEO_DEVICE_APP_DOES_NOT_HAVE_PERMISSION;
        }

        // m_cameraManager comes from the constructor's system service lookup; if it is null, every
        // open fails here.
        if (m_cameraManager == null)
        {
            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }

        try
        {
            // Waits at most 2.5 seconds instead of blocking. On success the permit is held for the
            // rest of the method: onOpened or onError hands it back, and each error path below
            // releases it before returning.
            if (!m_cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
            {
                LogHelper.log(Log.INFO, "time out waiting to lock camera opening.");

                return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
            }
        }
        catch (InterruptedException ex)
        {
            LogHelper.log(Log.INFO, ex.getMessage());

            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }

        // An already open device is not reopened; it must be closed first, which the queued OPEN
        // steps arrange through CLOSE or closeCamera.
        if (m_cameraDevice != null)
        {
            m_cameraLock.release();

            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }

        // Focus mode, torch, zoom and focus point belong to one device, so a new camera starts
        // with continuous-picture focus, torch off, no crop and no focus region; cleanUp resets
        // the same fields on close.
        m_cameraFocusMode = CameraState.FOCUS_MODE_CONTINUOUS_PICTURE;
        m_cameraTorchMode = CameraState.TORCH_MODE_OFF;
        m_zoomFactor = 0f;
        m_focusAreas = null;

        m_cameraCharacteristics = null;

        String foundCameraId = null;

        // Positions other than back and front were rejected above, so only these two facings are
        // searched. The first camera id with the matching facing is used.
        int cameraFacing = cameraPosition == CameraState.CAMERA_POSITION_BACK ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;

        try
        {
            for (String cameraId : m_cameraManager.getCameraIdList())
            {
                CameraCharacteristics characteristics = m_cameraManager.getCameraCharacteristics(cameraId);

                if (characteristics.get(CameraCharacteristics.LENS_FACING) == cameraFacing)
                {
                    m_cameraCharacteristics = characteristics;
                    foundCameraId = cameraId;
                    break;
                }
            }
        }
        catch (CameraAccessException ex)
        {
            LogHelper.log(Log.INFO, ex.getMessage());

            m_cameraCharacteristics = null;
            m_cameraLock.release();

            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }

        if (m_cameraCharacteristics == null)
        {
            LogHelper.log(Log.INFO, "camera not found!");

            m_cameraLock.release();
            return CameraState.ERROR_VIDEO_DEVICE_POSITION_NOT_SUPPORTED;
        }

        StreamConfigurationMap map = m_cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        if (map == null)
        {
            LogHelper.log(Log.INFO, "map not found!");

            m_cameraCharacteristics = null;
            m_cameraLock.release();

            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }

        int sensorOrientation = m_cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        // For the front lens the orientation is shifted by 180 degrees and not wrapped: a sensor
        // orientation of 270 is passed as 90, and 90 is passed as -90.
        if (cameraPosition == CameraState.CAMERA_POSITION_BACK)
        {
            CameraCallback.nativeSetCameraOrientation(sensorOrientation);
        }
        else
        {
            CameraCallback.nativeSetCameraOrientation(sensorOrientation - 180);
        }

       // The requested size need not be supported. The supported size with the nearest pixel area
       // is used, and that chosen size, not the request, is stored below.
       Size size = getNearestVideoCaptureFormat(Arrays.asList(map.getOutputSizes(m_imageFormat)), frameWidth, frameHeight);

        if (size == null)
        {
            LogHelper.log(Log.INFO, "size not found!");

            m_cameraCharacteristics = null;
            m_cameraLock.release();

            return CameraState.ERROR_VIDEO_DEVICE_FRAME_SIZE_NOT_SUPPORTED;
        }

        // The thread is created before the open because the device and session callbacks and both
        // image listeners run on its handler; startCameraThread first stops and joins any previous
        // thread.
        startCameraThread();

        // Stored only after every check has passed, because a queued OPEN later reopens with
        // exactly these values.
        m_cameraPosition = cameraPosition;
        m_frameWidth = size.getWidth();
        m_frameHeight = size.getHeight();

        try
        {
            // The permit stays held; onOpened or onError completes the open, and the outcome
            // reaches the caller only through CameraCallback.
            m_cameraManager.openCamera(foundCameraId, m_cameraStateCallback, m_cameraThreadHandler);

            return CameraState.ERROR_PENDING;
        }
        catch (CameraAccessException ex)
        {
            LogHelper.log(Log.INFO, ex.getMessage());

            m_cameraLock.release();

            m_cameraCharacteristics = null;

            return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
        }
    }

    /**
     * Closes the device. Closing when nothing is open counts as success, and a running session is
     * stopped before the device is closed.
     */
    public int closeCamera()
    {
        LOG_ENTRY_FUN();

        try
        {
            // Unlike openCamera, waits with no time limit for a pending operation's callback to
            // return the permit.
            m_cameraLock.acquire();

            if (m_cameraDevice == null)
            {
                m_cameraLock.release();

                return CameraState.ERROR_SUCCESS;
            }

            // The device is not closed while a session runs. CLOSE is queued and the session is
            // stopped, and the session's onClosed then runs CLOSE. The permit is released before
            // stopCapture because the semaphore is not reentrant; calling stopCapture while
            // holding it would block forever.
            if (m_captureSession != null)
            {
                m_queue.addCommand(CommandQueue.COMMAND_CLOSE);

                m_cameraLock.release();

                return stopCapture();
            }

            // m_cameraDevice stays set until onClosed, which ignores any device other than the
            // current one and runs cleanUp for it.
            m_cameraDevice.close();

            /* the lock is not released here, it will be released in the onClosed callback */
        }
        catch (InterruptedException ex)
        {
            LogHelper.log(Log.INFO, ex.getMessage());

            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }

        return CameraState.ERROR_PENDING;
    }

    /**
     * Creates a capture session with a single output surface and returns ERROR_PENDING; frames
     * flow once onConfigured installs the repeating request.
     */
    public int startCapture()
    {
        LOG_ENTRY_FUN();

        try
        {
            // Requires an open device and no session. A second start while a session exists is
            // refused; the existing session is not replaced.
            m_cameraLock.acquire();

            if (m_captureSession != null)
            {
                m_cameraLock.release();
                return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
            }

            if (m_cameraDevice == null)
            {
                m_cameraLock.release();
                return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
            }

            // A new reader is created for each session at the current m_frameWidth ×
            // m_frameHeight, so a size change takes effect on the next start.
            // CameraState.IMAGE_COUNT limits how many images can be held at once.
            m_imageReader = ImageReader.newInstance(m_frameWidth, m_frameHeight, m_imageFormat, CameraState.IMAGE_COUNT);

            if (m_imageReader == null)
            {
                m_cameraLock.release();
                return CameraState.ERROR_FAILTURE;
            }

            // Frames are delivered on the camera thread, the same thread that runs the session
            // callbacks that replace m_imageReader.
            m_imageReader.setOnImageAvailableListener(m_onImageAvailableListener, m_cameraThreadHandler);

            // While a photo is pending the session targets the JPEG reader instead of the frame
            // reader, so no frames arrive until the photo listener restarts capture.
            Surface captureSurface = m_photoReader != null ? m_photoReader.getSurface() : m_imageReader.getSurface();

            m_cameraDevice.createCaptureSession(Arrays.asList(captureSurface), m_captureSessionListener, m_cameraThreadHandler);

            /* the lock is not released here, it will be released in the onConfigured callback */
        }
        catch (InterruptedException ex)
        {
            LogHelper.log(Log.INFO, ex.getMessage());

            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }
        catch (CameraAccessException ex)
        {
            m_cameraLock.release();

            LogHelper.log(Log.INFO, ex.getMessage());

            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }

        return CameraState.ERROR_PENDING;
    }

    /**
     * Stops the repeating request and closes the session. It returns success when no session
     * exists and not-opened when no device exists.
     */
    public int stopCapture()
    {
        LOG_ENTRY_FUN();

        try
        {
            m_cameraLock.acquire();

            if (m_cameraDevice == null)
            {
                m_cameraLock.release();
                return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
            }

            if (m_captureSession == null)
            {
                m_cameraLock.release();
                return CameraState.ERROR_SUCCESS;
            }

            // The permit is kept until the session's onClosed clears m_captureSession and
            // m_imageReader and runs the next queued step.
            m_captureSession.stopRepeating();
            m_captureSession.close();

            /* the lock is not released here, it will be released in the onClosed callback */
            return CameraState.ERROR_PENDING;
        }
        catch (InterruptedException ex)
        {
            // The wait was interrupted before a permit was taken, so this path falls through to
            // the runtime error without releasing.
            LogHelper.log(Log.INFO, ex.getMessage());
        }
        catch (CameraAccessException ex)
        {
            LogHelper.log(Log.INFO, ex.getMessage());

            m_cameraLock.release();
        }

        return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
    }

    /**
     * Replaces the focus mode on a running session. It needs an open device, a session and a mode
     * the camera lists.
     */
    public int setCameraFocusMode(int mode)
    {
        LOG_ENTRY_FUN_ARGS("mode = " + mode);

        String errorString = null;
        boolean locked = false;

        try
        {
            m_cameraLock.acquire();
            locked = true;

            if (m_cameraDevice == null)
            {
                return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
            }

            if (m_captureSession == null)
            {
                return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_STARTED;
            }

            // The plugin mode is mapped with getCamera2FocusMode and checked against the open
            // camera's AF modes. An unsupported mode leaves the stored mode unchanged.
            if (!isFocusModeSupported(mode))
            {
                return CameraState.ERROR_VIDEO_DEVICE_FOCUS_MODE_NOT_SUPPORTED;
            }

            // Stored before the request is rebuilt because buildCaptureRequest reads every setting
            // from the fields. The field keeps the new value even if the request below fails.
            m_cameraFocusMode = mode;

            // Every setter refreshes the same way: stop the repeating request, build a new one
            // from all stored settings and repeat it. No capture callback is registered, so no
            // per-frame results are delivered.
            m_captureSession.stopRepeating();

            CaptureRequest request = buildCaptureRequest();
            m_captureSession.setRepeatingRequest(request, null, null);
        }
        catch (CameraAccessException ex)
        {
            errorString = ex.getMessage();
        }
        catch (InterruptedException ex)
        {
            errorString = ex.getMessage();
        }
        finally
        {
            // Early returns inside the try also pass through here, which is how the permit is
            // released on those paths. An interrupted wait took no permit, so none is given back.
            if (locked)
                m_cameraLock.release();
        }

        // A failure is reported twice, through CameraCallback.nativeOnError and as the return
        // value.
        if (errorString != null)
        {
            LogHelper.log(Log.INFO, errorString);

            CameraCallback.nativeOnError(CameraState.ERROR_FAILTURE_RUNTIME_ERROR, errorString);
            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }

        return CameraState.ERROR_SUCCESS;
    }

    /**
     * Reads the loaded characteristics. openCamera sets them and cleanUp clears them, so before an
     * open every mode reads as unsupported.
     */
    public boolean isFocusModeSupported(int focusMode)
    {
        LOG_ENTRY_FUN_ARGS("focusMode = " + focusMode);

        if (m_cameraCharacteristics == null)
        {
            return false;
        }

        int[] supportedFocusModes = m_cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

        if (supportedFocusModes == null)
        {
            LogHelper.log(Log.INFO, "supportedFocusModes not found!");

            return false;
        }

        // A plugin mode with no camera2 counterpart maps to CONTROL_AF_MODE_OFF, so it counts as
        // supported only when the camera lists AF off.
        int searchingMode = getCamera2FocusMode(focusMode);

        for(int mode : supportedFocusModes)
        {
            if (mode == searchingMode)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the plugin-side format constant, the same value that is passed with each frame to
     * nativeOnFrameReceived.
     */
    public int getDefaultPixelFormat()
    {
        return m_pixelFormat;
    }

    /**
     * Focuses and meters on a point given in frame pixels. The point becomes a single full-weight
     * region in sensor pixels, and the repeating request is rebuilt with it.
     */
    public int setPointOfInterest(int x, int y)
    {
        LOG_ENTRY_FUN_ARGS("x = " + x + " y = " + y);

        String errorString = null;
        boolean locked = false;

        try
        {
            m_cameraLock.acquire();
            locked = true;

            if (m_cameraDevice == null)
            {
                return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
            }

            if (m_captureSession == null)
            {
                return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_STARTED;
            }

            // A CONTROL_MAX_REGIONS_AF of 0 means the camera accepts no AF regions, so no focus
            // point can be set.
            if (m_cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) == 0)
            {
                return CameraState.ERROR_FAILTURE;
            }

            // Only one region is kept, so each call replaces the previous focus point.
            m_focusAreas = new MeteringRectangle[1];

            // getNormalizedFocusingRect receives the point and the current frame size; the
            // rectangle it returns is mapped to active-array pixels below.
            Rect focusingRect = CameraState.getNormalizedFocusingRect(x, y, m_frameWidth, m_frameHeight);

            // camera2 regions are in pixels of the active array, not in -1000..1000.
            Rect sensorArray = m_cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // Left and right are scaled by the array width and top and bottom by its height.
            // Clipping can shrink a rectangle near an edge, but it always stays inside the array.
            Rect sensorRect = new Rect(toSensorCoordinate(focusingRect.left, sensorArray.width()),
                                       toSensorCoordinate(focusingRect.top, sensorArray.height()),
                                       toSensorCoordinate(focusingRect.right, sensorArray.width()),
                                       toSensorCoordinate(focusingRect.bottom, sensorArray.height()));

            // The only region gets full weight. buildCaptureRequest applies it to AF and, where
            // the camera allows AE regions, to AE as well.
            m_focusAreas[0] = new MeteringRectangle(sensorRect, MeteringRectangle.METERING_WEIGHT_MAX);

            m_captureSession.stopRepeating();

            CaptureRequest request = buildCaptureRequest();
            m_captureSession.setRepeatingRequest(request, null, null);
        }
        catch (CameraAccessException ex)
        {
            errorString = ex.getMessage();
        }
        catch (InterruptedException ex)
        {
            errorString = ex.getMessage();
        }
        finally
        {
            if (locked)
                m_cameraLock.release();
        }

        if (errorString != null)
        {
            LogHelper.log(Log.INFO, errorString);

            CameraCallback.nativeOnError(CameraState.ERROR_FAILTURE_RUNTIME_ERROR, errorString);

            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }

        return CameraState.ERROR_SUCCESS;
    }

    /**
     * Maps a focus coordinate from -1000..1000 onto 0..size pixels of the active array. A point
     * near a frame edge gives values beyond ±1000, so the result is clipped to the array.
     */
    private static int toSensorCoordinate(int normalized, int size)
    {
        // Multiplying before dividing means integer truncation happens only once. A normalized
        // value of -FOCUS_AREA_SIZE_2 gives 0 before clipping.
        int value = (normalized + CameraState.FOCUS_AREA_SIZE_2) * size / CameraState.FOCUS_AREA_SIZE;
        return Math.max(0, Math.min(size, value));
    }

    /**
     * Changes the frame size by restarting capture or reopening the camera, depending on whether a
     * session is running.
     */
    public int setVideoCaptureFrameSize(int frameWidth, int frameHeight)
    {
        LOG_ENTRY_FUN_ARGS("frameWidth = " + frameWidth + " frameHeight = " + frameHeight);

        try
        {
            m_cameraLock.acquire();

            if (m_cameraDevice == null)
            {
                m_cameraLock.release();
                return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
            }

            // The request is compared with the stored size, which is already snapped to a
            // supported one. If 640×480 is in use and is also the nearest size to a 641×480
            // request, that request still restarts capture below.
            if (m_cameraDevice != null
                    && frameWidth == m_frameWidth
                    && frameHeight == m_frameHeight)
            {
                m_cameraLock.release();
                return CameraState.ERROR_SUCCESS;
            }

            // The nearest supported size is stored, as openCamera does, because with a session
            // running only the capture is restarted and startCapture passes this size to
            // ImageReader.newInstance.
            StreamConfigurationMap map = m_cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size size = getNearestVideoCaptureFormat(Arrays.asList(map.getOutputSizes(m_imageFormat)), frameWidth, frameHeight);
            m_frameWidth = size.getWidth();
            m_frameHeight = size.getHeight();

            // With a session running, START is queued and the session is stopped; its onClosed
            // runs START, which creates a reader at the new size. The permit is released first
            // because stopCapture takes it itself.
            if (m_captureSession != null)
            {
                m_queue.addCommand(CommandQueue.COMMAND_START);

                m_cameraLock.release();

                return stopCapture();
            }

            // When the camera is open but not capturing, the device is reopened. closeCamera
            // closes it, and the device's onClosed runs OPEN, which calls openCamera with the
            // stored position and size.
            m_queue.addCommand(CommandQueue.COMMAND_OPEN);

            m_cameraLock.release();

            return closeCamera();
        }
        catch (InterruptedException ex)
        {
            LogHelper.log(Log.INFO, ex.getMessage());

            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }
    }

    /**
     * Returns width-height pairs for the YUV frame format, or null when no characteristics are
     * loaded.
     */
    public int[] getSupportedCaptureFrameSizes()
    {
        LOG_ENTRY_FUN();

        return getSupportedSizes(m_imageFormat);
    }

    /**
     * Takes one JPEG photo of an exact supported size. Capture is restarted on a JPEG-only
     * session, and frame capture is restored once the image arrives.
     */
    public int takeHiResPhoto(int photoWidth, int photoHeight)
    {
        LOG_ENTRY_FUN_ARGS("photoWidth = " + photoWidth + " photoHeight = " + photoHeight);

        try
        {
            m_cameraLock.acquire();

            // One photo at a time: m_photoReader stays non-null until the photo listener receives
            // its image.
            if (m_photoReader != null)
            {
                m_cameraLock.release();
                return CameraState.ERROR_VIDEO_DEVICE_PHOTO_CAPTURE_IN_PROGRESS;
            }

            if (m_cameraDevice == null)
            {
                m_cameraLock.release();
                return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
            }

            if (m_captureSession == null)
            {
                m_cameraLock.release();
                return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_STARTED;
            }

            // Only exact matches are accepted; frame sizes, by contrast, are snapped. The array
            // holds pairs, so index 2s is a width and 2s+1 its height. For {1920, 1080, 640, 480},
            // a request for 640×480 matches at s = 1.
            int[] photoSizes = getSupportedPhotoSizes();
            boolean sizeFound = false;

            for (int s = 0; s < photoSizes.length / 2; ++s)
            {
                if (photoSizes[2 * s + 0] == photoWidth
                        && photoSizes[2 * s + 1] == photoHeight)
                {
                    sizeFound = true;
                    break;
                }
            }

            if (!sizeFound)
            {
                m_cameraLock.release();
                return CameraState.ERROR_VIDEO_DEVICE_FRAME_SIZE_NOT_SUPPORTED;
            }

            // The JPEG reader exists before the restart, so startCapture and buildCaptureRequest
            // point the new session at it. Sequence: stopCapture closes the running session, its
            // onClosed runs START, onConfigured issues the photo request, and
            // m_onPhotoReadyListener restores frame capture.
            m_photoReader = ImageReader.newInstance(photoWidth, photoHeight, m_photoFormat, CameraState.IMAGE_COUNT);

            m_photoReader.setOnImageAvailableListener(m_onPhotoReadyListener, m_cameraThreadHandler);

            m_queue.addCommand(CommandQueue.COMMAND_START);

            m_cameraLock.release();

            return stopCapture();
        }
        catch (InterruptedException ex)
        {
            LogHelper.log(Log.INFO, ex.getMessage());

            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }
    }

    public int[] getSupportedPhotoSizes()
    {
        LOG_ENTRY_FUN();

        return getSupportedSizes(m_photoFormat);
    }

    /**
     * Switches to the other lens on an open camera and keeps the capture state: a running session
     * is restarted on the new lens, and an idle device is just reopened.
     */
    public int setCameraPosition(int cameraPosition)
    {
        LOG_ENTRY_FUN_ARGS("cameraPosition = " + cameraPosition);

        try
        {
            m_cameraLock.acquire();

            // Already open on the requested position, so there is nothing to do. When no camera is
            // open, any position is refused below.
            if (m_cameraDevice != null && cameraPosition == m_cameraPosition)
            {
                m_cameraLock.release();

                return CameraState.ERROR_SUCCESS;
            }


            if (m_cameraDevice == null)
            {
                m_cameraLock.release();

                return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
            }

            // Lists the cameras directly, so this check does not need the characteristics of the
            // open camera.
            if (!isCameraPositionAccessible(cameraPosition))
            {
                m_cameraLock.release();

                return CameraState.ERROR_VIDEO_DEVICE_POSITION_NOT_SUPPORTED;
            }

            // Stored before the restart because the queued OPEN reads m_cameraPosition when it
            // calls openCamera.
            m_cameraPosition = cameraPosition;

            // Full chain while capturing: stopCapture closes the session, the session's onClosed
            // runs CLOSE, the device's onClosed runs OPEN on the new position, and onOpened runs
            // START.
            if (m_captureSession != null)
            {
                m_queue.addCommand(CommandQueue.COMMAND_CLOSE);
                m_queue.addCommand(CommandQueue.COMMAND_OPEN);
                m_queue.addCommand(CommandQueue.COMMAND_START);

                m_cameraLock.release();

                return stopCapture();
            }

            // With no session, only the device is reopened on the new position; capture is not
            // started.
            m_queue.addCommand(CommandQueue.COMMAND_OPEN);

            m_cameraLock.release();

            return closeCamera();
        }
        catch (InterruptedException ex)
        {
            LogHelper.log(Log.INFO, ex.getMessage());

            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }
    }

    /**
     * Reports whether any camera has the matching facing. Every value other than back is treated
     * as front, and access errors read as not accessible.
     */
    public boolean isCameraPositionAccessible(int cameraPosition)
    {
        LOG_ENTRY_FUN_ARGS("cameraPosition = " + cameraPosition);

        int cameraFacing = cameraPosition == CameraState.CAMERA_POSITION_BACK ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;

        try
        {
            for (String cameraId : m_cameraManager.getCameraIdList())
            {
                CameraCharacteristics characteristics = m_cameraManager.getCameraCharacteristics(cameraId);

                if (characteristics.get(CameraCharacteristics.LENS_FACING) == cameraFacing)
                {
                    return true;
                }
            }
        }
        catch (CameraAccessException ex)
        {
            LogHelper.log(Log.INFO, ex.getMessage());
        }

        return false;
    }

    /**
     * Applies a zoom factor to a running session. Zoom support is checked before the session, so
     * without zoom the error is ZOOM_NOT_SUPPORTED even when capture is stopped.
     */
    public int setCameraZoom(float zoomFactor)
    {
        LOG_ENTRY_FUN_ARGS("zoomFactor = " + zoomFactor);

        String errorString = null;
        boolean locked = false;

        try
        {
            m_cameraLock.acquire();
            locked = true;

            if (m_cameraDevice == null)
            {
                return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
            }

            if (!hasCameraZoom())
            {
                return CameraState.ERROR_VIDEO_DEVICE_ZOOM_NOT_SUPPORTED;
            }

            if (m_captureSession == null)
            {
                return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_STARTED;
            }

            // The factor is stored unchecked. buildCaptureRequest applies it only when it is above
            // zero, and 0 means no crop.
            m_zoomFactor = zoomFactor;

            m_captureSession.stopRepeating();

            CaptureRequest request = buildCaptureRequest();
            m_captureSession.setRepeatingRequest(request, null, null);
        }
        catch (CameraAccessException ex)
        {
            errorString = ex.getMessage();
        }
        catch (InterruptedException ex)
        {
            errorString = ex.getMessage();
        }
        finally
        {
            if (locked)
                m_cameraLock.release();
        }

        if (errorString != null)
        {
            LogHelper.log(Log.INFO, errorString);

            CameraCallback.nativeOnError(CameraState.ERROR_FAILTURE_RUNTIME_ERROR, errorString);

            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }

        return CameraState.ERROR_SUCCESS;
    }

    /**
     * The maximum digital zoom is a ratio, so a value of 1.0 or less means the camera cannot crop.
     * Without loaded characteristics the answer is false.
     */
    public boolean hasCameraZoom()
    {
        LOG_ENTRY_FUN();

        if (m_cameraCharacteristics == null)
        {
            return false;
        }

        float maxDigitalZoom = m_cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

        if (maxDigitalZoom > 1.0f)
        {
            return true;
        }

        return false;
    }

    /**
     * Both the system flash feature and the open camera's FLASH_INFO_AVAILABLE must be true.
     */
    public boolean hasDeviceTorch()
    {
        LOG_ENTRY_FUN();

        if (!m_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        {
            return false;
        }

        if (m_cameraCharacteristics == null)
        {
            return false;
        }

        return m_cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    /**
     * Switches the torch on a running session through FLASH_MODE in the repeating request.
     */
    public int setTorchMode(int mode)
    {
        LOG_ENTRY_FUN_ARGS("mode = " + mode);

        String errorString = null;
        boolean locked = false;

        try
        {
            m_cameraLock.acquire();
            locked = true;

            if (m_cameraDevice == null)
            {
                return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
            }

            if (m_captureSession == null)
            {
                return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_STARTED;
            }

            boolean hasTorch = hasDeviceTorch();

            // Turning the torch off on a camera that has none is a success that changes nothing.
            // Every other mode is stored and applied whether or not a torch exists.
            if (CameraState.TORCH_MODE_OFF == mode && !hasTorch)
            {
                return CameraState.ERROR_SUCCESS;
            }

            m_cameraTorchMode = mode;

            m_captureSession.stopRepeating();

            CaptureRequest request = buildCaptureRequest();
            m_captureSession.setRepeatingRequest(request, null, null);
        }
        catch (CameraAccessException ex)
        {
            errorString = ex.getMessage();
        }
        catch (InterruptedException ex)
        {
            errorString = ex.getMessage();
        }
        finally
        {
            if (locked)
                m_cameraLock.release();
        }

        if (errorString != null)
        {
            LogHelper.log(Log.INFO, errorString);

            CameraCallback.nativeOnError(CameraState.ERROR_FAILTURE_RUNTIME_ERROR, errorString);

            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }

        return CameraState.ERROR_SUCCESS;
    }

    /**
     * Gets the camera2 service once for the object's lifetime and registers this instance with
     * CameraCallback after the context and service are set.
     */
    public Camera2Manager(@NonNull Context context)
    {
        LOG_ENTRY_FUN_ARGS("context = " + context);

        setContext(context);

        m_cameraManager = (android.hardware.camera2.CameraManager)context.getSystemService(Context.CAMERA_SERVICE);

        CameraCallback.nativeInitObject(this);
    }

    /**
     * Gives each open a fresh HandlerThread and Handler; any previous thread is stopped and joined
     * first.
     */
    private void startCameraThread()
    {
        LOG_ENTRY_FUN();

        stopCameraThread();

        m_cameraThread = new HandlerThread("CameraBackground");
        m_cameraThread.start();
        m_cameraThreadHandler = new Handler(m_cameraThread.getLooper());
    }

    private void stopCameraThread()
    {
        LOG_ENTRY_FUN();

        if (m_cameraThread == null)
            return;

        // quitSafely lets messages that are already due run before the looper ends, and join waits
        // for the thread to finish. If the wait is interrupted, the fields keep the old thread,
        // and the next start stops it again.
        m_cameraThread.quitSafely();

        try
        {
            m_cameraThread.join();
            m_cameraThread = null;
            m_cameraThreadHandler = null;
        }
        catch (InterruptedException ex)
        {
            LogHelper.log(Log.INFO, ex.getMessage());
        }
    }

    /**
     * Builds the repeating preview request from the stored settings, or returns null when no
     * device is open or the request cannot be created. Frame capture gets focus mode, torch, zoom
     * crop and focus regions; a pending photo gets only the JPEG target and an AF trigger.
     */
    private CaptureRequest buildCaptureRequest()
    {
        LOG_ENTRY_FUN();

        if (m_cameraDevice == null)
        {
            LogHelper.log(Log.INFO, "cameraDevice is null");

            return null;
        }

        CaptureRequest.Builder previewRequestBuilder = null;

        try
        {
            previewRequestBuilder = m_cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        }
        catch (CameraAccessException ex)
        {
            LogHelper.log(Log.INFO, ex.getMessage());

            return null;
        }

        if (m_photoReader != null)
        {
            previewRequestBuilder.addTarget(m_photoReader.getSurface());
            // The photo request starts an autofocus trigger; the stored focus mode, torch, zoom
            // and regions are not applied to it.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        }
        else
        {
            previewRequestBuilder.addTarget(m_imageReader.getSurface());
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, getCamera2FocusMode(m_cameraFocusMode));
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, getCamera2FlashMode(m_cameraTorchMode));

            // The crop is centered on the active array. minW × minH is the smallest crop that
            // maxDigitalZoom allows, and the factor divides it, so 1 gives that maximum zoom and
            // smaller factors widen the crop. Example: an array of 4000×3000, max zoom 4 and
            // factor 0.5 give minW 1000 and w 2000, so cropW = (4000 − 2000) / 2 = 1000; likewise
            // h is 1500 and cropH is 750.
            if (m_zoomFactor > 0)
            {
                float maxDigitalZoom = m_cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                Rect sensorArray = m_cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                float minW = sensorArray.width() / maxDigitalZoom;
                float minH = sensorArray.height() / maxDigitalZoom;

                float w = minW / m_zoomFactor;
                float h = minH / m_zoomFactor;

                int cropW = (sensorArray.width() - (int) w) / 2;
                int cropH = (sensorArray.height() - (int) h) / 2;

                // Subtracting the low two bits rounds each margin down to a multiple of 4: 1000
                // stays 1000 and 750 becomes 748, giving the rectangle (1000, 748, 3000, 2252).
                cropW -= cropW & 3;
                cropH -= cropH & 3;

                Rect zoom = new Rect(cropW, cropH, sensorArray.width() - cropW, sensorArray.height() - cropH);

                previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
            }

            if (m_focusAreas != null)
            {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, m_focusAreas);

                // AE regions are set only when the camera accepts at least one; the AF region is
                // reused as the metering area.
                if (m_cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0)
                {
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, m_focusAreas);
                }
            }
        }

        return previewRequestBuilder.build();
    }

    /**
     * Runs one queued step through the matching public method, which takes the permit itself.
     * ERROR_PENDING counts as success because the step finishes in a callback. Any other failure
     * code, or an exception, goes to nativeOnError, since no caller is waiting for a return value.
     */
    private void invokeCommand(int command)
    {
        LOG_ENTRY_FUN_ARGS("command = " + command);

        try
        {
            int errorCode = CameraState.ERROR_SUCCESS;

            switch (command)
            {
                case CommandQueue.COMMAND_OPEN:
                    errorCode = openCamera(m_cameraPosition, m_frameWidth, m_frameHeight);
                    break;

                case CommandQueue.COMMAND_CLOSE:
                    errorCode = closeCamera();
                    break;

                case CommandQueue.COMMAND_START:
                    errorCode = startCapture();
                    break;

                case CommandQueue.COMMAND_STOP:
                    errorCode = stopCapture();
                    break;

                // Unknown command values are ignored.
                default:
                    break;
            }

            if (errorCode != CameraState.ERROR_SUCCESS && errorCode != CameraState.ERROR_PENDING)
            {
                CameraCallback.nativeOnError(errorCode, "");
            }
        }
        catch (Exception ex)
        {
            LogHelper.log(Log.INFO, ex.getMessage());

            CameraCallback.nativeOnError(CameraState.ERROR_FAILTURE_RUNTIME_ERROR, ex.getMessage());
        }
    }

    /**
     * Maps a plugin focus mode to a camera2 AF mode. FOCUS_MODE_INFINITY becomes EDOF, and unknown
     * values turn autofocus off.
     */
    private int getCamera2FocusMode(int focusMode)
    {
        LOG_ENTRY_FUN_ARGS("focusMode = " + focusMode);

        switch (focusMode) {
            case CameraState.FOCUS_MODE_AUTO:
                return CaptureRequest.CONTROL_AF_MODE_AUTO;
            case CameraState.FOCUS_MODE_CONTINUOUS_PICTURE:
                return CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            case CameraState.FOCUS_MODE_CONTINUOUS_VIDEO:
                return CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
            case CameraState.FOCUS_MODE_INFINITY:
                return CaptureRequest.CONTROL_AF_MODE_EDOF;
            case CameraState.FOCUS_MODE_MACRO:
                return CaptureRequest.CONTROL_AF_MODE_MACRO;
            default:
                return CaptureRequest.CONTROL_AF_MODE_OFF;
        }
    }

    /**
     * Reverse of getCamera2FocusMode, except that AF off and unknown camera2 modes map to
     * continuous-picture focus.
     */
    private int getPluginFocusMode(int focusMode)
    {
        LOG_ENTRY_FUN_ARGS("focusMode = " + focusMode);

        switch (focusMode)
        {
            case CaptureRequest.CONTROL_AF_MODE_AUTO:
                return CameraState.FOCUS_MODE_AUTO;
            case CaptureRequest.CONTROL_AF_MODE_MACRO:
                return CameraState.FOCUS_MODE_MACRO;
            case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                return CameraState.FOCUS_MODE_CONTINUOUS_VIDEO;
            case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                return CameraState.FOCUS_MODE_CONTINUOUS_PICTURE;
            case CaptureRequest.CONTROL_AF_MODE_EDOF:
                return CameraState.FOCUS_MODE_INFINITY;
            default:
                return CameraState.FOCUS_MODE_CONTINUOUS_PICTURE;
        }
    }

    /**
     * Only TORCH_MODE_ON lights the flash, as a continuous torch; every other value turns it off.
     */
    private int getCamera2FlashMode(int flashMode)
    {
        LOG_ENTRY_FUN_ARGS("flashMode = " + flashMode);

        switch (flashMode) {
            case CameraState.TORCH_MODE_OFF:
                return CaptureRequest.FLASH_MODE_OFF;
            case CameraState.TORCH_MODE_ON:
                return CaptureRequest.FLASH_MODE_TORCH;
            default:
                return CaptureRequest.FLASH_MODE_OFF;
        }
    }

    /**
     * Reverse mapping: any camera2 flash mode other than TORCH reads as torch off.
     */
    private int getPluginFlashMode(int flashMode)
    {
        LOG_ENTRY_FUN_ARGS("flashMode = " + flashMode);

        switch (flashMode)
        {
            case CaptureRequest.FLASH_MODE_OFF:
                return CameraState.TORCH_MODE_OFF;
            case CaptureRequest.FLASH_MODE_TORCH:
                return CameraState.TORCH_MODE_ON;

            default:
                return CameraState.TORCH_MODE_OFF;
        }
    }

    /**
     * Chooses by pixel area only, not aspect ratio. The size whose width × height is closest to
     * the request wins, the first in list order wins a tie, and an exact area match ends the
     * search. Example: for 1280×720 (921600) among 1920×1080, 1280×960 and 960×720, the deltas are
     * 1152000, 307200 and 230400, so 960×720 is returned. An empty list gives null.
     */
    private Size getNearestVideoCaptureFormat(List<Size> sizeList, int searchingWidth, int searchingHeight)
    {
        LOG_ENTRY_FUN_ARGS("sizeList = " + sizeList + " searchingWidth: " + searchingWidth + " searchingHeight: " + searchingHeight);

        if (sizeList.size() <= 0)
        {
            return null;
        }

        Size foundSize = null;

        final int searchingSquare = searchingWidth * searchingHeight;

        int minDelta = Integer.MAX_VALUE;

        for (Size size : sizeList)
        {
            int delta = Math.abs(searchingSquare - (size.getWidth() * size.getHeight()));

            if (delta < minDelta)
            {
                minDelta = delta;
                foundSize = size;

                if (minDelta == 0)
                {
                    break;
                }
            }
        }

        return foundSize;
    }

    /**
     * Flattens the output sizes for a format into {w0, h0, w1, h1, ...}; for example, 1920×1080
     * and 640×480 give {1920, 1080, 640, 480}. It returns null when no characteristics are loaded,
     * the configuration map is missing or no sizes exist.
     */
    private int[] getSupportedSizes(int format)
    {
        LOG_ENTRY_FUN();

        if (m_cameraCharacteristics == null)
        {
            return null;
        }

        StreamConfigurationMap map = m_cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        if (map == null)
        {
            LogHelper.log(Log.INFO, "map not found!");

            return null;
        }

        List<Size> sizeList = Arrays.asList(map.getOutputSizes(format));

        if (sizeList == null || sizeList.size() <= 0)
        {
            return null;
        }

        int[] sizeArray = new int[2* sizeList.size()];

        int sizeIndex = 0;
        for(Size size : sizeList)
        {
            sizeArray[sizeIndex++] = size.getWidth();
            sizeArray[sizeIndex++] = size.getHeight();
        }

        return sizeArray;
    }

    /**
     * FIFO of follow-up steps for multi-step operations. Public methods add steps and then start
     * the first operation, and the callbacks pull one step each. As an inner class it calls the
     * outer instance's invokeCommand.
     */
    private class CommandQueue
    {
        /**
         * Handler on the main looper. Steps pulled on any other thread, such as the camera thread
         * that runs the callbacks, are posted to it.
         */
        private final Handler m_mainHandler = new Handler(Looper.getMainLooper());

        public static final int COMMAND_OPEN = 10;
        public static final int COMMAND_CLOSE = 11;
        public static final int COMMAND_START = 12;
        public static final int COMMAND_STOP = 13;

        /**
         * Holds at most ten pending steps; add throws IllegalStateException when the queue is
         * full.
         */
        private final BlockingQueue<Integer> m_queue = new ArrayBlockingQueue<>(10);

        void addCommand(int command)
        {
            LOG_ENTRY_FUN_ARGS("command = " + command);

            m_queue.add(command);
        }

        /**
         * Removes and runs at most one step. It is called only at the end of onOpened and of the
         * device and session onClosed callbacks, after each has released the permit, so the step
         * can take it.
         */
        void processNextCommand()
        {
            LOG_ENTRY_FUN();
            // Checked first so that take, which would wait on an empty queue, returns at once.
            if (m_queue.isEmpty())
            {
                return;
            }

            Integer nextCommand = null;

            try
            {
                nextCommand = m_queue.take();
            }
            catch (InterruptedException ex)
            {
                // Interrupted while waiting: no command to process
            }

            if (nextCommand == null)
            {
                return;
            }

            final Integer command = nextCommand;

            // Steps always run on the main thread. On the camera thread, OPEN's startCameraThread
            // would join the very thread it runs on, and a step waiting for the permit would stall
            // the thread whose callbacks release it.
            if (Looper.getMainLooper().getThread() == Thread.currentThread())
            {
                invokeCommand(command);
            }
            else
            {
                m_mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        invokeCommand(command);
                    }
                });
            }
        }
    }

    private Context m_context = null;

    private android.hardware.camera2.CameraManager m_cameraManager = null;
    /**
     * Characteristics of the chosen camera. openCamera sets them before the device opens, and
     * cleanUp or a failed open clears them; most queries return false or null without them.
     */
    private CameraCharacteristics m_cameraCharacteristics = null;

    /**
     * Set in onOpened and cleared in cleanUp; every public method treats a non-null value as an
     * open camera.
     */
    private CameraDevice m_cameraDevice = null;
    /**
     * Set in onConfigured and cleared by the session's onClosed, onConfigureFailed or cleanUp; a
     * non-null value means capture is running.
     */
    private CameraCaptureSession m_captureSession = null;

    private HandlerThread m_cameraThread = null;
    /**
     * Handler for the camera and session callbacks and both image listeners, recreated on each
     * openCamera.
     */
    private Handler m_cameraThreadHandler = null;

    /**
     * Single permit guarding all camera state. Every public operation takes it, and open, close,
     * start and stop leave it held for their callbacks to release, which is why each callback
     * first rejects a free permit. The semaphore is not reentrant, so a holder must release it
     * before calling another public method.
     */
    private Semaphore m_cameraLock = new Semaphore(1);

    /**
     * Format constant sent with each frame and returned by getDefaultPixelFormat; the two fields
     * below are the camera2 formats for frames and photos.
     */
    private final int m_pixelFormat = CameraState.IMAGE_FORMAT_YUV_420;
    private final int m_imageFormat = ImageFormat.YUV_420_888;
    private final int m_photoFormat = ImageFormat.JPEG;

    /**
     * The size in use; once openCamera has run, it is a size the camera lists. startCapture and a
     * queued OPEN read it.
     */
    private int m_frameWidth = CameraState.PRIMARY_PREVIEW_WIDTH;
    private int m_frameHeight = CameraState.PRIMARY_PREVIEW_HEIGHT;

    private int m_cameraPosition = CameraState.CAMERA_POSITION_BACK;
    private int m_cameraFocusMode = CameraState.FOCUS_MODE_CONTINUOUS_PICTURE;
    private int m_cameraTorchMode = CameraState.TORCH_MODE_OFF;
    /**
     * Zero means no crop; buildCaptureRequest turns a positive factor into a crop region.
     */
    private float m_zoomFactor = 0f;
    private MeteringRectangle[] m_focusAreas = null;

    /**
     * Frame reader of the current session, created by startCapture and closed by the session's
     * onClosed.
     */
    private ImageReader m_imageReader = null;
    /**
     * Non-null only while a photo is pending. It redirects the next session to JPEG output and
     * blocks further photo requests.
     */
    private ImageReader m_photoReader = null;

    CommandQueue m_queue = new CommandQueue();

    /**
     * Copies each YUV frame out of the reader, passes the planes to nativeOnFrameReceived, and
     * closes the image so the reader can reuse its slot.
     */
    private final ImageReader.OnImageAvailableListener m_onImageAvailableListener = new ImageReader.OnImageAvailableListener()
    {
        @Override
        public void onImageAvailable(ImageReader reader)
        {
            // Frames from a reader other than the current m_imageReader are stale and discarded.
            if (m_imageReader != reader)
            {
                reader.close();
                return;
            }

            // If no image is available, acquireNextImage gives null and the callback does nothing.
            Image image = reader.acquireNextImage();

            if (image != null)
            {
                Image.Plane[] planes = image.getPlanes();

                // The luma plane is copied whole, including any row padding; the row stride is not
                // passed on.
                byte[] Y = new byte[planes[0].getBuffer().remaining()];
                planes[0].getBuffer().get(Y);

                byte[] U = null;
                byte[] V = null;

                // A pixel stride of 1 means each chroma plane is tightly packed, so U and V are
                // copied separately.
                if (planes[1].getPixelStride() == 1)
                {
                    U = new byte[planes[1].getBuffer().remaining()];
                    planes[1].getBuffer().get(U);

                    V = new byte[planes[2].getBuffer().remaining()];
                    planes[2].getBuffer().get(V);
                }
                else
                {
                    // Otherwise the chroma samples are spaced apart. Only the U plane's buffer is
                    // copied, into height/2 full rows (480 lines with a row stride of 640 give 240
                    // × 640 = 153600 bytes); bytes beyond the buffer stay zero, and V is passed as
                    // null.
                    int uBufferSize = image.getHeight() / 2 * planes[1].getRowStride();

                    U = new byte[uBufferSize];
                    planes[1].getBuffer().get(U, 0, planes[1].getBuffer().remaining());
                }

                CameraCallback.nativeOnFrameReceived(CameraState.IMAGE_FORMAT_YUV_420, image.getWidth(), image.getHeight(), Y, U, V);

                image.close();
            }
        }
    };

    /**
     * Delivers the JPEG bytes and then ends photo mode: under the permit it closes and clears
     * m_photoReader and queues START, then stops the session so that its onClosed restarts frame
     * capture.
     */
    private final ImageReader.OnImageAvailableListener m_onPhotoReadyListener = new ImageReader.OnImageAvailableListener()
    {
        @Override
        public void onImageAvailable(ImageReader reader)
        {
            Image image = reader.acquireNextImage();

            if (image != null)
            {
                Image.Plane[] planes = image.getPlanes();

                byte[] jpeg = new byte[planes[0].getBuffer().remaining()];
                planes[0].getBuffer().get(jpeg);

                CameraCallback.nativePhotoIsReady(jpeg);

                image.close();
            }

            try
            {
                // If the wait is interrupted, the reader stays in place and START is not queued,
                // but the session is still stopped.
                m_cameraLock.acquire();

                m_photoReader.close();
                m_photoReader = null;

                m_queue.addCommand(CommandQueue.COMMAND_START);

                m_cameraLock.release();
            }
            catch (InterruptedException ex)
            {
                // Ignore
            }

            // Called after the release because stopCapture takes the permit itself.
            stopCapture();
        }
    };

    final CameraDevice.StateCallback m_cameraStateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(CameraDevice camera)
        {
            LOG_ENTRY_FUN();
            // openCamera keeps the permit while it waits, so a free permit means no open is
            // pending and this callback is ignored.
            if (m_cameraLock.availablePermits() > 0)
            {
                LogHelper.log(Log.INFO, "Unexpected callback");

                return;
            }

            m_cameraDevice = camera;

            // The position is read before the permit is released, so a concurrent
            // setCameraPosition cannot change the reported value.
            int index = m_cameraPosition;

            m_cameraLock.release();
            CameraCallback.nativeOnOpened(index);

            // Runs a queued step, for example START after a camera switch.
            m_queue.processNextCommand();
        }

        @Override
        public void onClosed(CameraDevice camera)
        {
            LOG_ENTRY_FUN();

            // Only the current device's close completes a pending closeCamera.
            if (m_cameraDevice != camera)
            {
                return;
            }

            if (m_cameraLock.availablePermits() > 0)
            {
                LogHelper.log(Log.INFO, "Unexpected callback");

                return;
            }

            // cleanUp runs while the permit is still held, so no locked operation sees
            // half-cleared state. The position and frame size survive for a queued OPEN.
            cleanUp();

            m_cameraLock.release();
            CameraCallback.nativeOnClosed();

            m_queue.processNextCommand();
        }

        @Override
        public void onDisconnected(CameraDevice camera)
        {
            LOG_ENTRY_FUN();
            LogHelper.log(Log.INFO, "Camera Disconnected");

            if (m_cameraDevice != camera)
            {
                return;
            }

            try
            {
                // The permit is taken if it is free, so cleanup runs under it; if a pending
                // operation holds it, that hold is used. Either way the permit ends up released.
                if (m_cameraLock.availablePermits() > 0)
                    m_cameraLock.acquire();

                // The device handle is released too; its later onClosed is ignored, since it is no
                // longer current.
                camera.close();
                cleanUp();

                m_cameraLock.release();
            }
            catch (InterruptedException ex)
            {
                LogHelper.log(Log.INFO, ex.getMessage());
            }

            CameraCallback.nativeOnDisconnected();
        }

        @Override
        public void onError(CameraDevice camera, int error)
        {
            LOG_ENTRY_FUN();
            LogHelper.log(Log.INFO, "error: " + error);

            // Ignored only when a different device is current. When m_cameraDevice is still null,
            // as when an open fails, the error is handled, which also releases the permit that
            // openCamera kept.
            if (m_cameraDevice != null && m_cameraDevice != camera)
            {
                return;
            }

            try
            {
                if (m_cameraLock.availablePermits() > 0)
                    m_cameraLock.acquire();

                // The device handle is released too; its later onClosed is ignored, since it is no
                // longer current.
                camera.close();
                cleanUp();

                m_cameraLock.release();
            }
            catch (InterruptedException ex)
            {
                LogHelper.log(Log.INFO, ex.getMessage());
            }

            CameraCallback.nativeOnError(CameraState.ERROR_FAILTURE_RUNTIME_ERROR, getErrorDescription(error));
        }

        // Resets per-device state to the values openCamera starts with; m_cameraPosition, the
        // frame size and the queue are kept.
        private void cleanUp()
        {
            LOG_ENTRY_FUN();

            m_imageReader = null;
            m_photoReader = null;
            m_captureSession = null;
            m_cameraDevice = null;
            m_cameraCharacteristics = null;
            m_cameraFocusMode = CameraState.FOCUS_MODE_CONTINUOUS_PICTURE;
            m_cameraTorchMode = CameraState.TORCH_MODE_OFF;
            m_zoomFactor = 0f;
            m_focusAreas = null;
        }

        // Maps camera2 device error codes to text for nativeOnError; unknown codes give an empty
        // string.
        private String getErrorDescription(int error)
        {
            switch (error)
            {
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                    return "The camera fails due to the camera being used by a higher-priority camera API client";

                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                    return "The camera device needs to be re-opened to be used again";

                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    return "The camera service has encountered a fatal error";

                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    return "The camera device could not be opened due to a device policy";

                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    return "Opening the camera fails";

                default:
                    return "";
            }
        }
    };

    final CameraCaptureSession.StateCallback m_captureSessionListener = new CameraCaptureSession.StateCallback()
    {

        @Override
        public void onConfigured(CameraCaptureSession session)
        {
            LOG_ENTRY_FUN();
            // startCapture keeps the permit until this callback, so a free permit means no start
            // is pending.
            if (m_cameraLock.availablePermits() > 0)
            {
                LogHelper.log(Log.INFO, "Unexpected callback");
                return;
            }

            String errorString = null;

            // The size is copied while the permit is held, so the reported size is the one the
            // reader was made with, even if another call changes the fields after the release.
            int frameWidth = m_frameWidth;
            int frameHeight = m_frameHeight;

            try
            {
                // The session is stored before the request, so even if the request fails,
                // stopCapture can still close it.
                m_captureSession = session;

                CaptureRequest request = buildCaptureRequest();
                m_captureSession.setRepeatingRequest(request, null, null);
            }
            catch (CameraAccessException ex)
            {
                errorString = ex.getMessage();
            }
            finally
            {
                // Released in finally, so a failed request does not keep the permit.
                m_cameraLock.release();
            }

            if (errorString != null)
            {
                LogHelper.log(Log.INFO, errorString);
                CameraCallback.nativeOnError(CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_STARTED, errorString);
            }
            else
            {
                CameraCallback.nativeOnFrameResized(frameWidth, frameHeight);
                CameraCallback.nativeOnStarted();
            }
        }

        @Override
        public void onClosed(CameraCaptureSession session)
        {
            LOG_ENTRY_FUN();

            // Only the current session's close counts; the closes of other sessions are ignored.
            if (m_captureSession != session)
            {
                return;
            }

            if (m_cameraLock.availablePermits() > 0)
            {
                LogHelper.log(Log.INFO, "Unexpected callback");

                return;
            }

            m_captureSession = null;
            // The old reader is closed and dropped. Late frames from it then fail the check in
            // m_onImageAvailableListener, so they are discarded.
            m_imageReader.close();
            m_imageReader = null;

            m_cameraLock.release();

            CameraCallback.nativeOnStopped();

            // Continues any queued chain, such as CLOSE, a camera switch or the restart after a
            // photo.
            m_queue.processNextCommand();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session)
        {
            LOG_ENTRY_FUN();
            LogHelper.log(Log.INFO, "Configuration error on device " + m_cameraDevice.getId());

            // Ignored only if another session is already current; a session that failed to
            // configure was never stored, because only onConfigured stores one.
            if (m_captureSession != null && m_captureSession != session)
            {
                return;
            }

            if (m_cameraLock.availablePermits() > 0)
            {
                LogHelper.log(Log.INFO, "Unexpected callback");
                return;
            }

            // Drops the readers, which also abandons a pending photo, and releases the permit that
            // startCapture kept. No queued step is run from here.
            m_captureSession = null;
            m_imageReader = null;
            m_photoReader = null;

            m_cameraLock.release();

            CameraCallback.nativeOnError(CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_STARTED, "Configuration error");
        }
    };
}
