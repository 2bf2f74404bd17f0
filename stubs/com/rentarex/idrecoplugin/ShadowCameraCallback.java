/*
 * The native core's stand-in for the native methods of CameraCallback: each call is recorded in
 * NativeCoreLog.
 */
package com.rentarex.idrecoplugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraCallback.class)
public class ShadowCameraCallback
{
    @Implementation
    protected static void nativeInitObject(Object obj)
    {
        NativeCoreLog.record("nativeInitObject", obj);
    }

    @Implementation
    protected static void nativeSetCameraOrientation(int orientation)
    {
        NativeCoreLog.record("nativeSetCameraOrientation", orientation);
    }

    @Implementation
    protected static void nativeOnError(int error, String errorMsg)
    {
        NativeCoreLog.record("nativeOnError", error, errorMsg);
    }

    @Implementation
    protected static void nativeOnOpened(int cameraPosition)
    {
        NativeCoreLog.record("nativeOnOpened", cameraPosition);
    }

    @Implementation
    protected static void nativeOnDisconnected()
    {
        NativeCoreLog.record("nativeOnDisconnected");
    }

    @Implementation
    protected static void nativeOnClosed()
    {
        NativeCoreLog.record("nativeOnClosed");
    }

    @Implementation
    protected static void nativeOnStarted()
    {
        NativeCoreLog.record("nativeOnStarted");
    }

    @Implementation
    protected static void nativeOnStopped()
    {
        NativeCoreLog.record("nativeOnStopped");
    }

    @Implementation
    protected static void nativeOnFrameResized(int frameWidth, int frameHeight)
    {
        NativeCoreLog.record("nativeOnFrameResized", frameWidth, frameHeight);
    }

    @Implementation
    protected static void nativeOnFrameReceived(int pixelFormat, int frameWidth, int frameHeight, byte[] yuvData, byte[] uvPlane1, byte[] uvPlane2)
    {
        NativeCoreLog.record("nativeOnFrameReceived", pixelFormat, frameWidth, frameHeight, yuvData, uvPlane1, uvPlane2);
    }

    @Implementation
    protected static void nativeOnFocusing(int focusing)
    {
        NativeCoreLog.record("nativeOnFocusing", focusing);
    }

    @Implementation
    protected static void nativePhotoIsReady(byte[] yuvData)
    {
        NativeCoreLog.record("nativePhotoIsReady", yuvData);
    }
}
