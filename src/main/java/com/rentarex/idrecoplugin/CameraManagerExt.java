/*
 * Forwards Android camera autofocus movement to nativeCameraOnAutofocus by registering itself as
 * the camera's move callback.
 */
package com.rentarex.idrecoplugin;

import android.annotation.SuppressLint;
import android.hardware.Camera;

/**
 * <p>
 * Extends {@link CameraManager} with extra features.
 */

@SuppressLint("NewApi")
final class CameraManagerExt extends CameraManager implements Camera.AutoFocusMoveCallback {
    /**
     * Event codes passed to nativeCameraOnAutofocus.
     */
    private static final int FOCUSED_EVENT = 0;
    private static final int FOCUSING_EVENT = 1;

    @Override
    @SuppressLint("NewApi")
    protected void setAutofocusMoveCallback(Camera camera) {
        camera.setAutoFocusMoveCallback(this);
    }

    public void onAutoFocusMoving(boolean start, Camera camera) {
        // A start of true sends FOCUSING_EVENT (1) and false sends FOCUSED_EVENT (0), along with
        // this manager's camera handle.
        nativeCameraOnAutofocus(this.getCameraHandle(), start ? FOCUSING_EVENT : FOCUSED_EVENT);
    }
}
