/*
 * The native core's stand-in for the native methods of MediaObject: each call is recorded in
 * NativeCoreLog.
 */
package com.rentarex.idrecoplugin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaObject.class)
public class ShadowMediaObject
{
    @Implementation
    protected static void nativeOnError(long handle, int errorCode, String message)
    {
        NativeCoreLog.record("nativeOnError", handle, errorCode, message);
    }

    @Implementation
    protected static void nativeOnOpened(long handle, double duration)
    {
        NativeCoreLog.record("nativeOnOpened", handle, duration);
    }

    @Implementation
    protected static void nativeOnEndOfFileReached(long handle)
    {
        NativeCoreLog.record("nativeOnEndOfFileReached", handle);
    }

    @Implementation
    protected static void nativeOnFrameReceived(long handle, double timestamp, int width, int height, byte[] bytes, boolean isTiled)
    {
        NativeCoreLog.record("nativeOnFrameReceived", handle, timestamp, width, height, bytes, isTiled);
    }
}
