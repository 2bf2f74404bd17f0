/*
 * Shared integer codes for errors, image formats, camera position, torch and focus modes and focus
 * events, with two static helpers. One helper reports whether this process holds the camera
 * permission. The other turns a screen touch point into a square focus rectangle in a -1000 to
 * 1000 coordinate space. The class keeps no state, so its helpers can be called from any thread.
 */
package com.rentarex.idrecoplugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.support.annotation.NonNull;

class CameraState {

    // ############################ Error enum  begin ############################
    public static final int ERROR_SUCCESS                               = 0;
    public static final int ERROR_PENDING                               = 1;
    public static final int ERROR_FAILTURE                              = 2;
    public static final int ERROR_FAILTURE_INVALID_ARGUMENT             = 3;
    public static final int ERROR_FAILTURE_LENGHT_ERROR                 = 4;
    public static final int ERROR_FAILTURE_OUT_OF_RANGE                 = 5;
    public static final int ERROR_FAILTURE_RUNTIME_ERROR                = 6;

    public static final int ERROR_VIDEO_DEVICE_WAS_NOT_FOUND                            = 7;
    public static final int ERROR_VIDEO_DEVICE_WAS_NOT_OPENED                           = 8;
    public static final int ERROR_VIDEO_DEVICE_WAS_NOT_STARTED                          = 9;
    public static final int ERROR_VIDEO_DEVICE_WAS_NOT_STOPPED                          = 10;
    public static final int ERROR_VIDEO_DEVICE_PIXEL_FORMAT_NOT_SUPPORTED               = 11;
    public static final int ERROR_VIDEO_DEVICE_FRAME_SIZE_NOT_SUPPORTED                 = 12;
    public static final int ERROR_VIDEO_DEVICE_FOCUS_MODE_NOT_SUPPORTED                 = 13;
    public static final int ERROR_VIDEO_DEVICE_POSITION_NOT_SUPPORTED                   = 14;
    public static final int ERROR_VIDEO_DEVICE_ZOOM_NOT_SUPPORTED                       = 15;
    public static final int ERROR_VIDEO_DEVICE_TORCH_MODE_NOT_SUPPORTED                 = 16;
    public static final int ERROR_VIDEO_DEVICE_TORCH_LEVEL_CONTROL_NOT_SUPPORTED        = 17;
    public static final int ERROR_VIDEO_DEVICE_APP_DOES_NOT_HAVE_PERMISSION             = 18;
    public static final int ERROR_VIDEO_DEVICE_PHOTO_CAPTURE_IN_PROGRESS                = 19;
    public static final int ERROR_VIDEO_DEVICE_PHOTO_CAPTURE_ERROR                      = 20;

    // ############################ Error enum  end ############################

    public static final int PRIMARY_PREVIEW_WIDTH = 640;
    public static final int PRIMARY_PREVIEW_HEIGHT = 480;

    public static final int BUFFER_COUNT = 1;
    /**
     * Works out to 4 while BUFFER_COUNT is 1, and scales with it.
     */
    public static final int IMAGE_COUNT = BUFFER_COUNT * 4;

    public static final int IMAGE_FORMAT_WRONG = -1;
    public static final int IMAGE_FORMAT_NV21 = 1;
    public static final int IMAGE_FORMAT_YUV_420 = 2;

    public static final int CAMERA_POSITION_WRONG = -1;
    public static final int CAMERA_POSITION_BACK = 0;
    public static final int CAMERA_POSITION_FRONT = 1;

    public static final int TORCH_MODE_UNDEFINED = -1;
    public static final int TORCH_MODE_OFF = 1;
    public static final int TORCH_MODE_ON = 2;

    public static final int FOCUS_MODE_AUTO = 0;
    public static final int FOCUS_MODE_CONTINUOUS_PICTURE = 1;
    public static final int FOCUS_MODE_CONTINUOUS_VIDEO = 2;
    public static final int FOCUS_MODE_INFINITY = 3;
    public static final int FOCUS_MODE_MACRO = 4;

    public static final int FOCUS_STARTED_EVENT = 1;
    public static final int FOCUS_FINISHED_EVENT = 2;

    public static final int FOCUSING_EVENT = 1;
    public static final int FOCUSED_EVENT = 0;

    /**
     * FOCUS_AREA_SIZE_2 is half the span of the focus coordinate space, so FOCUS_AREA_SIZE is its
     * full span of 2000; FOCUS_SIZE_2 is half the side, in screen pixels, of the touch square.
     */
    public static final int FOCUS_AREA_SIZE_2 = 1000;
    public static final int FOCUS_AREA_SIZE = FOCUS_AREA_SIZE_2 * 2;
    public static final int FOCUS_SIZE_2 = 100; //size on screen

    public static boolean checkCameraPermissions(@NonNull Context context) {
        LogHelper.LOG_ENTRY_FUN_ARGS("context = " + context);

        // Checks the camera permission for this process's own pid and uid, so the answer reflects
        // what the running app holds.
        int permProcess = context.checkPermission(android.Manifest.permission.CAMERA, android.os.Process.myPid() , android.os.Process.myUid());
        if (permProcess == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a 200-pixel square centred on (x, y), then maps each edge from 0..width or 0..height
     * onto -1000..1000 with integer division, which truncates toward zero. For x = 320, y = 240 on
     * a 640 by 480 view, the square is (220, 140, 420, 340) and the result is (-313, -417, 312,
     * 416). Nothing clamps the result, so x = 0 gives left -1312, and a width or height of 0
     * throws ArithmeticException.
     */
    public static Rect getNormalizedFocusingRect(int x, int y, int width, int height) {
        Rect focusArea = new Rect(x - FOCUS_SIZE_2, y - FOCUS_SIZE_2, x + FOCUS_SIZE_2, y + FOCUS_SIZE_2);
        return new Rect(focusArea.left * FOCUS_AREA_SIZE / width - FOCUS_AREA_SIZE_2,
                        focusArea.top * FOCUS_AREA_SIZE / height - FOCUS_AREA_SIZE_2,
                        focusArea.right * FOCUS_AREA_SIZE / width - FOCUS_AREA_SIZE_2,
                        focusArea.bottom * FOCUS_AREA_SIZE / height - FOCUS_AREA_SIZE_2);
    }

}
