/*
 * Declares static native methods through which the Java camera code hands events and frame data to
 * native code; the class has no Java logic of its own. CameraManager registers itself through
 * nativeInitObject when it is built, then reports camera and capture state, frame sizes, preview
 * frames, focus movement and finished photos here.
 */
package com.rentarex.idrecoplugin;

import android.support.annotation.NonNull;

final class CameraCallback
{
    public static native      void nativeInitObject(@NonNull Object obj);
    public static native      void nativeSetCameraOrientation(int orientation);

    public static native      void nativeOnError(int error, @NonNull String errorMsg);

    public static native      void nativeOnOpened(int cameraPosition);
    public static native      void nativeOnDisconnected();
    public static native      void nativeOnClosed();

    public static native      void nativeOnStarted();
    public static native      void nativeOnStopped();

    public static native      void nativeOnFrameResized(int frameWidth, int frameHeight);
    /**
     * CameraManager passes null for both extra planes, because each NV21 preview frame arrives
     * whole in yuvData.
     */
    public static native      void nativeOnFrameReceived(int pixelFormat, int frameWidth, int frameHeight, @NonNull byte[] yuvData, byte[] uvPlane1, byte[] uvPlane2);
    public static native      void nativeOnFocusing(int focusing);

    public static native      void nativePhotoIsReady(@NonNull byte yuvData[]);
}
