/*
 * Drives one legacy android.hardware.Camera device for native code. It opens a front or back
 * camera with an NV21 preview, the supported preview size nearest in area to the request and the
 * frame rate range nearest 30 fps, then streams preview frames through reusable callback buffers,
 * reporting each state change and frame through CameraCallback. Calls must go open, start capture,
 * stop capture, close; methods that need a device return a not-opened error or a default until
 * openCamera succeeds. Changing frame size or camera position closes and reopens the device and
 * restarts capture if it was running. A photo requested with takeHiResPhoto arrives later in
 * onPictureTaken.
 */
package com.rentarex.idrecoplugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class CameraManager
    implements Camera.PreviewCallback
    ,          Camera.PictureCallback
    ,          Camera.AutoFocusMoveCallback
{

    /**
     * Null whenever no device is open; nearly every method tests this first and returns an error
     * code or a default value.
     */
    private Camera               m_camera           = null;
    /**
     * Together with m_frameHeight, holds the preview size the camera reported after openCamera;
     * startCapture sizes the callback buffers from it and each frame is sent to native code with
     * it.
     */
    private int                  m_frameWidth       = CameraState.PRIMARY_PREVIEW_WIDTH;
    private int                  m_frameHeight      = CameraState.PRIMARY_PREVIEW_HEIGHT;
    /**
     * Fixed to NV21, because openCamera refuses any camera that cannot deliver NV21 previews.
     */
    private final int            m_pixelFormat      = CameraState.IMAGE_FORMAT_NV21;
    /**
     * True only between a successful startCapture and the next stopCapture; it stops capture from
     * being started or stopped twice.
     */
    private boolean              m_isCapturing      = false;
    private int                  m_cameraPosition   = CameraState.CAMERA_POSITION_BACK;
    private float                m_focalLength      = 1;
    private float                m_sensorWidth      = 1;
    /**
     * BUFFER_COUNT arrays that startCapture allocates and queues to the camera; onPreviewFrame
     * hands each filled one back to the camera.
     */
    private byte[][]             m_frameBuffer      = null;
    private float                m_zoomFactor       = 0;                // should be in the range of 0 to 1
    private Context              m_context          = null;
    /**
     * The preview size takeHiResPhoto remembers and onPictureTaken applies again; one Size object
     * is created and then reused.
     */
    private Camera.Size          m_currentCaptureSize = null;
    /**
     * Created anew by each startCapture and released by stopCapture.
     */
    private SurfaceTexture       m_texture          = null;


    /**
     * Registers this instance with the native side right after storing the context, before any
     * device is opened.
     */
    public
    CameraManager( @NonNull Context context )
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "context = " + context );
        setContext(context);
        CameraCallback.nativeInitObject(this);
    }

    /**
     * Replaces the context used for the permission check and the flash feature query.
     */
    public void
    setContext(@NonNull Context context)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "context = " + context );
        m_context = context;
    }

    public synchronized boolean
    checkCameraPermission()
    {
        LogHelper.LOG_ENTRY_FUN();
        return CameraState.checkCameraPermissions(m_context);
    }

    /**
     * Returns ERROR_SUCCESS or an error code. Bad arguments and an already open device are refused
     * before anything is touched; after Camera.open, every failing check releases the device and
     * resets m_camera to null, so no half-configured camera remains.
     */
    public int
    openCamera(int cameraPosition, int frameWidth, int frameHeight)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS(   "cameraPosition = " + cameraPosition
                           + " frameWidth = "     + frameWidth
                           + " frameHeight = "    + frameHeight);

        if ( frameWidth <= 0 || frameHeight <= 0 )
        {
            return CameraState.ERROR_FAILTURE_OUT_OF_RANGE;
        }
        switch (cameraPosition)
        {
            case CameraState.CAMERA_POSITION_BACK  : break;
            case CameraState.CAMERA_POSITION_FRONT : break;

            default                         : return CameraState.ERROR_FAILTURE_OUT_OF_RANGE;
        }

        // Only one device is held at a time; callers must closeCamera first, as
        // setVideoCaptureFrameSize and setCameraPosition do.
        if (m_camera != null)
        {
            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }
        int cameraCount = Camera.getNumberOfCameras();
        // getCameraIndex returns -1 when no camera faces that way, which the range check below
        // turns into a not-supported error.
        int cameraIndex = getCameraIndex(cameraPosition);
        if (cameraIndex < 0 || cameraIndex >= cameraCount)
        {
            LogHelper.log(Log.INFO, "no valid camera index found");
            return CameraState.ERROR_VIDEO_DEVICE_POSITION_NOT_SUPPORTED;
        }
        try
        {
            m_camera = Camera.open(cameraIndex);
        }
        catch (RuntimeException e)
        {
            LogHelper.log(Log.INFO, e.getMessage());
            m_camera = null;
            return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
        }
        Camera.Parameters camParams = m_camera.getParameters();
        List<Integer> pvFmts = camParams.getSupportedPreviewFormats();
        // A null format list is treated like a list without NV21.
        if (pvFmts != null && pvFmts.contains(ImageFormat.NV21))
        {
            camParams.setPreviewFormat(ImageFormat.NV21);
        }
        else
        {
            m_camera.release();
            m_camera = null;
            return CameraState.ERROR_VIDEO_DEVICE_PIXEL_FORMAT_NOT_SUPPORTED;
        }
        Camera.Size closestFrameSize = getNearestVideoCaptureFormat(camParams.getSupportedPreviewSizes(), frameWidth, frameHeight);
        if (closestFrameSize != null)
        {
            camParams.setPreviewSize(closestFrameSize.width, closestFrameSize.height);
        }
        else
        {
            m_camera.release();
            m_camera = null;
            return CameraState.ERROR_VIDEO_DEVICE_FRAME_SIZE_NOT_SUPPORTED;
        }
        // Camera.Parameters frame rates are scaled by 1000, so both ends at 30000 ask for a fixed
        // 30 fps range.
        int[] closestFPS = getNearestVideoCaptureFPS(camParams.getSupportedPreviewFpsRange(), 30000, 30000);
        if (closestFPS != null)
        {
            camParams.setPreviewFpsRange(closestFPS[0], closestFPS[1]);
        }
        else
        {
            m_camera.release();
            m_camera = null;
            return CameraState.ERROR_FAILTURE;
        }
        List<String> supportedFocusModes = camParams.getSupportedFocusModes();
        // Continuous picture focus is chosen only when listed; otherwise the camera's own focus
        // mode stays.
        if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        {
            camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // A rejected parameter set is only logged, and opening still succeeds with the camera's
        // own settings.
        try
        {
            m_camera.setParameters(camParams);
        }
        catch (RuntimeException e)
        {
            LogHelper.log(Log.INFO, e.getMessage());
        }

        // The size is read back from the camera, so it is the one that the camera really uses.
        Camera.Size size = m_camera.getParameters().getPreviewSize();
        m_frameWidth = size.width;
        m_frameHeight = size.height;

        // Focus movement in continuous modes is reported through onAutoFocusMoving.
        m_camera.setAutoFocusMoveCallback(this);

        // Focal length and view angle come from the local parameter object, not from the camera
        // after setParameters.
        m_focalLength = camParams.getFocalLength();
        float horizAngle = camParams.getHorizontalViewAngle();
        float angleInRadians = (float)Math.toRadians(horizAngle / 2);
        // Sensor width is 2 times focal length times tan of half the horizontal angle; for 4.0 and
        // 60 degrees, tan 30 degrees is 0.577, giving about 4.62 in the focal length's units.
        m_sensorWidth = 2 * m_focalLength * (float)Math.tan(angleInRadians);
        m_cameraPosition = cameraPosition;
        // getCameraZoom reports 0 after every open until setCameraZoom succeeds.
        m_zoomFactor = 0;
        CameraCallback.nativeOnOpened(m_cameraPosition);
        // Sent after the open event with the size the camera really uses, which can differ from
        // the requested one.
        CameraCallback.nativeOnFrameResized(m_frameWidth, m_frameHeight);


        return CameraState.ERROR_SUCCESS;
    }

    /**
     * Stops capture first (its not-started error is ignored when idle), then releases the device
     * and tells native code it is closed.
     */
    public synchronized int
    closeCamera()
    {
        LogHelper.LOG_ENTRY_FUN();
        if (m_camera == null)
        {
            return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
        }
        stopCapture();
        m_camera.release();
        m_camera = null;
        CameraCallback.nativeOnClosed();
        return CameraState.ERROR_SUCCESS;
    }

    public boolean
    isCameraOpened()
    {
        LogHelper.LOG_ENTRY_FUN();
        if (m_camera != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public synchronized int
    startCapture()
    {
        LogHelper.LOG_ENTRY_FUN();
        if (m_camera == null)
        {
            return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
        }
        if (m_isCapturing == true)
        {
            return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_STOPPED;
        }
        // The legacy API needs a preview target before startPreview; this offscreen texture is
        // only attached here and released in stopCapture.
        m_texture = new SurfaceTexture(0);
        try
        {
            m_camera.setPreviewTexture(m_texture);
        }
        catch (IOException e)
        {
            LogHelper.log(Log.INFO, e.getMessage());
            m_texture.release();
            m_texture = null;
            return CameraState.ERROR_FAILTURE;
        }
        // In with-buffer mode the camera fills only buffers queued through addCallbackBuffer, so
        // they are queued below before startPreview.
        m_camera.setPreviewCallbackWithBuffer(this);

        PixelFormat pixelFmt = new PixelFormat();
        PixelFormat.getPixelFormatInfo(ImageFormat.NV21, pixelFmt);
        // NV21 has 12 bits per pixel, so a 1280x720 preview needs 1280 * 720 * 12 / 8 = 1,382,400
        // bytes; the size must match the camera's preview size, which openCamera stored in these
        // fields.
        int frameBufferSize = m_frameWidth * m_frameHeight * pixelFmt.bitsPerPixel / 8;
        m_frameBuffer = new byte[CameraState.BUFFER_COUNT][];
        for (int i = 0; i < CameraState.BUFFER_COUNT; i++)
        {
            m_frameBuffer[i] = new byte[frameBufferSize];
        }
        for (int i = 0; i < CameraState.BUFFER_COUNT; i++)
        {
            m_camera.addCallbackBuffer(m_frameBuffer[i]);
        }
        // The flag and the native started event follow startPreview, so native code hears of the
        // start only after preview is running.
        m_camera.startPreview();
        m_isCapturing = true;
        CameraCallback.nativeOnStarted();
        return CameraState.ERROR_SUCCESS;
    }

    public synchronized int
    stopCapture()
    {
        LogHelper.LOG_ENTRY_FUN();
        if (m_camera == null)
        {
            return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
        }
        else if (m_isCapturing == false)
        {
            return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_STARTED;
        }
        // Preview stops and the frame callback is detached before the texture is detached and
        // released, so the camera no longer writes into it.
        m_camera.stopPreview();
        m_camera.setPreviewCallbackWithBuffer(null);
        m_isCapturing = false;
        try
        {
            m_camera.setPreviewTexture(null);
        }
        catch (IOException e)
        {
            LogHelper.log(Log.INFO, e.getMessage());
        }
        m_texture.release();
        m_texture = null;
        CameraCallback.nativeOnStopped();
        return CameraState.ERROR_SUCCESS;
    }

    public boolean
    isCaptureRunning()
    {
        LogHelper.LOG_ENTRY_FUN();
        return m_isCapturing;
    }

    /**
     * A mode outside the five known values becomes an empty mode string; any rejection by
     * setParameters comes back as ERROR_FAILTURE_RUNTIME_ERROR.
     */
    public synchronized int
    setCameraFocusMode(int mode)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "mode = " + mode );
        if (m_camera == null)
        {
            return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
        }
        Camera.Parameters params = m_camera.getParameters();
        params.setFocusMode(getFocusMode(mode));
        try
        {
            m_camera.setParameters(params);
        }
        catch (RuntimeException e)
        {
            LogHelper.log(Log.INFO, e.getMessage());
            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }
        return CameraState.ERROR_SUCCESS;
    }

    /**
     * Returns FOCUS_MODE_AUTO when no device is open, when the mode is null, and for any mode
     * string not among the five known ones.
     */
    public synchronized int
    getCameraFocusMode()
    {
        LogHelper.LOG_ENTRY_FUN();
        if (m_camera == null)
        {
            return CameraState.FOCUS_MODE_AUTO;
        }
        Camera.Parameters params = m_camera.getParameters();
        String mode = params.getFocusMode();
        if (mode == null)
        {
            return CameraState.FOCUS_MODE_AUTO;
        }
        return getFocusMode(mode);
    }

    /**
     * The int mode is turned into its string name and looked up in the camera's list; a null list
     * gives false.
     */
    public synchronized boolean
    isFocusModeSupported(int focusMode)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "focusMode = " + focusMode );
        if (m_camera == null)
        {
            return false;
        }
        Camera.Parameters params = m_camera.getParameters();
        List<String> supportedModes = params.getSupportedFocusModes();
        if (supportedModes != null && supportedModes.contains(getFocusMode(focusMode)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Flattens sizes as width, height pairs: 1920x1080 and 640x480 give {1920, 1080, 640, 480}.
     * Returns null when no device is open or the list is null or empty.
     */
    public int[]
    getSupportedCaptureFrameSizes()
    {
        LogHelper.LOG_ENTRY_FUN();
        if (m_camera == null)
        {
            return null;
        }
        List<Camera.Size> sizeList = m_camera.getParameters().getSupportedPreviewSizes();
        if (sizeList != null && sizeList.size() > 0)
        {
            int[] sizeArray = new int[2 * sizeList.size()];
            int sizeIndex = 0;
            for (Camera.Size size : sizeList)
            {
                sizeArray[sizeIndex++] = size.width;
                sizeArray[sizeIndex++] = size.height;
            }
            return sizeArray;
        }
        else
        {
            return null;
        }
    }

    public synchronized int
    setVideoCaptureFrameSize(int frameWidth, int frameHeight)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "frameWidth = " + frameWidth + " frameHeight = " + frameHeight );
        if (frameWidth <= 0 || frameHeight <= 0)
        {
            return CameraState.ERROR_FAILTURE_OUT_OF_RANGE;
        }
        // Saved before closeCamera, because closing clears m_isCapturing.
        boolean isCapturing = m_isCapturing;
        closeCamera();
        // If reopening fails the device stays closed and that error is returned; capture is
        // restarted only after a successful open.
        int ret = openCamera(m_cameraPosition, frameWidth, frameHeight);
        if (isCapturing && ret == CameraState.ERROR_SUCCESS)
        {
            ret = startCapture();
        }
        return ret;
    }

    /**
     * Gives 1 rather than 0 when no device is open; getCameraFrameHeight does the same.
     */
    public int
    getCameraFrameWidth()
    {
        LogHelper.LOG_ENTRY_FUN();
        return (m_camera == null) ? 1 : m_frameWidth;
    }

    public int
    getCameraFrameHeight()
    {
        LogHelper.LOG_ENTRY_FUN();
        return (m_camera == null) ? 1 : m_frameHeight;
    }

    /**
     * Receives the image from the last callback given to takePicture, passes it to native code,
     * stops capture, then sets the remembered preview size and starts capture again. If
     * setParameters rejects the size, capture stays stopped.
     */
    public void
    onPictureTaken(byte[] data, Camera camera) {
        LogHelper.LOG_ENTRY_FUN_ARGS("data.lenght" + (( data!=null ) ? data.length : 0 ) + " camera = " + camera );

        CameraCallback.nativePhotoIsReady(data);

        /* after taking picture preview off also should be stopped */
        stopCapture();

        /* unreal impossible event, but still */
        if(m_currentCaptureSize == null)
            return;

        /* give back previous frame size */

        Camera.Parameters camParams = m_camera.getParameters();
        // m_frameWidth and m_frameHeight are not changed here, so the buffers startCapture
        // allocates still match the preview.
        camParams.setPreviewSize( m_currentCaptureSize.width, m_currentCaptureSize.height );

        try
        {
            m_camera.setParameters(camParams);
        }
        catch (RuntimeException e)
        {
            LogHelper.log(Log.INFO, e.getMessage());
            return;
        }

        startCapture();
    }

    /**
     * The requested size must be one of the supported preview sizes; Camera.Size equality compares
     * width and height. On success it returns ERROR_PENDING, and the result comes later through
     * onPictureTaken.
     */
    public synchronized int
    takeHiResPhoto(int photoWidth, int photoHeight)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "photoWidth = " + photoWidth + " photoHeight = " + photoHeight );

        if (m_camera == null || m_isCapturing == false)
        {
            return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_STARTED;
        }

        List<Camera.Size> sizeList = m_camera.getParameters().getSupportedPreviewSizes();

        // Camera.Size is an inner class of Camera, so it is built through the open device
        // instance.
        Camera.Size newDim = m_camera.new Size(photoWidth, photoHeight);

        if( sizeList.contains(newDim) == false )
        {
            return CameraState.ERROR_VIDEO_DEVICE_FRAME_SIZE_NOT_SUPPORTED;
        }

        /* save current picture size in case if it was reset
         * or remember it for the first time
         */

        if (m_currentCaptureSize == null)
        {
            // Records the current preview size so onPictureTaken can apply it after the photo.
            m_currentCaptureSize = m_camera.new Size(m_frameWidth, m_frameHeight);
        }
        else
        {
            m_currentCaptureSize.width = m_frameWidth;
            m_currentCaptureSize.height = m_frameHeight;
        }

        // The photo's resolution is the picture size; the preview keeps its size, so the frame
        // size and the callback buffer still match it. Capture is restarted around the change.
        stopCapture();
        Camera.Parameters camParams = m_camera.getParameters();
        camParams.setPictureSize( photoWidth, photoHeight );

        try
        {
            m_camera.setParameters(camParams);
        }
        catch (RuntimeException e)
        {
            LogHelper.log(Log.INFO, e.getMessage());
            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }

        // takePicture needs a running preview, so capture is started again after the picture size
        // change.
        startCapture();
        m_camera.takePicture(null, null, null, this);

        // the photo is delivered asynchronously to onPictureTaken()
        return CameraState.ERROR_PENDING;
    }

    /**
     * Returns the preview sizes, the same list takeHiResPhoto checks requests against.
     */
    public int[]
    getSupportedPhotoSizes()
    {
        return getSupportedCaptureFrameSizes();
    }

    /**
     * Returns success at once if a device is already open at that position; otherwise it reopens
     * at the new position with the current frame size, restarting capture if it was running. A
     * failed open leaves the device closed.
     */
    public synchronized int
    setCameraPosition(int cameraPosition)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "cameraPosition = " + cameraPosition );
        if (m_camera != null && cameraPosition == m_cameraPosition)
        {
            return CameraState.ERROR_SUCCESS;
        }
        boolean shouldRun = m_isCapturing;
        closeCamera();
        // The current frame size is asked for again, so the new camera gets the supported size
        // nearest in area to it.
        int errorCode = openCamera(cameraPosition, m_frameWidth, m_frameHeight);
        if (errorCode != CameraState.ERROR_SUCCESS)
        {
            return errorCode;
        }
        m_cameraPosition = cameraPosition;
        if (shouldRun) {
            errorCode = startCapture();
        }
        return errorCode;
    }

    public int
    getCameraPosition()
    {
        LogHelper.LOG_ENTRY_FUN();
        return m_cameraPosition;
    }

    /**
     * True when getCameraIndex finds a camera facing that way; an unknown position gives -1 and so
     * false.
     */
    public boolean
    isCameraPositionAccessible(int position)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "cameraPosition = " + position );
        return ( getCameraIndex(position) == -1 ) ? false : true;
    }

    public int
    getDefaultPixelFormat()
    {
        LogHelper.LOG_ENTRY_FUN();
        return m_pixelFormat;
    }

    public synchronized int
    setPointOfInterest(int x, int y)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "x = " + x + " y = " + y );
        if (m_camera == null)
        {
            return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
        }
        // Any focus scan in progress is cancelled before the areas change.
        m_camera.cancelAutoFocus();

        // CameraState maps the point to the camera's area coordinates using the current frame
        // size.
        Rect closestAreaRect = CameraState.getNormalizedFocusingRect(x, y, m_frameWidth, m_frameHeight);
        Camera.Parameters camParams = m_camera.getParameters();
        // 1000 is the highest weight a Camera.Area accepts.
        Camera.Area focusMeasuringArea = new Camera.Area(closestAreaRect, 1000);
        List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        focusAreas.add(focusMeasuringArea);
        // Focus and metering areas are set only when the device supports at least one of each.
        if (camParams.getMaxNumFocusAreas() > 0)
        {
            camParams.setFocusAreas(focusAreas);
        }
        List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
        meteringAreas.add(focusMeasuringArea);
        if (camParams.getMaxNumMeteringAreas() > 0)
        {
            camParams.setMeteringAreas(meteringAreas);
        }
        try
        {
            m_camera.setParameters(camParams);
        }
        catch (RuntimeException e)
        {
            LogHelper.log(Log.INFO, e.getMessage());
            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }
        return CameraState.ERROR_SUCCESS;
    }

    public synchronized boolean
    hasCameraZoom()
    {
        LogHelper.LOG_ENTRY_FUN();
        if (m_camera == null)
        {
            return false;
        }
        return m_camera.getParameters().isZoomSupported();
    }

    /**
     * Zoom is not range checked here; it becomes an index into the device's zoom steps, and the
     * factor is stored only after the camera accepts it.
     */
    public synchronized int
    setCameraZoom( float zoomFactor )
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "zoomFactor = " + zoomFactor );

        if (m_camera == null)
        {
            return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
        }
        if ( hasCameraZoom() == false )
        {
            return CameraState.ERROR_VIDEO_DEVICE_ZOOM_NOT_SUPPORTED;
        }
        Camera.Parameters camParams = m_camera.getParameters();
        // Truncates toward zero: with getMaxZoom 60, 0.5 gives step 30; with getMaxZoom 10, 0.99
        // gives step 9.
        final int curZoomLevel = (int)(camParams.getMaxZoom() * zoomFactor);
        camParams.setZoom( curZoomLevel );

        try
        {
            m_camera.setParameters(camParams);
        }
        catch (RuntimeException e)
        {
            LogHelper.log(Log.INFO, e.getMessage());
            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }

        m_zoomFactor = zoomFactor;
        return CameraState.ERROR_SUCCESS;
    }

    public synchronized float
    getCameraZoom()
    {
        LogHelper.LOG_ENTRY_FUN();
        return m_zoomFactor;
    }

    /**
     * True only when a device is open, the system reports a camera flash, and the open camera
     * lists some flash mode besides off.
     */
    public boolean
    hasDeviceTorch()
    {
        LogHelper.LOG_ENTRY_FUN();
        if (m_camera == null)
        {
            return false;
        }
        boolean hasFlash = m_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (hasFlash == false)
        {
            return false;
        }
        Camera.Parameters parameters = m_camera.getParameters();
        if (parameters != null)
        {
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes == null ||
                flashModes.isEmpty() ||
                (flashModes.size() == 1 && flashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)))
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    public synchronized int
    setTorchMode(int mode)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "torchMode = " + mode );
        if (m_camera == null)
        {
            return CameraState.ERROR_VIDEO_DEVICE_WAS_NOT_OPENED;
        }
        Camera.Parameters camParams = m_camera.getParameters();
        // A null current flash mode is taken to mean the camera has no flash.
        String flashMod = camParams.getFlashMode();
        if (flashMod == null)
        {
            return CameraState.ERROR_VIDEO_DEVICE_TORCH_MODE_NOT_SUPPORTED;
        }
        // Torch on maps to continuous torch light, not to flash on capture.
        switch (mode)
        {
            case CameraState.TORCH_MODE_OFF :
            {
                camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } break;
            case CameraState.TORCH_MODE_ON :
            {
                camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } break;
            default : return CameraState.ERROR_VIDEO_DEVICE_TORCH_MODE_NOT_SUPPORTED;
        }
        try
        {
            m_camera.setParameters(camParams);
        }
        catch (RuntimeException e)
        {
            LogHelper.log(Log.INFO, e.getMessage());
            return CameraState.ERROR_FAILTURE_RUNTIME_ERROR;
        }
        return CameraState.ERROR_SUCCESS;
    }

    public synchronized int
    getTorchMode()
    {
        LogHelper.LOG_ENTRY_FUN();
        if (m_camera == null)
        {
            return CameraState.TORCH_MODE_UNDEFINED;
        }
        Camera.Parameters camParams = m_camera.getParameters();
        if (camParams == null)
        {
            return CameraState.TORCH_MODE_UNDEFINED;
        }
        String flashMod = camParams.getFlashMode();
        if (flashMod == null)
        {
            return CameraState.TORCH_MODE_UNDEFINED;
        }
        if (flashMod.equals(Camera.Parameters.FLASH_MODE_OFF))
        {
            return CameraState.TORCH_MODE_OFF;
        }
        else if (flashMod.equals(Camera.Parameters.FLASH_MODE_TORCH))
        {
            return CameraState.TORCH_MODE_ON;
        }
        // Flash modes such as auto or on are reported as undefined.
        return CameraState.TORCH_MODE_UNDEFINED;
    }

    /**
     * Runs for each filled callback buffer and holds the instance lock, so it does not overlap the
     * synchronized control methods.
     */
    public synchronized void
    onPreviewFrame(byte[] data, Camera camera)
    {
        // The whole NV21 frame, luma followed by interleaved chroma, travels in one array.
        CameraCallback.nativeOnFrameReceived(m_pixelFormat, m_frameWidth, m_frameHeight, data, null, null);
        try
        {
            // The same array goes back to the camera after native code returns, so the pool keeps
            // BUFFER_COUNT buffers in circulation. If m_camera is already null, the
            // NullPointerException is logged instead of thrown.
            m_camera.addCallbackBuffer(data);
        }
        catch (NullPointerException npe)
        {
            LogHelper.log(Log.INFO, npe.getMessage());
        }
    }

    /**
     * Turns focus movement into FOCUSING_EVENT when it begins and FOCUSED_EVENT when it ends.
     */
    public void
    onAutoFocusMoving(boolean start, Camera camera)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "start = " + start + " camera = " + camera );
        CameraCallback.nativeOnFocusing(start ? CameraState.FOCUSING_EVENT : CameraState.FOCUSED_EVENT);
    }

    private String
    getFocusMode(int focusMode)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "focusMode = " + focusMode );
        String stringFocusMode;
        switch (focusMode)
        {
            case CameraState.FOCUS_MODE_AUTO               : stringFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;                    break;
            case CameraState.FOCUS_MODE_CONTINUOUS_PICTURE : stringFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;      break;
            case CameraState.FOCUS_MODE_CONTINUOUS_VIDEO   : stringFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;        break;
            case CameraState.FOCUS_MODE_INFINITY           : stringFocusMode = Camera.Parameters.FOCUS_MODE_INFINITY;                break;
            case CameraState.FOCUS_MODE_MACRO              : stringFocusMode = Camera.Parameters.FOCUS_MODE_MACRO;                   break;
            // Unknown modes give an empty string, which matches none of the camera's named modes.
            default: stringFocusMode = new String();
        }
        return stringFocusMode;
    }

    /**
     * Maps a camera mode string back to a CameraState value; the argument must not be null, which
     * getCameraFocusMode checks before calling.
     */
    private int
    getFocusMode(String focusMode)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "focusMode = " + focusMode );
        int intFocusMode;
        if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO))                    intFocusMode = CameraState.FOCUS_MODE_AUTO;
        else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) intFocusMode = CameraState.FOCUS_MODE_CONTINUOUS_PICTURE;
        else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))   intFocusMode = CameraState.FOCUS_MODE_CONTINUOUS_VIDEO;
        else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY))           intFocusMode = CameraState.FOCUS_MODE_INFINITY;
        else if (focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO))              intFocusMode = CameraState.FOCUS_MODE_MACRO;
        else                                                                        intFocusMode = CameraState.FOCUS_MODE_AUTO;
        return intFocusMode;
    }

    /**
     * Chooses the size whose pixel count is closest to the request, ignoring aspect ratio. For
     * 1280x720 (921,600 pixels), 1024x768 (delta 135,168) beats 1920x1080 (delta 1,152,000). An
     * exact match returns at once, an earlier size wins ties, and an empty list gives null.
     */
    private Camera.Size
    getNearestVideoCaptureFormat(List<Camera.Size> sizeList, int searchingWidth, int searchingHeight)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "sizeList = " + sizeList + " searchingWidth: " + searchingWidth + " searchingHeight: " + searchingHeight );
        if (sizeList.size() <= 0)
        {
            return null;
        }
        Camera.Size closestSize = null;
        final int searchingSquare = searchingWidth * searchingHeight;
        int minimumDelta = Integer.MAX_VALUE;
        for (Camera.Size size : sizeList)
        {
            int square = size.width * size.height;
            int delta  = Math.abs(searchingSquare - square);
            if (delta < minimumDelta)
            {
                minimumDelta = delta;
                closestSize  = size;
                if (minimumDelta == 0)
                {
                    return closestSize;
                }
            }
        }
        return closestSize;
    }

    /**
     * Compares sums of the minimum and maximum of each range. For the target 30000 to 30000 (sum
     * 60000), [24000, 30000] differs by 6000 and [15000, 30000] by 15000; [30000, 30000] matches
     * exactly and is returned at once. An earlier range wins ties, and an empty list gives null.
     */
    private int[]
    getNearestVideoCaptureFPS(List<int[]> fpsList, int minFPS, int maxFPS)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "fpsList = " + fpsList + " minFPS: " + minFPS + " maxFPS: " + maxFPS );
        if (fpsList.size() <= 0)
        {
            return null;
        }
        int[] closestFPS      = null;
        int   searchingFPS    = minFPS + maxFPS;
        int   minimumDelta    = Integer.MAX_VALUE;
        for (int[] fps : fpsList)
        {
            int currentFPS = fps[android.hardware.Camera.Parameters.PREVIEW_FPS_MIN_INDEX] + fps[android.hardware.Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            int delta      = (searchingFPS > currentFPS) ? (searchingFPS - currentFPS) : (currentFPS - searchingFPS);
            if (minimumDelta > delta)
            {
                minimumDelta = delta;
                closestFPS   = fps;
                if (minimumDelta == 0)
                {
                    return closestFPS;
                }
            }
        }
        return closestFPS;
    }

    /**
     * Scans every camera, so with several facing the same way the highest index wins; returns -1
     * when none faces the requested way or the position is unknown.
     */
    private int
    getCameraIndex(int cameraPosition)
    {
        LogHelper.LOG_ENTRY_FUN_ARGS( "cameraPosition = " + cameraPosition );
        int rearCameraIndex  = -1;
        int frontCameraIndex = -1;
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for( int cameraIndex = 0; cameraIndex < cameraCount; cameraIndex++ )
        {
            Camera.getCameraInfo(cameraIndex, cameraInfo);
            switch (cameraInfo.facing)
            {
                case Camera.CameraInfo.CAMERA_FACING_FRONT :
                    frontCameraIndex = cameraIndex;
                    break;
                case Camera.CameraInfo.CAMERA_FACING_BACK :
                    rearCameraIndex  = cameraIndex;
                    break;
            }
        }
        switch (cameraPosition)
        {
            case CameraState.CAMERA_POSITION_BACK  : return rearCameraIndex;
            case CameraState.CAMERA_POSITION_FRONT : return frontCameraIndex;
            default : return -1;
        }
    }
}
